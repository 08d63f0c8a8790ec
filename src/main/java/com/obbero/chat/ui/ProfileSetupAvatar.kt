/*
 * Shows a 72 dp avatar of the profile name and photo being entered.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.ProfileSetupAvatar(
    nameState: MutableState<String>,
    photoState: MutableState<ByteArray?>,
) {
    // Passes "?" instead of an empty name.
    Avatar(
        nameState.value.ifEmpty { "?" },
        photoState.value,
        null,
        72.dp
    )
}
