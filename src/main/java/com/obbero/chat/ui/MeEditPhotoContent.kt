/*
 * Renders a 56 dp avatar from the edited name, the edited photo bytes and the account's avatar
 * URL, then a text label beside it.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.obbero.chat.model.Account

@Composable
private fun RowScope.MeEditPhotoContent(me: Account?, name: MutableState<String>, photo: MutableState<ByteArray?>) {
    val nameText = name.value
    // An empty name is passed as "?"; otherwise the whole name string goes through unchanged.
    val initial = if (nameText.isEmpty()) "?" else nameText
    Avatar(initial, bytes = photo.value, imageUrl = me?.avatarUrl, size = 56.dp)
    Text("사진")
}
