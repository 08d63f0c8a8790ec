/*
 * Builds the scrolling chat info list for one conversation. It shows a header item, then for
 * groups a row for each active member and an invite item, then a settings item, and finally action
 * buttons. The leave, block and clear buttons only set their MutableState flags to true; nothing
 * in this class resets those flags or acts on them. Unblocking is the one action applied to the
 * store directly.
 */
package com.obbero.chat.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Conversation
import com.obbero.chat.model.ConversationKind

// The scrolling body of the chat info screen.
internal class ChatInfoScreenBody(
    private val conversation: Conversation,
    private val store: ChatStore,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val title: MutableState<String>,
    private val conversationId: String,
    private val onUser: (String) -> Unit,
    private val expanded: MutableState<Boolean>,
    private val inviting: MutableState<Boolean>,
    private val confirmLeave: MutableState<Boolean>,
    private val confirmBlock: MutableState<Boolean>,
    private val confirmClear: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) =
        LazyColumn(Modifier.padding(padding)) {
            // The header is built by constructing ChatInfoItemContent and then invoking it with
            // this item's LazyItemScope as the receiver.
            item { ChatInfoItemContent(conversation, store, picker, title, conversationId, onUser, expanded)(this) }
            if (conversation.kind == ConversationKind.Group) {
                val members = store.activeMembers(conversation)
                // Keying by userId keeps each row's identity stable across recompositions. Compose
                // rejects duplicate keys, so members must not repeat a userId.
                items(members, key = { it.userId }) { membership ->
                    // Members whose account is unknown are not listed
                    val account = store.account(membership.userId) ?: return@items
                    ListItem(
                        headlineContent = {
                            accountHeadline(account, membership)
                        },
                        trailingContent = {
                            membershipTrailing(store, conversation, membership, conversationId)
                        },
                        modifier = Modifier.clickable(onClick = AccountClickAction(onUser, account)),
                    )
                }
                // The invite entry appears only for groups, after all member rows.
                item { ChatInfoInviteItem(store, conversation, inviting) }
            }
            item {
                ChatInfoSettings(conversation, store, conversationId)
            }
            // A group gets a single leave button. Any other conversation gets block or unblock
            // plus a clear button.
            item {
                if (conversation.kind == ConversationKind.Group) {
                    TextButton(onClick = { confirmLeave.value = true }) {
                        leaveLabel()
                    }
                } else {
                    // With no other account, this whole item renders empty, so neither the block
                    // nor the clear button appears.
                    val other = store.otherAccount(conversation) ?: return@item
                    if (store.isBlocked(other.id)) {
                        // Unblocking takes effect immediately, while blocking only raises
                        // confirmBlock.
                        TextButton(onClick = { store.unblock(other.id) }) {
                            unblockLabel()
                        }
                    } else {
                        TextButton(onClick = { confirmBlock.value = true }) {
                            blockLabel()
                        }
                    }
                    TextButton(onClick = { confirmClear.value = true }) {
                        clearLabel()
                    }
                }
            }
        }
}
