package com.fenbedor.employee.domain

/** One penalties row — has `amount`; NO `minutes` / `reason`. */
data class PenaltyRow(val employeeId: String, val amount: Double, val day: String, val type: String = "", val by: String = "")
