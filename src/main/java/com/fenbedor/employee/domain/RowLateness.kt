/*
 * Carries one attendance row's resolved lateness minutes.
 */
package com.fenbedor.employee.domain

/** One attendance row's resolved lateness: minutes, review flag, and reason text. */
data class RowLateness(val minutes: Int?, val needsReview: Boolean, val reason: String = "") {
    /**
     * Unknown (null) minutes count as zero late.
     */
    val late: Int get() = minutes ?: 0
}
