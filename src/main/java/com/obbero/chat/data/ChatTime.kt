package com.obbero.chat.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Dates and times as the chat screens show them, in the device's time zone. */
object ChatTime {
    private val day = DateTimeFormatter.ofPattern("yyyy년 M월 d일 EEEE", Locale.KOREAN)
    private val clock = DateTimeFormatter.ofPattern("a h:mm", Locale.KOREAN)

    /** The header above the first message of a day, e.g. "2026년 12월 16일 수요일". */
    fun dayHeader(at: Instant): String = day.format(at.atZone(ZoneId.systemDefault()))

    /** The time beside a message, e.g. "오후 3:05". */
    fun clock(at: Instant): String = clock.format(at.atZone(ZoneId.systemDefault()))

    fun sameDay(a: Instant, b: Instant): Boolean =
        a.atZone(ZoneId.systemDefault()).toLocalDate() == b.atZone(ZoneId.systemDefault()).toLocalDate()
}
