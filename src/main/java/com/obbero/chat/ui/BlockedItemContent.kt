/*
 * Draws one row of the blocked-accounts list: the account at the given index becomes the headline
 * label, with an unblock button trailing it.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable

import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Account

class BlockedItemContent(
    private val items: List<Account>,
    private val store: ChatStore,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val account = items[index]
        ListItem(headlineContent = { BlockedListPersonLabel(account)() }, trailingContent = { UnblockButton(store, account)() })
    }
}
