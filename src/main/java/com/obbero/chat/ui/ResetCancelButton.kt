/*
 * Shows a text button with the shared cancel label that calls the given onCancel.
 */
package com.obbero.chat.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun ResetCancelButton(onCancel: () -> Unit) {
    TextButton(
        onClick = onCancel,
        content = { CancelButtonLabel() }
    )
}
