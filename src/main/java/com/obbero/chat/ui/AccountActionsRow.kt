/*
 * Renders two buttons side by side that accept or reject a friend request by passing this
 * account's id to the store. Callers build one with a store and an account, then call the instance
 * as a composable.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Account

internal class AccountActionsRow(
    private val store: ChatStore,
    private val account: Account,
) {
    @Composable
    operator fun invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Both click lambdas are remembered with store and account as keys, so recomposition
            // reuses them until either value changes.
            TextButton(onClick = remember(store, account) { { store.acceptFriend(account.id) } }) { Text("수락") }
            TextButton(onClick = remember(store, account) { { store.rejectFriend(account.id) } }) { Text("거절") }
        }
    }
}
