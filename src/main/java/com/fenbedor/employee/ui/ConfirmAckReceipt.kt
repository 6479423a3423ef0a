/*
 * Suspends on the view model's receipt call with the row's id, then writes its result into two
 * Compose states that the caller reads.
 */
package com.fenbedor.employee.ui

import androidx.compose.runtime.MutableState

import com.fenbedor.employee.domain.ChainRow

// Confirms receipt of the row, stores the returned message and clears the busy flag.
suspend fun confirmAckReceipt(
    model: AppViewModel,
    ackRow: ChainRow,
    ackError: MutableState<String>,
    ackBusy: MutableState<Boolean>
) {
    ackError.value = model.confirmReceipt(ackRow.id)
    ackBusy.value = false
}
