package com.obbero.chat.ui

import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Account

private suspend fun openUserRoomAgain(store: ChatStore, account: Account, onOpenRoom: (String) -> Unit) {
    // When openChat returns null, onOpenRoom is never called.
    store.openChat(account.id)?.let(onOpenRoom)
}
