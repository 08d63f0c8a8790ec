package com.obbero.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Unlike logout, this entry shows no confirmation itself; onDelete is passed straight to
 * the clickable modifier and fixed per instance.
 */
@Suppress("FunctionName")
internal class DeleteAccountItem(private val onDelete: () -> Unit) {
    // Settings list entry that starts account deletion
    val content: @Composable LazyItemScope.() -> Unit = {
        ListItem(
            headlineContent = { Text("Delete account") },
            modifier = Modifier.clickable(onClick = onDelete)
        )
    }
}
