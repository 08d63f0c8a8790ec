/*
 * Supplies a composable label for a RowScope slot that shows the fixed Korean text for "new
 * message".
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val newMessageLabel: @Composable RowScope.() -> Unit =
    { Text("새 메시지") }
