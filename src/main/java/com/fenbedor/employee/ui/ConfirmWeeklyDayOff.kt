/*
 * Passes the chosen day to AppViewModel.confirmWeeklyDayOff and returns its string.
 */
package com.fenbedor.employee.ui

class ConfirmWeeklyDayOff(private val vm: AppViewModel) { suspend operator fun invoke(day: Int): String = vm.confirmWeeklyDayOff(day) }
