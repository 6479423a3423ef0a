/*
 * Checks the CSV month statement that StatementExport.csv builds from an AppState. It should hold
 * the profile's own days of the asked month in date order, each with wage, late minutes, deduction
 * and net, then that month's penalties as negative lines, then a total. The test drops a leading
 * byte-order mark and the header line, and splits the rest on CRLF.
 */
package com.fenbedor.employee.data

import com.fenbedor.employee.domain.AttendanceRow
import com.fenbedor.employee.domain.AttendanceRules
import com.fenbedor.employee.domain.LateTier
import com.fenbedor.employee.domain.PenaltyRow
import com.fenbedor.employee.domain.Profile
import org.junit.Assert.assertEquals
import org.junit.Test

class StatementExportTest {
    @Test fun monthStatementListsDaysPenaltiesAndTotal() {
        val state = AppState(
            profile = Profile("e1", "", "", "", "worker", "A", null, 5, 3000.0, null, null),
            rules = listOf(AttendanceRules("2025-03", 10, mapOf("A" to "08:00"), lateTiers = listOf(LateTier(1, 0.25)))),
            attendance = listOf(
                AttendanceRow("e1", "2025-03-03", "08:30", null),
                AttendanceRow("e1", "2025-03-02", "08:05", null),
                AttendanceRow("e1", "2025-04-01", "08:00", null),
                AttendanceRow("e2", "2025-03-02", "09:00", null),
            ),
            penalties = listOf(PenaltyRow("e1", 40.0, "2025-03-05", "late"), PenaltyRow("e1", 9.0, "2025-02-05")),
        )
        // 08:05 is within the 10-minute grace, so it shows 0 late. 100 + 75 − 40 gives the 135
        // total, while the April day, e2's row and the February penalty stay out.
        val lines = StatementExport.csv(state, "2025-03").removePrefix("\uFEFF").trimEnd().split("\r\n")
        // Daily wage 3000/30 = 100; 30 min late hits the 25% tier; the total nets the penalty.
        assertEquals(
            listOf(
                "2025-03-02,A,08:05,0,,100.00,0.00,100.00",
                "2025-03-03,A,08:30,30,,100.00,25.00,75.00",
                "2025-03-05,,,,جزاء: late,,40.00,-40.00",
                "الإجمالي,,,,,,,135.00",
            ),
            lines.drop(1),
        )
    }
}
