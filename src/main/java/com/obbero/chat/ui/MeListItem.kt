/*
 * Shows the me account as a clickable list row whose headline is drawn by MePersonLabel.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obbero.chat.model.Account

/** The "me" row: shows your own name and handle; a tap calls onMe. */
@Suppress("ktlint:standard:function-naming")
internal class MeListItem(
    private val onMe: () -> Unit,
    private val me: Account,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // Keyed on onMe, so the wrapper lambda is rebuilt only when a different callback is
        // passed.
        val meClick = remember(onMe) { { onMe() } }
        // The clickable modifier covers the whole row, not just the label.
        ListItem(
            headlineContent = { MePersonLabel(me)() },
            modifier = Modifier.clickable(onClick = meClick),
        )
    }
}
