/*
 * Draws a back arrow icon button that calls onBack when clicked.
 */
package com.obbero.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class PasswordBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The Korean text is the screen-reader description, and the automirrored icon flips in
        // right-to-left layouts.
        IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "뒤로") }
    }
}
