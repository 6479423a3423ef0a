/*
 * Builds a one-line check-in report from the result, the location fix when there is one, and the
 * current date and time. It sends the report through onReport, then updates the reporting,
 * reported and error states.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.runtime.MutableState
import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.domain.Fix
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

internal suspend fun reportCheckIn(
  onReport: suspend (String) -> String?,
  shown: CheckInResult,
  fixState: MutableState<Fix?>,
  reporting: MutableState<Boolean>,
  reported: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  val text = buildString {
    append(
      when (shown) {
        is CheckInResult.Done -> "بصمة محتاجة مراجعة: ${shown.review ?: ""}"
        is CheckInResult.Refused -> "البصمة اترفضت: ${shown.reason}"
        is CheckInResult.NoFix -> "مش قادر أحدد موقعي: ${shown.message}"
      },
    )
    fixState.value?.let {
      // Writes coordinates with five decimals and rounds accuracy to whole metres, so 12.6 becomes
      // 13.
      append(" | إحداثيات ${"%.5f".format(it.lat)},${"%.5f".format(it.lon)} | دقة ${it.accuracyMeters.roundToInt()} م")
    }
    append(" | ${GsClock.nowDate()} ${LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))}")
  }
  // A null return means success, and any other value becomes the error.
  val failure = onReport(text)
  reporting.value = false
  reported.value = failure == null
  if (failure != null) error.value = failure
}
