/*
 * Shows one conversation's loaded page of messages as a pull-to-refresh list, with an optional top
 * row for older history, day headers above messages and a floating button when new messages are
 * waiting. All UI state lives in caller-owned MutableState holders. This composable reads
 * roomRefreshing and pendingNew, writes pendingNew and atBottom, and passes olderFailed and menu
 * on to helpers. Suspend work such as refreshing or scrolling is launched on the caller's scope
 * instead of running during composition.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.obbero.chat.data.ChatStore
import com.obbero.chat.data.ChatTime
import com.obbero.chat.model.ChatMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ChatRoomContent(
    padding: PaddingValues,
    scope: CoroutineScope,
    store: ChatStore,
    conversationId: String,
    roomRefreshing: MutableState<Boolean>,
    listState: LazyListState,
    page: List<ChatMessage>,
    onMedia: (String) -> Unit,
    pendingNew: MutableState<Boolean>,
    atBottom: MutableState<Boolean>,
    olderFailed: MutableState<Boolean>,
    menu: MutableState<ChatMessage?>,
) {
    // Keyed on scope, store and conversationId, so the same lambda survives recomposition and is
    // rebuilt only when one of them changes. The trailing Unit makes it return Unit rather than
    // the launched Job.
    val onRefresh = remember(scope, store, conversationId) {
        { scope.launch { refreshRoom(store, conversationId, roomRefreshing) }; Unit }
    }
    PullToRefreshBox(
        isRefreshing = roomRefreshing.value, onRefresh = onRefresh,
        modifier = Modifier.padding(padding).fillMaxSize(),
    ) {
    // This Box lets the new-message button overlay the list and align to its bottom edge.
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            state = listState,
        ) {
            // The "load older messages" item at the top.
            if (store.hasOlder(conversationId)) {
                item(key = "older") { OlderButtonItem(scope, store, conversationId, olderFailed) }
            }
            // Items are keyed by message id, so rows keep their identity when older messages are
            // inserted above them. Ids must be unique within the page, or LazyColumn throws.
            items(page.size, key = { page[it].id }) { i ->
                val m = page[i]
                // The day header sits inside the same item as its message, so the two share one
                // key and scroll together.
                if (showDay(page, i)) {
                    Text(
                        ChatTime.dayHeader(m.createdAt),
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Remembered per message object, so Bubble gets a stable callback unless m itself
                // changes.
                val onMenu = remember(m) { { openMessageMenu(m, menu) } }
                Bubble(store, page, i, onMedia, onMenu)
            }
        }
        if (pendingNew.value) {
            // atBottom is set before the scroll is launched, so the tail is treated as reached
            // right away. The conversation is marked read without waiting for the scroll to
            // finish.
            TextButton(
                onClick = {
                    pendingNew.value = false
                    atBottom.value = true
                    scope.launch { roomPinToTail(listState) }
                    store.markRead(conversationId)
                },
                modifier = Modifier.align(Alignment.BottomCenter),
            ) { Text("有新消息，点击跳到底部") }
        }
    }
    }
}
