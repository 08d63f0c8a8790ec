/*
 * Renders a full-width text button that launches loadOlderMessages in the given scope when tapped.
 * Its label reads the same olderFailed state that the load writes, so a failed load changes the
 * button text.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.obbero.chat.data.ChatStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.OlderButtonItem(
    scope: CoroutineScope,
    store: ChatStore,
    conversationId: String,
    olderFailed: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            scope.launch {
                loadOlderMessages(store, conversationId, olderFailed)
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        OlderButtonLabel(olderFailed)
    }
}
