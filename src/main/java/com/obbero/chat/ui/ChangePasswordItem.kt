/*
 * Wraps a fixed callback in a clickable list row that a lazy list renders as an item.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each tap calls onPassword directly, with no confirmation step in between.
 */
@Suppress("FunctionName")
internal class ChangePasswordItem(private val onPassword: () -> Unit) {
    // Settings list entry that opens the password screen
    val content: @Composable LazyItemScope.() -> Unit = {
        ListItem(
            headlineContent = { Text("Change password") },
            modifier = Modifier.clickable(onClick = onPassword)
        )
    }
}
