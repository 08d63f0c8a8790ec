/*
 * A click handler that asks the store to unblock the captured account by its id.
 */
package com.obbero.chat.ui

import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Account

internal class UnblockAction(
    private val store: ChatStore,
    private val account: Account,
) : () -> Unit {
    override operator fun invoke() {
        store.unblock(account.id)
    }
}
