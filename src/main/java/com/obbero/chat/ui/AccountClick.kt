package com.obbero.chat.ui

import com.obbero.chat.model.Account

/** Whole-row click: hands this account's id to onUser. */
internal class AccountClick(
    private val onUser: (String) -> Unit,
    private val account: Account,
) {
    /**
     * onUser receives only the account id, never the Account itself.
     */
    operator fun invoke() {
        onUser(account.id)
    }
}
