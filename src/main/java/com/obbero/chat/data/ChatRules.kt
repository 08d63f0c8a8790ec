/*
 * Normalizes and checks user-entered handles, emails and passwords, suggests group titles, decides
 * whether a message may be revoked, and finds links in message text. The handle and email checks
 * normalize their input first. For example, "  @Alice_1 " is checked as "alice_1".
 */
package com.obbero.chat.data

import java.time.Instant

object ChatRules {
    const val groupLimit = 20

    /**
     * Blank names are dropped, and the joined text is cut at 40 characters, which can split a name
     * in the middle.
     */
    fun suggestedGroupTitle(names: List<String>): String =
        names.map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", ").take(40)

    fun normalizedHandle(raw: String): String =
        raw.trim().lowercase().let { if (it.startsWith("@")) it.drop(1) else it }

    fun isValidHandle(raw: String): Boolean {
        val handle = normalizedHandle(raw)
        return handle.length in 3..20 && handle.all { it in 'a'..'z' || it in '0'..'9' || it == '_' }
    }

    fun normalizedEmail(raw: String): String = raw.trim().lowercase()

    fun isValidEmail(raw: String): Boolean {
        val value = normalizedEmail(raw)
        val parts = value.split("@")
        return parts.size == 2 && parts[0].isNotEmpty() &&
            parts[1].contains(".") && !parts[1].startsWith(".") && !parts[1].endsWith(".")
    }

    /**
     * The password needs at least one ASCII letter and one digit. Other characters count toward
     * the 8..64 length but satisfy neither rule.
     */
    fun isValidPassword(value: String): Boolean =
        value.length in 8..64 &&
            value.any { it in 'A'..'Z' || it in 'a'..'z' } &&
            value.any { it in '0'..'9' }

    // Own messages can be revoked within ten minutes of sending.
    fun canRevoke(
        sentAt: Instant,
        now: Instant = Instant.now(),
        isMine: Boolean
    ): Boolean = isMine && now.toEpochMilli() - sentAt.toEpochMilli() <= 10 * 60 * 1000L

    /**
     * The pattern matches http or https in any case and ends at the first character outside the
     * set, such as a space, '"' or '<'.
     */
    private val linkPattern = Regex(
        "https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!\$&'()*+,;=%]+",
        RegexOption.IGNORE_CASE
    )

    // Trailing punctuation is not treated as part of a link.
    fun linkSpans(body: String): List<TextLink> = linkPattern.findAll(body).mapNotNull { match ->
        val trimmed = match.value.trimEnd { it in ".,;:!?)]}" }
        if (trimmed.isEmpty()) null else TextLink(match.range.first, match.range.first + trimmed.length, trimmed)
    }.toList()
}
