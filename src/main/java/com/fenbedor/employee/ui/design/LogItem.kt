/*
 * Entries of the monthly log screen: one LogItem subtype per card, the kind each belongs to, the
 * tabs that filter by kind (in display order) and the colour kinds of status chips. Amounts are
 * positive; cards add the sign.
 */
package com.fenbedor.employee.ui.design

import com.fenbedor.employee.domain.AttendanceRow
import com.fenbedor.employee.domain.LogStatus

enum class LogKind { DAY, LEAVE, EXTRA, BONUS, PENALTY, EXPENSE }

enum class LogTab(val label: String) {
    ALL("الكل"), PRESENT("الحضور"), EXTRA("التطبيقات"), BONUS("المكافآت"), PENALTY("الجزاءات"), EXPENSE("المصاريف"),
}

enum class ChipKind { OK, RED, AMBER, SOFT }

/** Newest first sorts on [sortKey]: the day, and for attendance the day and time. */
sealed class LogItem(val kind: LogKind) {
    abstract val day: String
    abstract val amount: Double
    open val sortKey: String get() = day

    /** [amount] is the day's wage; [deduction] the late deduction taken from it. */
    data class Day(val row: AttendanceRow, val minutes: Int, val review: Boolean, val deduction: Double, override val amount: Double) :
        LogItem(LogKind.DAY) {
        override val day: String get() = row.day
        override val sortKey: String get() = row.day + " " + row.time
    }

    data class Rest(override val day: String, override val amount: Double, val paid: Boolean, val reason: String?) : LogItem(LogKind.LEAVE)
    data class Penalty(override val amount: Double, override val day: String, val reason: String) : LogItem(LogKind.PENALTY)

    /** An expense; it counts once approved ([open] false) and [posted] as a deduction. */
    data class Money(
        override val amount: Double,
        override val day: String,
        val detail: String,
        val open: Boolean,
        val posted: Boolean,
        val status: LogStatus?,
    ) : LogItem(LogKind.EXPENSE)

    data class Extra(override val day: String, val count: Int, override val amount: Double) : LogItem(LogKind.EXTRA)
    data class Bonus(override val amount: Double, override val day: String, val reason: String) : LogItem(LogKind.BONUS)
}
