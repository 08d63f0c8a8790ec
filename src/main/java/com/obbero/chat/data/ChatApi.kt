package com.obbero.chat.data

import java.net.URI

/**
 * The server's endpoints and the invite link format.
 */
object ChatApi {
    /**
     * inviteCode compares against this host literally, so the two must change together.
     */
    const val origin = "https://talk.service.example"

    /** The WebSocket endpoint. */
    const val socketUrl = "wss://talk.service.example/v1/ws"

    /** Where requests go: [origin], unless the system property chat.origin points at another server. */
    fun server(): String = System.getProperty("chat.origin") ?: origin

    /** The WebSocket endpoint on [server]. */
    fun socket(): String = System.getProperty("chat.origin")?.let { it.replaceFirst("http", "ws") + "/v1/ws" } ?: socketUrl

    /** The platform name this client reports. */
    const val platform = "android"

    // ---- invite links ----
    //
    // Links have the form `{origin}/i/{code}`.
    fun inviteUrl(code: String) = "$origin/i/$code"

    /**
     * The invite code in a link we were handed, or null.
     *
     * Null for anything else: the wrong host, a different path, an empty
     * code. The host is compared exactly, so a lookalike host that merely
     * contains ours is rejected.
     */
    fun inviteCode(raw: String): String? {
        val uri = try {
            URI(raw)
        } catch (e: Exception) {
            // Malformed input throws URISyntaxException, which becomes null.
            return null
        }
        // Case is ignored; a URI with no host yields null.
        if (uri.host?.lowercase() != "talk.service.example") return null
        // Empty segments are dropped, so "/i/abc/" and "//i/abc" both give ["i", "abc"].
        val segments = uri.path?.split("/")?.filter { it.isNotEmpty() } ?: return null
        if (segments.size != 2 || segments[0] != "i") return null
        val code = segments[1]
        // 16 to 128 letters, digits, '_' or '-'; a 15-character code returns null.
        return code.takeIf { it.matches(inviteCodePattern) }
    }

    /** The shape an invite code must have. */
    private val inviteCodePattern = Regex("^[A-Za-z0-9_-]{16,128}$")
}
