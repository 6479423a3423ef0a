/*
 * When to remind the employee to check in: a fixed lead before today's shift start, in the
 * company zone. No reminder when already checked in, when there is no shift today, or when that
 * moment has already passed.
 */
package com.fenbedor.employee.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object CheckInReminder {
    const val LEAD_MINUTES = 10

    /** Epoch millis to fire at, or null for no reminder. [startMin] is minutes after midnight. */
    fun atMillis(day: LocalDate, startMin: Int?, checkedIn: Boolean, now: Instant, zone: ZoneId): Long? {
        if (checkedIn || startMin == null) return null
        val at = day.atStartOfDay(zone).plusMinutes((startMin - LEAD_MINUTES).toLong()).toInstant()
        return if (at.isAfter(now)) at.toEpochMilli() else null
    }
}
