/*
 * Composable wrapper that shows an account through PersonLabel with its name, handle and both
 * avatar sources, passing true as the last argument.
 */
package com.obbero.chat.ui

import androidx.compose.runtime.Composable
import com.obbero.chat.model.Account

internal class HighlightedAccountLabel(
    private val account: Account,
) {
    @Composable
    operator fun invoke() {
        PersonLabel(
            account.displayName,
            account.handle,
            account.avatarJpeg,
            account.avatarUrl,
            true,
        )
    }
}
