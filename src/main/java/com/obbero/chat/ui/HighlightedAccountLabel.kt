package com.obbero.chat.ui

import androidx.compose.runtime.Composable

internal class HighlightedAccountLabel(
    private val account: com.obbero.chat.model.Account,
) {
    @Composable
    operator fun invoke() {
        // The trailing true is the only difference from AccountLabel.
        PersonLabel(
            account.displayName,
            account.handle,
            account.avatarJpeg,
            account.avatarUrl,
            true,
        )
    }
}
