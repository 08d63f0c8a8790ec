package com.obbero.chat.ui

import androidx.compose.runtime.MutableState

import com.obbero.chat.data.ChatStore

/**
 * Loads the given room from the store, setting roomRefreshing true before that load and false
 * after it.
 */
internal suspend fun refreshRoom(
    store: ChatStore,
    conversationId: String,
    roomRefreshing: MutableState<Boolean>,
) {
    roomRefreshing.value = true
    store.loadRoom(conversationId)
    roomRefreshing.value = false
}
