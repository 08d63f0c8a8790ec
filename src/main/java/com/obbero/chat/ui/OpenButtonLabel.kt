/*
 * Supplies a composable label for a RowScope slot that shows the fixed Korean word for
 * "conversation".
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val openButtonLabel: @Composable RowScope.() -> Unit =
    { Text("대화") }
