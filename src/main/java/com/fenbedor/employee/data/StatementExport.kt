/*
 * The month's attendance statement as CSV for sharing: one line per check-in (day, shift,
 * check-in time, late minutes, review note, day wage, late deduction, net), then the month's
 * penalties and recorded deductions, then a total line. Late deductions follow the log screen:
 * none for a row under review or without a pay base. Amounts use plain Latin digits; a BOM lets
 * spreadsheet apps read the Arabic text as UTF-8.
 */
package com.fenbedor.employee.data

import com.fenbedor.employee.domain.Lateness
import com.fenbedor.employee.domain.PayrollMath
import java.util.Locale

object StatementExport {
    fun fileName(month: String) = "statement-$month.csv"

    fun csv(state: AppState, month: String): String {
        val emp = state.profile
        val rules = state.rulesFor(month)
        val pay = state.payBase ?: 0.0
        val daily = if (pay > 0) PayrollMath.dailyWage(pay) else 0.0
        val lines = mutableListOf(listOf("التاريخ", "الوردية", "الحضور", "دقائق التأخير", "ملاحظة", "أجر اليوم", "الخصم", "الصافي"))
        var total = 0.0
        for (a in state.attendanceOf(month).sortedBy { it.day + " " + it.time }) {
            val shift = emp?.let { rules.shiftNameFor(it.id, it.shift, a.day, a.siteId.orEmpty()) }.orEmpty()
            val rl = emp?.let { rules.latenessForRow(a, it.id, it.shift, a.siteId) }
            val late = rl?.late ?: 0
            val cut = if (rl == null || rl.needsReview || late <= 0 || pay <= 0) 0.0
            else Lateness.deductions(listOf(a.day to late), rules.lateTiers, pay).firstOrNull()?.amount ?: 0.0
            total += daily - cut
            lines += listOf(a.day, shift, a.time, late.toString(), rl?.reason.orEmpty(), amount(daily), amount(cut), amount(daily - cut))
        }
        val other = state.penalties.map { it to "جزاء" } + state.deductions.map { it to "خصم" }
        for ((p, kind) in other.filter { it.first.employeeId == emp?.id && it.first.day.startsWith(month) }.sortedBy { it.first.day }) {
            total -= p.amount
            lines += listOf(p.day, "", "", "", "$kind: ${p.type}", "", amount(p.amount), amount(-p.amount))
        }
        lines += listOf("الإجمالي", "", "", "", "", "", "", amount(total))
        return "\uFEFF" + lines.joinToString("\r\n", postfix = "\r\n") { row -> row.joinToString(",") { cell(it) } }
    }

    private fun amount(v: Double) = "%.2f".format(Locale.US, v)

    /** Quotes a cell holding a comma, quote or line break, doubling inner quotes. */
    private fun cell(v: String) =
        if (v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + v.replace("\"", "\"\"") + "\"" else v
}
