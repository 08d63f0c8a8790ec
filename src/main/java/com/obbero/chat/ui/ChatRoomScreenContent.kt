/*
 * Draws the bottom bar of one conversation, either a notice from the store's compose block or the
 * message composer. Every piece of UI state lives in MutableState holders passed in by the caller,
 * which this class reads and writes so that the chat list and the composer stay in step. Focusing
 * the field, typing while focused, and sending each set atBottom, clear pendingNew and launch
 * roomPinToTail on the given scope. A send goes to sendImage when image bytes are held and to
 * sendText otherwise, and then the draft, image, reply and typing signal are reset.
 */
package com.obbero.chat.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bottom bar of a chat room: the compose block notice, or the reply/image previews and the input row.
internal class ChatRoomScreenContent(
    private val store: ChatStore,
    private val conversationId: String,
    private val reply: MutableState<ChatMessage?>,
    private val image: MutableState<ByteArray?>,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val composerFocused: MutableState<Boolean>,
    private val atBottom: MutableState<Boolean>,
    private val pendingNew: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val draft: MutableState<String>,
) {
    /**
     * The store is asked for the block again on every recomposition, so a non-null block replaces
     * the whole composer, previews included, until a later recomposition gets null.
     */
    @Composable
    fun invoke() {
                val block = store.composeBlock(conversationId)
                if (block != null) {
                    Text(
                        block.label,
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .imePadding()
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(8.dp),
                    ) {
                        // The reply preview shows only while reply holds a message, and its text
                        // comes from the store by message id, not from the held message's own
                        // fields.
                        reply.value?.let { r ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Weight 1f lets the preview text take the free width, which keeps
                                // the ✕ button at the row's end.
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        "답장",
                                        color = officialColor(),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    Text(
                                        store.replyPreview(r.id),
                                        maxLines = 1,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // Cancelling only clears reply, while draft and image stay as they
                                // are.
                                TextButton(onClick = { reply.value = null }) { Text("✕") }
                            }
                        }
                        // The bytes are whatever the caller put in image, and this class only
                        // shows them or clears them.
                        image.value?.let { bytes ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                JpegThumb(
                                    bytes,
                                    Modifier
                                        .width(56.dp)
                                        .height(56.dp)
                                        .clip(RoundedCornerShape(8.dp)),
                                )
                                // Clearing the image can hide the send button if the draft is
                                // blank as well.
                                TextButton(onClick = { image.value = null }) { Text("✕") }
                            }
                        }
                        Row(verticalAlignment = Alignment.Bottom) {
                            // Only image media can be picked, and this class does not handle the
                            // returned Uri.
                            IconButton(onClick = {
                                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            }) { Icon(Icons.Filled.Image, "사진") }
                            // Each user edit stores the text and reports typing as v.isNotBlank(),
                            // so typing "a" reports true and deleting back to "" reports false.
                            // The list is pinned only when the field holds focus.
                            OutlinedTextField(
                                value = draft.value,
                                onValueChange = { v ->
                                    draft.value = v
                                    store.noteTyping(conversationId, v.isNotBlank())
                                    if (composerFocused.value) {
                                        atBottom.value = true
                                        pendingNew.value = false
                                        // Typing while focused counts as being at the bottom. It
                                        // clears the pending-new flag and scrolls to the latest
                                        // message.
                                        scope.launch { roomPinToTail(listState) }
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .onFocusChanged { fs ->
                                        composerFocused.value = fs.isFocused
                                        // Gaining focus pins to the tail. Losing focus only
                                        // records false in composerFocused and leaves atBottom and
                                        // pendingNew as they were.
                                        if (fs.isFocused) {
                                            atBottom.value = true
                                            pendingNew.value = false
                                            scope.launch { roomPinToTail(listState) }
                                        }
                                    },
                                placeholder = { Text("메시지") },
                                maxLines = 5,
                            )
                            // The send button exists only when there is something to send. With
                            // draft "  " and no image it is hidden, and with an image and an empty
                            // draft it shows, so the image is sent with "" as its text.
                            if (image.value != null || draft.value.isNotBlank()) {
                                // Image bytes, reply and draft are all read before they are reset,
                                // so the send call gets the values the user saw. Writing "" to
                                // draft in code does not run onValueChange, which is why typing is
                                // reported false here directly.
                                IconButton(onClick = {
                                    atBottom.value = true
                                    pendingNew.value = false
                                    val bytes = image.value
                                    val rp = reply.value
                                    if (bytes != null) store.sendImage(
                                        conversationId,
                                        bytes,
                                        draft.value,
                                        rp?.id,
                                    )
                                    else store.sendText(conversationId, draft.value, rp?.id)
                                    draft.value = ""
                                    image.value = null
                                    reply.value = null
                                    store.noteTyping(conversationId, false)
                                    scope.launch { roomPinToTail(listState) }
                                }) { Icon(Icons.Filled.Send, "보내기") }
                            }
                        }
                    }
                }
    }
}
