package com.obbero.chat.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState

/** TopAppBar action that saves the viewed image and records whether saving failed. */
internal class MediaSaveAction(
    private val bytes: ByteArray?,
    private val context: Context,
    private val failed: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body runs unless the masked change bits equal 16 while the composer is skipping; in
        // that case line 46 skips the whole group.
        if (changed and 0x11 != 16 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-262988266, changed, -1, "com.obbero.chat.ui.MediaScreen.<anonymous>.<anonymous> (ChatScreens.kt:1058)")
            }
            // Remembered click handler, recreated when the image bytes or the context change
            composer.startReplaceGroup(-1746271574)
            val inputsChanged = composer.changedInstance(bytes) or composer.changedInstance(context)
            var onSave = composer.rememberedValue()
            // Composer.Empty means nothing is remembered yet, so the first composition always
            // builds the handler.
            if (inputsChanged || onSave === Composer.Empty) {
                // A null image counts as a failure without calling saveJpeg. Each click overwrites
                // the flag, so a later success clears an earlier failure.
                onSave = {
                    val failedToSave = bytes == null || !saveJpeg(context, bytes)
                    failed.value = failedToSave
                }
                composer.updateRememberedValue(onSave)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            TextButton(onSave as () -> Unit, null, false, null, null, null, null, null, null, `ComposableSingletons$ChatScreensKt`.INSTANCE.`getLambda$1737946131$app_release`(), composer, 805306368, 510)
            // Closes the trace event opened at line 24.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
                return
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
