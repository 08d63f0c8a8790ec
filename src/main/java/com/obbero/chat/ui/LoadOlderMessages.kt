/*
 * Asks the store for older messages, then sets olderFailed true exactly when that load reports
 * failure.
 */
package com.obbero.chat.ui

import androidx.compose.runtime.MutableState

import com.obbero.chat.data.ChatStore

internal suspend fun loadOlderMessages(
    store: ChatStore,
    conversationId: String,
    olderFailed: MutableState<Boolean>,
) {
    val loaded = store.loadOlder(conversationId)
    olderFailed.value = !loaded
}
