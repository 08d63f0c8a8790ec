package com.obbero.chat.data

import android.graphics.BitmapFactory

/** Width and height of a JPEG, read from its header without decoding the pixels; 0 x 0 if unreadable. */
fun jpegSize(jpeg: ByteArray): Pair<Int, Int> {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
    return options.outWidth.coerceAtLeast(0) to options.outHeight.coerceAtLeast(0)
}
