/*
 * Turns one JSON row into an approval-chain record and works out its state from the numeric stage.
 * Stages up to 1 are open, stage 2 is approved, and higher stages have ended, with the reason
 * taken from closed_reason or from the nested data object's last_ref. from() turns blank optional
 * strings into null and picks the calendar day from created_at.
 */
package com.fenbedor.employee.domain

import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.core.dbl
import com.fenbedor.employee.core.int
import com.fenbedor.employee.core.str
import kotlinx.serialization.json.JsonObject

data class ChainRow(
    val id: String,
    val kind: String,
    val employeeId: String,
    val detail: String,
    val amount: Double,
    val stage: Int,
    val date: String,
    val createdAt: String?,
    val receivedAt: String?,
    val ref: String?,
    val closedReason: String? = null,
    val lastRef: String? = null,
) {
    /**
     * Any stage up to 1 counts as open, which matches ended returning null for those stages.
     */
    val open: Boolean get() = stage <= 1
    val isAdvance: Boolean get() = kind == "advance"

    /**
     * Every stage other than 0, 1 and 2 maps to Rejected here, even when ended reports the row as
     * cancelled.
     */
    val status: ChainStatus
        get() = when (stage) {
            0 -> ChainStatus.PendingSupervisor
            1 -> ChainStatus.PendingOps
            2 -> ChainStatus.Approved
            else -> ChainStatus.Rejected
        }

    /** Arabic stage label. */
    val statusAr: String
        get() = when (stage) {
            0 -> "بانتظار المشرف العام"
            1 -> "بانتظار مدير النظام"
            2 -> "معتمد"
            else -> ended?.label ?: ""
        }

    /** Ended stage (above 2): derives the reason from closed_reason and data.last_ref. */
    val ended: LogStatus?
        get() {
            // The checks run in order, so the closed_reason marker wins over last_ref: a row with
            // that marker and a "REJ" last_ref reads CANCELLED. Prefixes are matched ignoring
            // case, so stage 3 with "rej-12" gives REJECTED. A stage above 2 with neither gives
            // null, and statusAr then shows an empty string.
            if (stage <= 1) return null
            if (stage == 2) return LogStatus.COMPLETE
            if (closedReason?.contains("ألغاه") == true) return LogStatus.CANCELLED
            if (lastRef?.startsWith("REJ", true) == true) return LogStatus.REJECTED
            if (lastRef?.startsWith("CAN", true) == true) return LogStatus.CANCELLED
            return null
        }

    companion object {
        /**
         * lastRef is read only when "data" is a JSON object and is null otherwise. createdAt,
         * receivedAt, ref and closedReason keep their value only when it is non-blank.
         */
        fun from(row: JsonObject) = ChainRow(
            id = row.str("id"),
            kind = row.str("kind"),
            employeeId = row.str("employee_id"),
            detail = row.str("detail"),
            amount = row.dbl("amount"),
            stage = row.int("stage"),
            // Day from created_at, falling back to `day` when it can't be parsed.
            date = GsClock.toLocalDateTime(row.str("created_at"))?.toLocalDate()?.toString()
                ?: row.str("day"),
            createdAt = row.str("created_at").takeIf { it.isNotBlank() },
            receivedAt = row.str("received_at").takeIf { it.isNotBlank() },
            ref = row.str("ref").takeIf { it.isNotBlank() },
            closedReason = row.str("closed_reason").takeIf { it.isNotBlank() },
            lastRef = (row["data"] as? JsonObject)?.str("last_ref")?.takeIf { it.isNotBlank() },
        )
    }
}
