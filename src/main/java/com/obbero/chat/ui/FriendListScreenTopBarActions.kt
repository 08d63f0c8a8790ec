/*
 * Supplies the friend list top bar's actions inside the bar's RowScope: one settings icon button
 * that calls onSettings when tapped.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * The friend list's top-bar action on the right: the settings entry.
 */
@Suppress("ktlint:standard:function-naming")
internal class FriendListScreenTopBarActions(
    private val onSettings: () -> Unit,
) {
    @Composable
    operator fun invoke(actionsScope: RowScope) = with(actionsScope) {
        IconButton(onClick = onSettings) {
            // The screen-reader label is a hard-coded literal rather than coming from Strings.
            Icon(
                Icons.Default.Settings,
                contentDescription = "设置",
            )
        }
    }
}
