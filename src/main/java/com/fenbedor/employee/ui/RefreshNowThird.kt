/*
 * Exposes AppViewModel.refreshNow as a suspend callable with no arguments.
 */
package com.fenbedor.employee.ui

class RefreshNowThird(private val vm: AppViewModel) { suspend operator fun invoke() { vm.refreshNow() } }
