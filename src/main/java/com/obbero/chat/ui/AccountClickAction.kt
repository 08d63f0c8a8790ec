/*
 * Function object that, when invoked, passes the held account's id to onUser.
 */
package com.obbero.chat.ui

import com.obbero.chat.model.Account

internal class AccountClickAction(
    private val onUser: (String) -> Unit,
    private val account: Account,
) : () -> Unit {
    override fun invoke() = onUser(account.id)
}
