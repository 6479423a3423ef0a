/*
 * Three possible outcomes of a check-in attempt, which reportCheckIn turns into report text.
 */
package com.fenbedor.employee.ui.design

internal sealed interface CheckInResult {
  data class Done(val time: String, val shift: String, val review: String?) : CheckInResult
  data class Refused(val reason: String) : CheckInResult
  data class NoFix(val message: String) : CheckInResult
}
