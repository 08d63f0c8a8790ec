/*
 * Composable wrapper that shows an account through PersonLabel with its name, handle and both
 * avatar sources, passing false as the last argument.
 */
package com.obbero.chat.ui

import androidx.compose.runtime.Composable
import com.obbero.chat.model.Account

internal class AccountLabel(
    private val account: Account,
) {
    @Composable
    operator fun invoke() {
        PersonLabel(
            account.displayName,
            account.handle,
            account.avatarJpeg,
            account.avatarUrl,
            false,
        )
    }
}
