/*
 * Renders the header block of a conversation info list item as a centred column, choosing one of
 * three layouts from the conversation. Group conversations show an avatar and title. The owner
 * instead gets a tappable avatar that launches the supplied image picker, plus an editable title
 * field with a save button that calls the store's rename. Official accounts show avatar, name,
 * mark, an expandable bio and a notice when the account takes no user messages. Other
 * conversations show the other account as a tappable row that passes its id to onUser. Title text
 * and bio expansion live in MutableState objects handed in by the caller, so their values come
 * from outside this item.
 */
package com.obbero.chat.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Conversation
import com.obbero.chat.model.ConversationKind
import kotlin.text.take
import kotlin.text.trim

/**
 * Holds everything the composable needs; invoke is the entry point called from a lazy list item.
 */
internal class ChatInfoItemContent(
    private val conversation: Conversation,
    private val store: ChatStore,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val titleState: MutableState<String>,
    private val conversationId: String,
    private val onUser: (String) -> Unit,
    private val expandedState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The group check runs first, so a group conversation takes this branch and never
            // reaches the isOfficial check.
            if (conversation.kind == ConversationKind.Group) {
                val title = store.conversationTitle(conversation)
                // Only the owner gets the picker and title editor; everyone else falls to the
                // read-only avatar and title below.
                if (store.isOwner(conversation)) {
                    Box(
                        Modifier
                            .size(72.dp)
                            .clickable {
                                // This only starts the picker, limited to images; the chosen Uri
                                // goes to the result callback wherever the launcher was created.
                                picker.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                                    ),
                                )
                            }
                            .semantics {
                                contentDescription = "방 사진"
                            },
                    ) {
                        // The label passed to Avatar is the store's conversationTitle, not the
                        // text being edited in titleState.
                        Avatar(title, conversation.photoJpeg, conversation.imageUrl, 72.dp)
                    }
                    // Input is capped at 40 characters, so pasting 45 characters keeps the first
                    // 40.
                    OutlinedTextField(
                        value = titleState.value,
                        onValueChange = {
                            titleState.value = it.take(40)
                        },
                        label = {
                            Text("방 제목")
                        },
                        singleLine = true,
                    )
                    // Save shows only when the trimmed title is non-empty and differs from
                    // conversation.title; for example "  Team  " against "Team" hides it, and so
                    // does an all-space title. rename is passed titleState.value as typed, not the
                    // trimmed text.
                    if (
                        titleState.value.trim().isNotEmpty() &&
                        titleState.value.trim() != conversation.title
                    ) {
                        TextButton(
                            onClick = { store.rename(conversationId, titleState.value) },
                        ) {
                            Text("저장")
                        }
                    }
                } else {
                    Avatar(title, conversation.photoJpeg, conversation.imageUrl, 72.dp)
                    Text(title, style = MaterialTheme.typography.titleMedium)
                }
            } else if (store.isOfficial(conversation)) {
                // When otherAccount returns null, this branch draws nothing at all.
                store.otherAccount(conversation)?.let { account ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(account.displayName, account.avatarJpeg, account.avatarUrl, 56.dp)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            text = account.displayName,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Spacer(Modifier.width(6.dp))
                        OfficialMark()
                    }
                    // An empty bio hides both the bio text and its expand button.
                    if (account.bio.isNotEmpty()) {
                        val bio = account.bio
                        // Collapsed, the bio shows at most 4 lines; once expandedState is true,
                        // the line limit is lifted.
                        Text(
                            text = bio,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp),
                            maxLines = if (expandedState.value) Int.MAX_VALUE else 4,
                        )
                        // The button depends on length, not on how many lines are drawn: a
                        // 41-character bio shows it even if it fits in 4 lines. Tapping sets
                        // expandedState to true, and nothing here sets it back, so the button
                        // stays hidden after that.
                        if (!expandedState.value && account.bio.length > 40) {
                            TextButton(
                                onClick = { expandedState.value = true },
                            ) {
                                Text("더보기")
                            }
                        }
                    }
                    // Shown below the row and bio whenever the account does not accept user
                    // messages.
                    if (!account.acceptsUserMessages) {
                        Text(
                            text = "이 서비스는 메시지를 받지 않습니다.",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            } else {
                // For any conversation that is neither a group nor official, the other account is
                // listed once, and tapping it passes the account id to onUser.
                store.otherAccount(conversation)?.let { account ->
                    ListItem(
                        headlineContent = { Text(account.displayName) },
                        modifier = Modifier.clickable { onUser(account.id) },
                    )
                }
            }
        }
    }
}
