/*
 * Wraps AppViewModel.ensureMonth as a suspend callable taking a month key.
 */
package com.fenbedor.employee.ui

class EnsureMonth(private val vm: AppViewModel) { suspend operator fun invoke(monthKey: String) { vm.ensureMonth(monthKey) } }
