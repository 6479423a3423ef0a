/*
 * Forwards an advance id to AppViewModel.cancelAdvance, returning its string.
 */
package com.fenbedor.employee.ui

class CancelAdvance(private val vm: AppViewModel) { suspend operator fun invoke(id: String): String = vm.cancelAdvance(id) }
