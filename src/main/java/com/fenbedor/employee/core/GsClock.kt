/*
 * The app's clock, always read in the company's Cairo time zone, plus the date keys and labels
 * built from it: ISO day ("yyyy-MM-dd"), month key ("yyyy-MM") and an Arabic month title.
 * toLocalDateTime reads server stamps with an offset (moved to Cairo time) or without one (taken
 * as Cairo time), with a space or a T between date and time, and gives null for anything else.
 */
package com.fenbedor.employee.core

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

object GsClock {
    val CAIRO: ZoneId = ZoneId.of("Africa/Cairo")
    private val MONTHS = listOf(
        "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
        "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر",
    )

    fun nowInstant(): Instant = Instant.now()
    fun now(): LocalDateTime = LocalDateTime.ofInstant(nowInstant(), CAIRO)
    fun nowDate(): String = now().toLocalDate().toString()
    fun monthKey(): String = nowDate().take(7)

    /** "2025-03" → "مارس 2025". */
    fun monthTitle(month: String): String = "${MONTHS[month.substring(5, 7).toInt() - 1]} ${month.take(4)}"

    fun toLocalDateTime(stamp: String): LocalDateTime? {
        val s = stamp.trim().replace(' ', 'T')
        return runCatching { OffsetDateTime.parse(s).atZoneSameInstant(CAIRO).toLocalDateTime() }
            .recoverCatching { LocalDateTime.parse(s) }.getOrNull()
    }
}
