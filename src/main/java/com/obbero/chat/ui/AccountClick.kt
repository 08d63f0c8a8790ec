package com.obbero.chat.ui

import com.obbero.chat.model.Account

/** 整行点击：把该账号的 id 交给 onUser。 */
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
