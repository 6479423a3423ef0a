/*
 * One published app build from the update listing, and the two decisions made on it: which row
 * belongs to this app (the highest version for its package id), and whether a row forces an
 * update (it is marked mandatory and its versionCode is above the installed one).
 */
package com.fenbedor.employee.domain

import com.fenbedor.employee.core.bool
import com.fenbedor.employee.core.int
import com.fenbedor.employee.core.str
import kotlinx.serialization.json.JsonObject

data class AppUpdateRow(
    val packageId: String,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
    val forceUpdate: Boolean,
) {
    val isMandatory: Boolean get() = forceUpdate

    companion object {
        fun from(row: JsonObject) = AppUpdateRow(
            packageId = row.str("package_id"),
            versionCode = row.int("version_code"),
            versionName = row.str("version_name"),
            apkUrl = row.str("apk_url"),
            notes = row.str("notes"),
            forceUpdate = row.bool("force_update"),
        )
    }
}

/** The update that must be installed before anything else, or null. */
fun forcedUpdateFor(update: AppUpdateRow?, versionCode: Int): AppUpdateRow? =
    update?.takeIf { it.forceUpdate && it.versionCode > versionCode }

/** The newest listed build of [packageId], or null when the listing has none. */
fun updateForThisApp(rows: List<AppUpdateRow>, packageId: String): AppUpdateRow? =
    rows.filter { it.packageId == packageId }.maxByOrNull { it.versionCode }
