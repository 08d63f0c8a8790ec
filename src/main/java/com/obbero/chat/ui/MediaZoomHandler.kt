package com.obbero.chat.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer-input handler that zooms the image with a transform gesture (pinch), clamped to 1x..4x. */
internal class MediaZoomHandler(private val scale: MutableState<Float>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only the zoom factor is used; pan, centroid and rotation are ignored.
        detectTransformGestures(panZoomLock = false) { _, _, zoom, _ ->
            scale.value = (scale.value * zoom).coerceIn(1f, 4f)
        }
    }
}
