/*
 * Draws a text button that unblocks one account: its click handler is a remembered UnblockAction,
 * so each press calls store.unblock with that account's id.
 */
package com.obbero.chat.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.obbero.chat.data.ChatStore
import com.obbero.chat.model.Account

internal class UnblockButton(
    private val store: ChatStore,
    private val account: Account,
) {
    @Composable
    operator fun invoke() {
        // Recreate the click handler only when the store or account changed
        val unblockAction = remember(store, account) { UnblockAction(store, account) }
        TextButton(unblockAction) { Text("차단 해제") }
    }
}
