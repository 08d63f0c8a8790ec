/*
 * Opens a chat with the account and passes the returned room id on, unless it is null.
 */
package com.obbero.chat.ui

import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Account

suspend fun openRoomFor(store: ChatStore, account: Account, onOpenRoom: (String) -> Unit) {
    store.openChat(account.id)?.let(onOpenRoom)
}
