package com.obbero.chat.ui

internal class HighlightedAccountClickAction(
    private val onUser: (String) -> Unit,
    private val account: com.obbero.chat.model.Account,
) : () -> Unit {
    /**
     * Passes only the account id to the callback, not the account.
     */
    override fun invoke() = onUser(account.id)
}
