/*
 * Shows a blocked account's name, handle and avatar through PersonLabel.
 */
package com.obbero.chat.ui

import androidx.compose.runtime.Composable

import com.obbero.chat.model.Account
import com.obbero.chat.model.AccountKind

internal class BlockedListPersonLabel(
    private val account: Account,
) {
    @Composable
    operator fun invoke() {
        // Both avatar sources are passed on, and the last flag is true only for Official accounts.
        PersonLabel(account.displayName, account.handle, account.avatarJpeg, account.avatarUrl, account.kind == AccountKind.Official)
    }
}
