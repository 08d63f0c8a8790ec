package com.obbero.chat.ui

import androidx.compose.runtime.MutableState
import com.obbero.chat.data.ChatStore

internal class RefreshFriendsEffect(
    private val store: ChatStore,
    private val refreshing: MutableState<Boolean>,
) {
    /**
     * Suspends until store.receiveEvents returns. refreshing holds true for that whole span.
     */
    suspend operator fun invoke() {
        refreshing.value = true
        store.receiveEvents()
        refreshing.value = false
    }
}
