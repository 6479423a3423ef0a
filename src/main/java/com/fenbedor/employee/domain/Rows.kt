/*
 * Server rows the app loads for the signed-in employee: the profile, attendance, inbox notices,
 * extra shifts, bonuses and penalties. Each from() reads the snake_case columns; blank optional
 * text becomes null.
 */
package com.fenbedor.employee.domain

import com.fenbedor.employee.core.bool
import com.fenbedor.employee.core.dbl
import com.fenbedor.employee.core.int
import com.fenbedor.employee.core.str
import kotlinx.serialization.json.JsonObject

/** [dayOff] is the ISO weekday of the weekly rest (0 for none); [payBase] is the monthly pay. */
data class Profile(
    val id: String,
    val name: String,
    val phone: String,
    val employeeNo: String,
    val role: String,
    val shift: String,
    val siteId: String?,
    val dayOff: Int,
    val payBase: Double?,
    val avatarPath: String?,
    val avatarUpdatedAt: String?,
) {
    companion object {
        fun from(row: JsonObject) = Profile(
            id = row.str("id"),
            name = row.str("name"),
            phone = row.str("phone"),
            employeeNo = row.str("employee_no"),
            role = row.str("role"),
            shift = row.str("shift"),
            siteId = row.str("site_id").ifBlank { null },
            dayOff = row.int("day_off"),
            payBase = row.str("pay_base").toDoubleOrNull(),
            avatarPath = row.str("avatar_path").ifBlank { null },
            avatarUpdatedAt = row.str("avatar_updated_at").ifBlank { null },
        )
    }
}

/** One check-in: [time] is hh:mm; a manual (non-GPS) entry is never late; [review] is why it needs a look. */
data class AttendanceRow(
    val employeeId: String,
    val day: String,
    val time: String,
    val siteId: String?,
    val viaGps: Boolean = true,
    val review: String? = null,
) {
    companion object {
        fun from(row: JsonObject) = AttendanceRow(
            employeeId = row.str("employee_id"),
            day = row.str("day"),
            time = row.str("time"),
            siteId = row.str("site_id").ifBlank { null },
            viaGps = row.str("source") != "manual",
            review = row.str("review_note").ifBlank { null },
        )
    }
}

/** A notice is unread until it has a read_at stamp. */
data class InboxRow(val id: String, val kind: String, val title: String, val body: String, val createdAt: String, val unread: Boolean) {
    companion object {
        fun from(row: JsonObject) = InboxRow(
            row.str("id"), row.str("kind"), row.str("title"), row.str("body"),
            row.str("created_at"), row.str("read_at").isBlank(),
        )
    }
}

/** [amount] is the price of one shift; null means the employee's standard per-shift price. */
data class ExtraShiftRow(val employeeId: String, val day: String, val count: Int, val amount: Double?) {
    companion object {
        fun from(row: JsonObject) =
            ExtraShiftRow(row.str("employee_id"), row.str("day"), row.int("count"), row.str("amount").toDoubleOrNull())
    }
}

/** [month] starts with the "yyyy-MM" it is paid for. */
data class BonusRow(val employeeId: String, val month: String, val amount: Double, val reason: String, val approved: Boolean) {
    companion object {
        fun from(row: JsonObject) = BonusRow(
            row.str("employee_id"), row.str("month"), row.dbl("amount"), row.str("reason"), row.bool("approved"),
        )
    }
}

/** Penalties and recorded deductions share the PenaltyRow shape. */
fun penaltyFrom(row: JsonObject) =
    PenaltyRow(row.str("employee_id"), row.dbl("amount"), row.str("day"), row.str("type"), row.str("by"))
