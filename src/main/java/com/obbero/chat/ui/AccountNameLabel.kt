/*
 * Shows an account's display name as a single Text, shaped to fill a button's RowScope content
 * slot.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obbero.chat.model.Account

/** TextButton content that shows the account's display name. */
internal class AccountNameLabel(private val account: Account) {
    /**
     * The RowScope parameter matches the shape of a row content lambda; the name is drawn without
     * using it.
     */
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
            Text(account.displayName)
    }
}
