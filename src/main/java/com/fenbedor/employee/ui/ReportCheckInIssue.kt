/*
 * Wraps AppViewModel.reportCheckInIssue as a suspend callable, returning the view model's string.
 */
package com.fenbedor.employee.ui

class ReportCheckInIssue(private val vm: AppViewModel) { suspend operator fun invoke(message: String): String = vm.reportCheckInIssue(message) }
