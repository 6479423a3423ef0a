/*
 * Forwards the amount to AppViewModel.requestAdvance and returns the resulting AdvanceSubmission.
 */
package com.fenbedor.employee.ui

import com.fenbedor.employee.domain.AdvanceSubmission

class RequestAdvance(private val vm: AppViewModel) { suspend operator fun invoke(amount: Double): AdvanceSubmission = vm.requestAdvance(amount) }
