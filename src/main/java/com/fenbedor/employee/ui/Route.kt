/*
 * Lists the fixed screens the app can navigate to, one constant for each.
 */
package com.fenbedor.employee.ui

enum class Route { HOME, ATTENDANCE, EXPENSES, EXPENSE_LIST, LEAVES, ACCOUNT, PAYSLIP, NOTIFICATIONS, CHANGE_PASSWORD, AWAITING, DEVICES, PENALTIES, UPDATE }
