package com.obbero.chat.ui

import androidx.compose.runtime.MutableState
import com.obbero.chat.data.ChatStore

/**
 * Sets the flag before the suspending refresh and clears it once receiveEvents returns.
 */
suspend fun refreshChatList(store: ChatStore, refreshing: MutableState<Boolean>) {
    refreshing.value = true
    store.receiveEvents()
    refreshing.value = false
}
