/*
 * Draws one account as a full-width row whose radio button shows whether its id is in the shared
 * selected list; taps anywhere on the row go to the handler ToggleAccountSelection builds from the
 * account and that state.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obbero.chat.model.Account

/** Selectable row for one account in the new chat sheet. */
internal class ChatSheetAccountRow(
    private val accounts: List<Account>,
    private val selected: MutableState<List<String>>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // index must lie within accounts, or this throws IndexOutOfBoundsException.
        val account = accounts[index]
        // remember keyed on account keeps one click handler per account across recompositions.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(account) { ToggleAccountSelection(account, selected) })
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null so only the row takes taps; reading selected.value here recomposes
            // the row when the selection changes.
            RadioButton(
                selected = selected.value.contains(account.id),
                onClick = null,
            )
            // weight(1f) gives the label the width left after the radio button.
            PersonLabel(
                account.displayName, account.handle, account.avatarJpeg, account.avatarUrl,
                false, Modifier.weight(1f),
            )
        }
    }
}
