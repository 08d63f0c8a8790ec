/*
 * Shows a text button with the shared cancel label that calls onCancel.
 */
package com.obbero.chat.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun SignupCancelButton(onCancel: () -> Unit) {
    TextButton(onClick = onCancel, content = { CancelButtonLabel() })
}
