package com.obbero.chat.data

/** A link found in a message body: [start] inclusive, [end] exclusive, and the link text. */
data class TextLink(val start: Int, val end: Int, val url: String)
