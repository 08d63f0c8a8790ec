/*
 * Draws the back arrow icon button for the blocked list, which calls onBack when clicked.
 */
package com.obbero.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BlockedListBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The automirrored icon flips in right-to-left layouts, and the Korean text is the icon's
        // screen-reader description.
        IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "뒤로") }
    }
}
