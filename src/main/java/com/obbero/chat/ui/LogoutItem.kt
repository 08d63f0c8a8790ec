/*
 * Renders a logout button for a lazy list that only sets a shared flag.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Composables that read the flag recompose when it turns true; repeated taps leave it true.
 */
@Suppress("FunctionName")
internal class LogoutItem(private val confirmLogout: MutableState<Boolean>) {
    // Logout button; only raises the confirmation flag
    val content: @Composable LazyItemScope.() -> Unit = {
        TextButton(
            onClick = { confirmLogout.value = true },
            content = { Text("Log out") }
        )
    }
}
