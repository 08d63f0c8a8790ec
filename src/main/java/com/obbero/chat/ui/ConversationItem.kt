/*
 * Renders the conversation at index as a row, routing its open, menu and leave actions through
 * callbacks and the shared id states.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Conversation

@Composable
fun LazyItemScope.ConversationItem(
    index: Int,
    items: List<Conversation>,
    store: ChatStore,
    onOpen: (String) -> Unit,
    menuId: MutableState<String?>,
    leaveId: MutableState<String?>,
) {
    val conversation = items[index]
    val id = conversation.id
    // The menu shows here while menuId equals this id, and dismissing sets it to null.
    ConversationRow(store, conversation, menuId.value == id, { onOpen(id) }, { menuId.value = id }, { menuId.value = null }, { leaveId.value = id })
}
