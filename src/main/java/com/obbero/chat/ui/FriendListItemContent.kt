/*
 * Builds one lazy-list row for the account at a given index. The row is a ListItem whose headline
 * is the highlighted label and whose click reports that account's id to onUser.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obbero.chat.model.Account

class FriendListItemContent(
    private val items: List<Account>,
    private val onUser: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val f = items[index]
        // The click action is remembered with onUser and the account as keys, so it is rebuilt
        // only when either changes.
        ListItem(
            headlineContent = { HighlightedAccountLabel(f)() },
            modifier = Modifier.clickable(onClick = remember(onUser, f) { HighlightedAccountClickAction(onUser, f) }),
        )
    }
}
