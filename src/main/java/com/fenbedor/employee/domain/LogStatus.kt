/*
 * Where an approval-chain request stands (ChainStatus, from its stage), the end state shown on
 * log and expense cards (LogStatus), and what the server hands back for a new advance request.
 */
package com.fenbedor.employee.domain

enum class ChainStatus { PendingSupervisor, PendingOps, Approved, Rejected }

enum class LogStatus(val label: String) {
    COMPLETE("مكتمل"),
    PENDING("مستني موافقة"),
    CANCELLED("ملغي"),
    REJECTED("مرفوض");

    companion object {
        /** Both waiting stages read as PENDING. */
        fun of(status: ChainStatus): LogStatus = when (status) {
            ChainStatus.PendingSupervisor, ChainStatus.PendingOps -> PENDING
            ChainStatus.Approved -> COMPLETE
            ChainStatus.Rejected -> REJECTED
        }
    }
}

/** The created request's id and the reference the server gave it, if any. */
data class AdvanceSubmission(val id: String, val ref: String?)
