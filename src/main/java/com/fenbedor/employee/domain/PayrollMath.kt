/*
 * Pay arithmetic for the monthly log. The daily wage is the monthly pay over 30 days. Weekly rest
 * days (with swaps) up to today are paid when the employee attended 5 days in a row within the 6
 * days before; otherwise they wait for the office to review. A rest day the employee worked, or a
 * day the employee was not yet or no longer active, is no rest day.
 */
package com.fenbedor.employee.domain

import java.time.LocalDate
import java.time.YearMonth

object PayrollMath {
    const val DAYS_PER_MONTH = 30
    const val STREAK_FOR_PAID_REST = 5

    fun dailyWage(pay: Double): Double = pay / DAYS_PER_MONTH

    /** ISO days of the month's rest days, split into paid and pending. */
    data class RestDays(val paid: List<String>, val pending: List<String>)

    fun restDays(
        month: String,
        today: LocalDate,
        dayOff: Int,
        isActiveDay: (String) -> Boolean,
        attendedDays: Set<String>,
        movedToDays: Set<String>,
        movedAwayFromDays: Set<String>,
    ): RestDays {
        val paid = mutableListOf<String>()
        val pending = mutableListOf<String>()
        val ym = YearMonth.parse(month)
        for (n in 1..ym.lengthOfMonth()) {
            val d = ym.atDay(n)
            if (d.isAfter(today)) break
            val key = d.toString()
            if (key in attendedDays || !isActiveDay(key) ||
                !CheckInPolicy.isDayOff(dayOff, d, movedToDays, movedAwayFromDays)) continue
            var run = 0
            var best = 0
            for (back in 6L downTo 1L) {
                run = if (d.minusDays(back).toString() in attendedDays) run + 1 else 0
                best = maxOf(best, run)
            }
            (if (best >= STREAK_FOR_PAID_REST) paid else pending) += key
        }
        return RestDays(paid, pending)
    }
}
