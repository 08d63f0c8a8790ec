package com.obbero.chat.ui

import androidx.compose.runtime.MutableState
import com.obbero.chat.model.Account

/** Adds or removes one account in the multi-selection. */
internal class ToggleAccountSelection(
    private val account: Account,
    private val selected: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // The toggled list is written back as the whole state value, so readers of selected see
        // the change.
        selected.value = toggle(selected.value, account.id)
    }
}
