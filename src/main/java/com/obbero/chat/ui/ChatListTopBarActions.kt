/*
 * Renders one icon button within the top bar's RowScope, and tapping it calls onNew.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// The “new chat” action.
internal class ChatListTopBarActions(
    private val onNew: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: RowScope) =
        IconButton(onClick = onNew) {
            newChatIcon()
        }
}
