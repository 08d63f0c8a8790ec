package com.obbero.chat.ui

import androidx.compose.runtime.Composable
import com.obbero.chat.model.Account

/** Label of an account row (avatar, name and handle). */
@Suppress("ktlint:standard:function-naming")
internal class AccountPersonLabel(private val account: Account) {
    /**
     * Passes the same arguments as MePersonLabel for any account. The last flag is false.
     */
    @Composable
    operator fun invoke() = PersonLabel(account.displayName, account.handle, account.avatarJpeg, account.avatarUrl, false)
}
