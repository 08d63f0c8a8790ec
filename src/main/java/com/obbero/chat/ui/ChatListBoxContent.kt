/*
 * Draws the body of a conversation list: a search field on top, then either an empty-state prompt
 * or a scrolling list of conversation rows. Screen state lives in the MutableState holders passed
 * in. The text field writes query, a long press writes menuId and dismissing clears it, and a
 * leave request writes leaveId.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Conversation
import kotlin.text.isBlank

/**
 * Holds only inputs; every call to invoke reads the current values of the state holders, so
 * changes to them recompose the content.
 */
internal class ChatListBoxContent(
    private val rows: List<Conversation>,
    private val store: ChatStore,
    private val onOpen: (String) -> Unit,
    private val query: MutableState<String>,
    private val onNew: () -> Unit,
    private val menuId: MutableState<String?>,
    private val leaveId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        Column(Modifier.fillMaxSize()) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                placeholder = chatPickerSearchPlaceholder(),
                singleLine = true,
            )
            // For example, with no rows and query "" the start button shows, but with query "ab"
            // the no-match text shows.
            if (rows.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // No conversations at all offers to start one; a filtered-out list just says so.
                    if (query.value.isBlank()) {
                        WideButton("대화 시작", onClick = onNew)
                    } else {
                        Text("해당하는 대화가 없습니다.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keying by id keeps each row's composition tied to its conversation when rows
                    // reorder; Compose rejects duplicate keys, so ids must be unique. Because
                    // menuOpen compares against the single menuId, at most one row's menu is open
                    // at once.
                    items(rows, key = { it.id }) { chat ->
                        ConversationRow(
                            chat = chat,
                            store = store,
                            menuOpen = menuId.value == chat.id,
                            onOpen = { onOpen(chat.id) },
                            onLongRequest = { menuId.value = chat.id },
                            onDismissMenu = { menuId.value = null },
                            onLeaveRequest = { leaveId.value = chat.id },
                        )
                    }
                }
            }
        }
    }
}
