/*
 * Forwards an advance id and new amount to AppViewModel.editAdvance.
 */
package com.fenbedor.employee.ui

class EditAdvance(private val vm: AppViewModel) { suspend operator fun invoke(id: String, amount: Double): String = vm.editAdvance(id, amount) }
