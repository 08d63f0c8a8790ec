package com.obbero.chat.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** TopAppBar action that saves the viewed image and records whether saving failed. */
internal class MediaSaveAction(
    private val bytes: ByteArray?,
    private val context: Context,
    private val failed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
            // Remembered click handler, recreated when the image bytes or the context change
            val onSave = remember(bytes, context) {
                // A null image counts as a failure without calling saveJpeg. Each click overwrites
                // the flag, so a later success clears an earlier failure.
                { failed.value = bytes == null || !saveJpeg(context, bytes) }
            }
            TextButton(onSave) { Text("저장") }
    }
}
