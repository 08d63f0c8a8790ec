/*
 * Supplies a composable label for a RowScope slot that shows the fixed Korean word for "block" in
 * the theme's error color.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val blockLabel: @Composable RowScope.() -> Unit = {
    Text("차단", color = MaterialTheme.colorScheme.error)
}
