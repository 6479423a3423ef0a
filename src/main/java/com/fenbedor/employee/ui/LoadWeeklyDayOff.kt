/*
 * Wraps AppViewModel.loadWeeklyDayOff as a suspend callable that returns nothing.
 */
package com.fenbedor.employee.ui

import kotlinx.coroutines.CoroutineScope

class LoadWeeklyDayOff(private val vm: AppViewModel) { suspend operator fun invoke(scope: CoroutineScope) { vm.loadWeeklyDayOff() } }
