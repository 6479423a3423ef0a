/*
 * Late-arrival deductions. Each tier starts at a number of late minutes and takes a share of the
 * daily wage; a late day pays the share of the highest tier it reaches, and a day below every
 * tier costs nothing and is left out of the result.
 */
package com.fenbedor.employee.domain

data class LateTier(val fromMinutes: Int, val dayShare: Double)

data class LateDeduction(val day: String, val minutes: Int, val amount: Double)

object Lateness {
    /** [days] pairs an ISO day with its late minutes; [pay] is the monthly pay base. */
    fun deductions(days: List<Pair<String, Int>>, tiers: List<LateTier>, pay: Double): List<LateDeduction> =
        days.mapNotNull { (day, minutes) ->
            tiers.filter { minutes >= it.fromMinutes }.maxByOrNull { it.fromMinutes }
                ?.let { LateDeduction(day, minutes, PayrollMath.dailyWage(pay) * it.dayShare) }
        }
}
