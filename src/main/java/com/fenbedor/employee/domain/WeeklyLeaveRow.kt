/*
 * Turns a JSON weekly-leave decision into a typed row and supplies a display label for its status.
 */
package com.fenbedor.employee.domain

import com.fenbedor.employee.core.int
import com.fenbedor.employee.core.str
import kotlinx.serialization.json.JsonObject

/** One weekly-leave decision row. */
data class WeeklyLeaveRow(
    val weekStart: String,
    val leaveDate: String,
    val day: Int,
    val status: String,       // pending/approved/rejected
    val decidedAt: String?,
    val note: String?,
) {
    /**
     * Approved and rejected get their own labels; pending and any unrecognised status fall to the
     * waiting label.
     */
    val label: String get() = when (status) { "approved" -> "معتمدة"; "rejected" -> "مرفوضة"; else -> "مستنية موافقة" }
    companion object {
        /**
         * Blank status defaults to pending, and blank decided_at or decision_note become null
         * rather than empty strings.
         */
        fun from(row: JsonObject) = WeeklyLeaveRow(
            weekStart = row.str("week_start"),
            leaveDate = row.str("leave_date"),
            day = row.int("day"),
            status = row.str("status").ifBlank { "pending" },
            decidedAt = row.str("decided_at").ifBlank { null },
            note = row.str("decision_note").ifBlank { null },
        )
    }
}
