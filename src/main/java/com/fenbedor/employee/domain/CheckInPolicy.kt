/*
 * Device-side gate for check-ins that refuses bad attempts before they are sent. evaluate refuses
 * in a fixed order: no sites, a mocked location, a stale fix, then weak accuracy. Only after that
 * does it look for the nearest site whose radius, widened by accuracy slack, covers the fix, using
 * a haversine distance. Separate pure helpers judge device clock skew, weekly rest days with
 * swaps, and lateness against a shift start, including shifts that cross midnight.
 */
package com.fenbedor.employee.domain

import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Employee-side check-in gates that refuse bad attempts on the device. */
object CheckInPolicy {
    const val GOOD_ACCURACY_METERS = 25.0
    const val LAST_KNOWN_MAX_AGE_MILLIS = 120_000L
    /**
     * evaluate refuses a fix older than 30 s or with accuracy worse than 100 m, and a value
     * exactly at either limit passes.
     */
    const val MAX_FIX_AGE_MILLIS = 30_000L
    const val MAX_ACCURACY_METERS = 100.0
    const val MAX_SLACK_METERS = 75.0
    const val MAX_CLOCK_SKEW_MINUTES = 2L
    const val MAX_WAIT_SECONDS = 10
    const val WEAK_ACCURACY_METERS = 60.0

    /**
     * Haversine great-circle distance in metres on a sphere with mean Earth radius, taking inputs
     * in degrees. For example, 0.001° of latitude comes to about 111 m.
     */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val radiusM = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * radiusM * asin(sqrt(a))
    }

    /**
     * Slack is the reported accuracy capped at 75 m, so a 40 m fix widens every site radius by 40
     * m and a 90 m fix widens it by 75 m.
     */
    fun slackFor(accuracyMeters: Double): Double = min(accuracyMeters, MAX_SLACK_METERS)

    /** The nearest authorized site whose radius covers this fix (plus GPS-accuracy slack), else null. */
    fun siteFor(fix: Fix, sites: List<Site>): Pair<Site, Double>? {
        val slack = slackFor(fix.accuracyMeters)
        var best: Pair<Site, Double>? = null
        for (s in sites) {
            val d = distanceMeters(fix.lat, fix.lon, s.lat, s.lon)
            // With radius 50 and slack 20, a fix 65 m away qualifies. The strict less-than keeps
            // the earlier site in the list when two distances tie.
            if (d <= s.radiusMeters + slack && (best == null || d < best.second)) best = s to d
        }
        return best
    }

    /** Evaluate a would-be check-in: sites, mock, fix age and accuracy first, then the zone. */
    fun evaluate(fix: Fix, sites: List<Site>): CheckInVerdict {
        if (sites.isEmpty()) return CheckInVerdict.Refused("لا توجد مواقع مسجلة بعد. اطلب من مدير النظام إضافة موقع")
        if (fix.mocked) return CheckInVerdict.Refused("تم اكتشاف موقع وهمي على الهاتف. أوقفه ثم حاول مرة أخرى")
        if (fix.ageMillis > MAX_FIX_AGE_MILLIS) {
            // Integer division truncates, so an age of 45,900 ms is reported as 45 seconds.
            val age = (fix.ageMillis / 1000).toInt()
            return CheckInVerdict.Refused("آخر قراءة للموقع عندك قديمة (من $age ثانية). استنى الموقع يتحدث ثانية وحاول تاني")
        }
        if (fix.accuracyMeters > MAX_ACCURACY_METERS) {
            return CheckInVerdict.Refused("إشارة GPS ضعيفة (دقة ${fix.accuracyMeters.toInt()} م والمسموح 100 م). اخرج لمكان مفتوح وحاول مرة أخرى")
        }
        val hit = siteFor(fix, sites)
        if (hit == null) return CheckInVerdict.Refused("أنت خارج نطاق المواقع المسجلة لك اليوم. قرّب من الموقع وحاول تاني")
        return CheckInVerdict.Ready(hit.first, hit.second)
    }

    /** Accepts a device clock skew of at most [MAX_CLOCK_SKEW_MINUTES] either way. */
    fun clockAcceptable(skewMinutes: Long): Boolean = abs(skewMinutes) <= MAX_CLOCK_SKEW_MINUTES

    /** A once-a-week rest day ([dayOff] is the ISO day of week, 0 for none). [swappedTo]/[movedAwayFrom]
     *  are ISO dates that move the rest day onto or away from a date. [date] drives day-of-week. */
    fun isDayOff(
        dayOff: Int,
        date: LocalDate,
        swappedTo: Set<String> = emptySet(),
        movedAwayFrom: Set<String> = emptySet(),
    ): Boolean {
        // A dayOff of 0 switches off swaps as well, so no date counts as a rest day.
        if (dayOff == 0) return false
        val key = date.toString()
        // movedAwayFrom overrides both other rules, and swappedTo adds a date whatever its
        // weekday. With dayOff 5, a Friday is off unless its ISO string appears in movedAwayFrom.
        return key !in movedAwayFrom && (key in swappedTo || date.dayOfWeek.value == dayOff)
    }

    /** Minutes late past grace, on GPS check-ins only, comparing hh:mm times. */
    fun lateMinutes(checkInTime: String?, shiftStart: String?, graceMinutes: Int, viaGps: Boolean = true): Int =
        lateMinutesOrNull(checkInTime, shiftStart, graceMinutes, viaGps) ?: 0

    /** Same, but returns null when a non-blank check-in time isn't a parseable hh:mm — so the caller can
     *  tell a malformed check-in from an attendance that has no check-in time at all. */
    fun lateMinutesOrNull(checkInTime: String?, shiftStart: String?, graceMinutes: Int, viaGps: Boolean = true): Int? {
        if (!viaGps) return 0
        // A null or blank check-in returns 0, while a non-blank check-in that fails to parse
        // returns null. An unparseable shift start returns 0 either way.
        val checkIn = parseMinutes(checkInTime) ?: return if (checkInTime.isNullOrBlank()) 0 else null
        val start = parseMinutes(shiftStart) ?: return 0
        var diff = checkIn - start
        // Overnight shifts: a check-in just after midnight (01:00) against a 21:00 start is +240,
        // not -1200. Fold across the ±12h wall-clock boundary, keeping the folded value only when
        // it lands no more than 6h early.
        var folded = if (diff > 720) diff - 1440 else diff
        if (folded < -720) folded += 1440
        // Start 08:00 (480) with check-in 23:00 (1380) gives diff 900. The fold makes -540, which
        // is more than 6h early, so diff stays 900 and counts as late.
        if (folded >= -360) diff = folded
        // The full difference is returned, not the amount past grace: with grace 10, a diff of 15
        // returns 15, and a diff of 10 returns 0.
        return if (diff > graceMinutes) diff else 0
    }

    private fun parseMinutes(value: String?): Int? {
        if (value.isNullOrBlank()) return null
        // Only the first two colon-separated parts are read, so "08:30:00" parses to 510.
        // Surrounding spaces are trimmed first, so " 8:5" gives 485.
        val parts = value.trim().split(':')
        if (parts.size < 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        // Hours outside 0–23 or minutes outside 0–59 give null, so "24:00" is treated as
        // unparseable.
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }
}
