/*
 * Cancels one expense row, then clears the busy flag.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.runtime.MutableState
import com.fenbedor.employee.domain.ChainRow
import kotlin.coroutines.cancellation.CancellationException

private suspend fun cancelExpense(
  onCancel: suspend (String) -> String?,
  row: ChainRow,
  error: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  // A null return clears the error, and a thrown exception stores a fixed message; a cancelled
  // caller's cancellation is passed on.
  error.value = runCatching { onCancel(row.id) }
    .getOrElse { if (it is CancellationException) throw it; "تعذر إلغاء الطلب." }
  busy.value = false
}
