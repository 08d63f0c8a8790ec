package com.obbero.chat.ui

import androidx.compose.runtime.Composable

internal class AccountLabel(
    private val account: com.obbero.chat.model.Account,
) {
    @Composable
    operator fun invoke() {
        // The trailing false is the only difference from HighlightedAccountLabel.
        PersonLabel(
            account.displayName,
            account.handle,
            account.avatarJpeg,
            account.avatarUrl,
            false,
        )
    }
}
