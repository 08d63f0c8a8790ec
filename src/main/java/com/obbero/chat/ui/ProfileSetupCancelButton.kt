/*
 * Shows a text button with the shared cancel label that tells the store to cancel the signup.
 */
package com.obbero.chat.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.obbero.chat.data.ChatStore

@Composable
fun ProfileSetupCancelButton(store: ChatStore) {
    TextButton(
        onClick = { store.cancelSignup() },
        content = { CancelButtonLabel() }
    )
}
