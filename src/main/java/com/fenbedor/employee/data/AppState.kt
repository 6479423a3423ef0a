/*
 * Everything the screens draw, as one immutable snapshot the view model replaces: the sign-in
 * phase, the signed-in employee's profile and rows, the update row, the offline queue size and
 * the last error. Month helpers answer the log and payslip questions (rules in force, rows of a
 * month, rest-day swaps). The nested Session types are the coarser admin/employee session view.
 */
package com.fenbedor.employee.data

import com.fenbedor.employee.domain.AppUpdateRow
import com.fenbedor.employee.domain.AttendanceRow
import com.fenbedor.employee.domain.AttendanceRules
import com.fenbedor.employee.domain.BonusRow
import com.fenbedor.employee.domain.ChainRow
import com.fenbedor.employee.domain.ExtraShiftRow
import com.fenbedor.employee.domain.InboxRow
import com.fenbedor.employee.domain.PayrollMath
import com.fenbedor.employee.domain.PenaltyRow
import com.fenbedor.employee.domain.Profile
import com.fenbedor.employee.domain.Site
import com.fenbedor.employee.domain.WeeklyLeaveRow
import java.time.LocalDate

enum class Phase { BOOTING, SIGNED_OUT, SIGNED_IN }

data class AppState(
    val phase: Phase = Phase.BOOTING,
    val profile: Profile? = null,
    /** Signed in with the first (issued) password, which must be replaced before anything else. */
    val mustChangePassword: Boolean = false,
    val devicePending: Boolean = false,
    val sites: List<Site> = emptyList(),
    val rules: List<AttendanceRules> = emptyList(),
    val attendance: List<AttendanceRow> = emptyList(),
    /** "yyyy-MM" months whose attendance has been fetched. */
    val loadedMonths: Set<String> = emptySet(),
    val penalties: List<PenaltyRow> = emptyList(),
    val deductions: List<PenaltyRow> = emptyList(),
    val bonuses: List<BonusRow> = emptyList(),
    val extraShifts: List<ExtraShiftRow> = emptyList(),
    val chain: List<ChainRow> = emptyList(),
    val inbox: List<InboxRow> = emptyList(),
    val weeklyLeaves: List<WeeklyLeaveRow> = emptyList(),
    val update: AppUpdateRow? = null,
    /** Check-ins recorded offline and not yet accepted by the server. */
    val pendingSync: Int = 0,
    val lastError: String? = null,
) {
    val unreadCount: Int get() = inbox.count { it.unread }
    val payBase: Double? get() = profile?.payBase

    /** Office roles are paid a fixed salary: no paid rest days. */
    val fixedSalaryRole: Boolean get() = profile?.role in FIXED_SALARY_ROLES

    fun rulesFor(month: String): AttendanceRules = AttendanceRules.forMonth(rules, month)

    fun attendanceLoaded(month: String): Boolean = month in loadedMonths

    fun attendanceOf(month: String): List<AttendanceRow> =
        attendance.filter { it.employeeId == profile?.id && it.day.startsWith(month) }

    /** An extra shift without its own amount is paid one day's wage. */
    fun perShiftPrice(pay: Double): Double = PayrollMath.dailyWage(pay)

    fun deductionsTotal(month: String): Double =
        deductions.filter { it.employeeId == profile?.id && it.day.startsWith(month) }.sumOf { it.amount }

    /** A day counts from the employee's first recorded attendance on. */
    fun isActiveDay(day: String): Boolean {
        val first = attendance.filter { it.employeeId == profile?.id }.minOfOrNull { it.day } ?: return false
        return day >= first
    }

    private val approvedLeaves get() = weeklyLeaves.filter { it.status == "approved" }

    /** Dates an approved weekly leave moved the rest day to. */
    fun movedToDays(): Set<String> = approvedLeaves.map { it.leaveDate }.toSet()

    /** The usual rest dates in weeks whose rest was moved elsewhere. */
    fun movedAwayFromDays(): Set<String> {
        val off = profile?.dayOff ?: 0
        if (off == 0) return emptySet()
        return approvedLeaves.mapNotNull { l ->
            val start = runCatching { LocalDate.parse(l.weekStart) }.getOrNull() ?: return@mapNotNull null
            (0L..6L).map { start.plusDays(it) }.firstOrNull { it.dayOfWeek.value == off }?.toString()
                ?.takeIf { it != l.leaveDate }
        }.toSet()
    }

    /** The session view: still loading, an employee session or an admin (owner) session. */
    sealed interface Session
    data object Loading : Session
    data class EmployeeAuthed(val employee: Account, val companyName: String, val companyTz: String) : Session
    data class AdminAuthed(val owner: Account, val company: Company, val hourlyRateMilli: Long, val pendingChain: ChainRow?) : Session

    /** The signed-in person as the session header shows them. */
    data class Account(
        val id: String,
        val fullName: String,
        val employeeNo: String,
        val role: String,
        val phone: String?,
        val avatarUrl: String?,
    )

    data class Company(val name: String, val tz: String)

    companion object {
        val FIXED_SALARY_ROLES = setOf("owner", "admin", "supervisor")
    }
}
