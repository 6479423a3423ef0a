/*
 * One month's attendance rules: grace minutes, named shift start times, which shift a site works
 * and per-day shift overrides for an employee, and the late-deduction tiers. The rules row with
 * the latest month not after a given month applies to it, so rules carry forward until changed.
 * A shift is either a name from [shifts] or a literal "hh:mm" start.
 */
package com.fenbedor.employee.domain

import com.fenbedor.employee.core.dbl
import com.fenbedor.employee.core.int
import com.fenbedor.employee.core.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

data class AttendanceRules(
    val month: String,
    val graceMinutes: Int = 0,
    val shifts: Map<String, String> = emptyMap(),     // shift name → start "hh:mm"
    val siteShifts: Map<String, String> = emptyMap(), // site id → shift
    val dayShifts: Map<String, String> = emptyMap(),  // "employeeId@yyyy-MM-dd" → shift
    val lateTiers: List<LateTier> = emptyList(),
) {
    /** The day's override wins, then the employee's own shift, then the site's; null when none. */
    fun shiftNameFor(employeeId: String, shift: String, day: String, siteId: String): String? =
        dayShifts["$employeeId@$day"] ?: shift.ifBlank { null } ?: siteShifts[siteId]

    /** Shift start in minutes after midnight, or null when it is no valid time. */
    fun startOf(shift: String): Int? {
        val p = (shifts[shift] ?: shift).trim().split(':')
        val h = p[0].toIntOrNull() ?: return null
        val m = p.getOrNull(1)?.toIntOrNull() ?: return null
        return if (h in 0..23 && m in 0..59) h * 60 + m else null
    }

    /**
     * Lateness of one attendance row against the employee's shift that day; null when no shift
     * with a valid start applies. A check-in time that can't be read, or a row the server flagged,
     * needs review.
     */
    fun latenessForRow(row: AttendanceRow, employeeId: String, shift: String, siteId: String?): RowLateness? {
        val name = shiftNameFor(employeeId, shift, row.day, siteId.orEmpty()) ?: return null
        if (startOf(name) == null) return null
        val late = CheckInPolicy.lateMinutesOrNull(row.time, shifts[name] ?: name, graceMinutes, row.viaGps)
            ?: return RowLateness(null, true, "وقت الحضور مش مفهوم")
        return if (row.review != null) RowLateness(late, true, row.review) else RowLateness(late, false)
    }

    companion object {
        /** Rules in force for [month] ("yyyy-MM"); empty rules when none started yet. */
        fun forMonth(all: List<AttendanceRules>, month: String): AttendanceRules =
            all.filter { it.month <= month }.maxByOrNull { it.month } ?: AttendanceRules(month)

        fun from(row: JsonObject) = AttendanceRules(
            month = row.str("month").take(7),
            graceMinutes = row.int("grace_minutes"),
            shifts = row.texts("shifts"),
            siteShifts = row.texts("site_shifts"),
            dayShifts = row.texts("day_shifts"),
            lateTiers = (row["late_tiers"] as? JsonArray).orEmpty()
                .map { LateTier(it.jsonObject.int("from_minutes"), it.jsonObject.dbl("day_share")) },
        )

        private fun JsonObject.texts(key: String): Map<String, String> =
            (this[key] as? JsonObject).orEmpty().mapValues { (it.value as? JsonPrimitive)?.content.orEmpty() }
    }
}
