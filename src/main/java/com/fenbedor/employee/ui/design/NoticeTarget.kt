/*
 * The screen a notification opens; MESSAGE has no screen and opens in a detail dialog instead.
 */
package com.fenbedor.employee.ui.design

enum class NoticeTarget { HOME, LEAVES, EXPENSES, LOG, PAYSLIP, PROFILE, MESSAGE }
