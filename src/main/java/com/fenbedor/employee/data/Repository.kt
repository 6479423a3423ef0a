/*
 * HTTP + JSON client for the app's backend. The base URL is a setting (the "gs.baseUrl" system
 * property or preference, else the local stub on port 8787). Sign-in stores a Bearer token and a
 * generated device id in private preferences; every other call sends the token. Calls run on the
 * IO dispatcher and throw ApiError with the server's {"error"} text on any non-2xx answer.
 * Rows are parsed into the domain types.
 */
package com.fenbedor.employee.data

import android.content.Context
import android.os.Build
import com.fenbedor.employee.domain.AppUpdateRow
import com.fenbedor.employee.domain.AttendanceRow
import com.fenbedor.employee.domain.AttendanceRules
import com.fenbedor.employee.domain.BonusRow
import com.fenbedor.employee.domain.ChainRow
import com.fenbedor.employee.domain.ExtraShiftRow
import com.fenbedor.employee.domain.Fix
import com.fenbedor.employee.domain.InboxRow
import com.fenbedor.employee.domain.PenaltyRow
import com.fenbedor.employee.domain.Profile
import com.fenbedor.employee.domain.Site
import com.fenbedor.employee.domain.WeeklyLeaveRow
import com.fenbedor.employee.domain.penaltyFrom
import com.fenbedor.employee.domain.updateForThisApp
import com.fenbedor.employee.core.bool
import com.fenbedor.employee.core.str
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class ApiError(val status: Int, message: String) : Exception(message)

/** What sign-in learned: the profile, whether the first password must change, whether this device waits for approval. */
data class SignIn(val profile: Profile, val mustChangePassword: Boolean, val devicePending: Boolean)

class Repository(context: Context, val baseUrl: String = baseUrlOf(context)) {
    private val prefs = context.getSharedPreferences("gs_session", Context.MODE_PRIVATE)

    val deviceId: String = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    val hasSession: Boolean get() = prefs.getString("token", null) != null

    private suspend fun send(method: String, path: String, body: JsonObject? = null, bytes: ByteArray? = null): ByteArray =
        withContext(Dispatchers.IO) {
            val c = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            prefs.getString("token", null)?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            val out = bytes ?: body?.toString()?.encodeToByteArray()
            if (out != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", if (bytes != null) "application/octet-stream" else "application/json; charset=utf-8")
                c.outputStream.use { it.write(out) }
            }
            val code = c.responseCode
            val answer = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            c.disconnect()
            if (code >= 400) {
                val msg = runCatching { Json.parseToJsonElement(answer.decodeToString()).jsonObject.str("error") }.getOrNull()
                throw ApiError(code, msg?.ifBlank { null } ?: "خطأ في الاتصال ($code)")
            }
            answer
        }

    private suspend fun call(method: String, path: String, body: JsonObject? = null): JsonElement =
        send(method, path, body).decodeToString().let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it) }

    private suspend fun obj(method: String, path: String, body: JsonObject? = null) = call(method, path, body).jsonObject

    private suspend fun <T> rows(path: String, parse: (JsonObject) -> T): List<T> =
        (call("GET", path) as JsonArray).map { parse(it.jsonObject) }

    private fun urlEncode(v: String) = URLEncoder.encode(v, "UTF-8")

    /** POST /auth/sign-in {employee_no, password, device_id, device_model} → {token, must_change_password, device_status, profile}. */
    suspend fun signIn(employeeNo: String, password: String): SignIn {
        val r = obj("POST", "/auth/sign-in", buildJsonObject {
            put("employee_no", employeeNo); put("password", password)
            put("device_id", deviceId); put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
        })
        prefs.edit().putString("token", r.str("token")).apply()
        return SignIn(Profile.from(r["profile"]!!.jsonObject), r.bool("must_change_password"), r.str("device_status") == "pending")
    }

    /** POST /auth/first-password {password} → profile. */
    suspend fun setFirstPassword(password: String): Profile =
        Profile.from(obj("POST", "/auth/first-password", buildJsonObject { put("password", password) }))

    /** POST /auth/forgot {who} (employee number or phone) → {ok}; the server sends a reset code. */
    suspend fun requestPasswordReset(who: String) { obj("POST", "/auth/forgot", buildJsonObject { put("who", who) }) }

    /** POST /auth/reset {who, code, password} → {ok}. */
    suspend fun completePasswordReset(who: String, code: String, password: String) {
        obj("POST", "/auth/reset", buildJsonObject { put("who", who); put("code", code); put("password", password) })
    }

    /** POST /auth/sign-out → {ok}; the stored token is dropped whatever the answer. */
    suspend fun signOut() {
        runCatching { obj("POST", "/auth/sign-out") }
        prefs.edit().remove("token").apply()
    }

    /** GET /me → profile. */
    suspend fun me(): Profile = Profile.from(obj("GET", "/me"))

    /** POST /me/password {phone, old_password, new_password} → {ok}. */
    suspend fun changePassword(phone: String, old: String, new: String) {
        obj("POST", "/me/password", buildJsonObject { put("phone", phone); put("old_password", old); put("new_password", new) })
    }

    /** GET /me/avatar → raw image bytes; null when there is none. */
    suspend fun avatarBytes(): ByteArray? = runCatching { send("GET", "/me/avatar") }.getOrNull()?.takeIf { it.isNotEmpty() }

    /** PUT /me/avatar (raw image bytes) → profile with new avatar_path / avatar_updated_at. */
    suspend fun uploadAvatar(bytes: ByteArray): Profile =
        Profile.from(Json.parseToJsonElement(send("PUT", "/me/avatar", bytes = bytes).decodeToString()).jsonObject)

    /** DELETE /me/avatar → profile. */
    suspend fun removeAvatar(): Profile = Profile.from(obj("DELETE", "/me/avatar"))

    /** GET /devices/status?device_id= → {status}: approved / pending / unknown. */
    suspend fun deviceStatus(): String = obj("GET", "/devices/status?device_id=${urlEncode(deviceId)}").str("status")

    /** GET /devices → [{id, employee_id, device_id, model, status, created_at}]: row ids of this user's other devices. */
    suspend fun otherDevices(): List<String> = rows("/devices") { it }.filter { it.str("device_id") != deviceId }.map { it.str("id") }

    /** POST /devices/{id}/logout → {ok} (sends an OTP); with [resend], POST /devices/{id}/logout/resend. */
    suspend fun requestDeviceLogout(id: String, resend: Boolean = false) {
        obj("POST", "/devices/${urlEncode(id)}/logout" + if (resend) "/resend" else "")
    }

    /** POST /devices/{id}/logout/confirm {otp} → {ok}. */
    suspend fun confirmDeviceLogout(id: String, otp: String) {
        obj("POST", "/devices/${urlEncode(id)}/logout/confirm", buildJsonObject { put("otp", otp) })
    }

    /** GET /sites → [{id, name, lat, lon, radius_m}]. */
    suspend fun sites(): List<Site> = rows("/sites", Site::from)

    /** GET /rules → [{month, grace_minutes, shifts{}, site_shifts{}, day_shifts{}, late_tiers[{from_minutes, day_share}]}]. */
    suspend fun rules(): List<AttendanceRules> = rows("/rules", AttendanceRules::from)

    /** PUT /rules {month, grace_minutes, shifts{name: "hh:mm"}} → the month's rules row. */
    suspend fun saveSchedule(month: String, graceMinutes: Int, shifts: Map<String, String>): AttendanceRules =
        AttendanceRules.from(obj("PUT", "/rules", buildJsonObject {
            put("month", month); put("grace_minutes", graceMinutes)
            put("shifts", JsonObject(shifts.mapValues { JsonPrimitive(it.value) }))
        }))

    /** POST /city-week {site_id} → {ok}: the site the employee works at this week. */
    suspend fun submitCityWeek(siteId: String) { obj("POST", "/city-week", buildJsonObject { put("site_id", siteId) }) }

    /** GET /attendance?month= → [{employee_id, day, time, site_id, source, review_note}]. */
    suspend fun attendance(month: String): List<AttendanceRow> = rows("/attendance?month=${urlEncode(month)}", AttendanceRow::from)

    /** POST /attendance/check-in {lat, lon, accuracy, device_id} → attendance row (422 when outside every site). */
    suspend fun checkIn(fix: Fix): AttendanceRow = AttendanceRow.from(obj("POST", "/attendance/check-in", buildJsonObject {
        put("lat", fix.lat); put("lon", fix.lon); put("accuracy", fix.accuracyMeters); put("device_id", deviceId)
    }))

    /** POST /attendance/issue {message} → {id, employee_id, message, created_at}. */
    suspend fun reportIssue(message: String) { obj("POST", "/attendance/issue", buildJsonObject { put("message", message) }) }

    /** GET /penalties?month= → [{employee_id, amount, day, type, by}]. */
    suspend fun penalties(month: String): List<PenaltyRow> = rows("/penalties?month=${urlEncode(month)}", ::penaltyFrom)

    /** GET /deductions?month= → [{employee_id, amount, day, type, by}]. */
    suspend fun deductions(month: String): List<PenaltyRow> = rows("/deductions?month=${urlEncode(month)}", ::penaltyFrom)

    /** GET /bonuses → [{employee_id, month, amount, reason, approved}]. */
    suspend fun bonuses(): List<BonusRow> = rows("/bonuses", BonusRow::from)

    /** GET /extra-shifts?month= → [{employee_id, day, count, amount}]. */
    suspend fun extraShifts(month: String): List<ExtraShiftRow> = rows("/extra-shifts?month=${urlEncode(month)}", ExtraShiftRow::from)

    /** GET /chain → [{id, kind, employee_id, detail, amount, stage, day, created_at, received_at, ref, closed_reason, data{last_ref}}]. */
    suspend fun chain(): List<ChainRow> = rows("/chain", ChainRow::from)

    /** POST /chain {kind: advance/expense/order, amount, detail} → chain row at stage 0. */
    suspend fun submitChain(kind: String, amount: Double, detail: String): ChainRow =
        ChainRow.from(obj("POST", "/chain", buildJsonObject { put("kind", kind); put("amount", amount); put("detail", detail) }))

    /** PUT /chain/{id} {amount} → chain row (only while at stage 0). */
    suspend fun editChain(id: String, amount: Double): ChainRow =
        ChainRow.from(obj("PUT", "/chain/${urlEncode(id)}", buildJsonObject { put("amount", amount) }))

    /**
     * POST /chain/{id}/{action} {days?} → chain row. Actions: cancel (stage ≤ 1), complete (owner: next stage),
     * receive (stamps received_at), extend {days} (pushes the due date on).
     */
    suspend fun chainAction(id: String, action: String, days: Int? = null): ChainRow =
        ChainRow.from(obj("POST", "/chain/${urlEncode(id)}/$action", days?.let { buildJsonObject { put("days", it) } }))

    /** GET /weekly-leave → [{week_start, leave_date, day, status, decided_at, decision_note}]. */
    suspend fun weeklyLeaves(): List<WeeklyLeaveRow> = rows("/weekly-leave", WeeklyLeaveRow::from)

    /** POST /weekly-leave {day (ISO weekday 1..7), weeks} → weekly-leave row (pending). */
    suspend fun submitWeeklyLeave(day: Int, weeks: Int): WeeklyLeaveRow =
        WeeklyLeaveRow.from(obj("POST", "/weekly-leave", buildJsonObject { put("day", day); put("weeks", weeks) }))

    /** GET /notices → [{id, kind, title, body, created_at, read_at, attachment_url, needs_ack, acked_at}], newest first. */
    suspend fun notices(): List<InboxRow> = rows("/notices", InboxRow::from)

    /** POST /notices/{id}/read, or POST /notices/read-all for a null [id] → row / {marked}. */
    suspend fun markRead(id: String?) { obj("POST", if (id == null) "/notices/read-all" else "/notices/${urlEncode(id)}/read") }

    /** POST /payslip/ticket {month, message} → {id, month, message, status, created_at}. */
    suspend fun payslipTicket(month: String, message: String) {
        obj("POST", "/payslip/ticket", buildJsonObject { put("month", month); put("message", message) })
    }

    /** GET /updates → [{package_id, version_code, version_name, apk_url, notes, force_update}]: this app's newest build. */
    suspend fun checkAppUpdate(): Result<AppUpdateRow?> =
        runCatching { updateForThisApp(rows("/updates", AppUpdateRow::from), PACKAGE_ID) }

    companion object {
        const val PACKAGE_ID = "com.fenbedor.golden_shine_app"
        const val DEFAULT_BASE_URL = "http://127.0.0.1:8787"

        /** System property "gs.baseUrl", else the "gs.baseUrl" preference in gs_ui, else [DEFAULT_BASE_URL]. */
        fun baseUrlOf(context: Context): String = System.getProperty("gs.baseUrl")
            ?: context.getSharedPreferences("gs_ui", Context.MODE_PRIVATE).getString("gs.baseUrl", null)
            ?: DEFAULT_BASE_URL
    }
}
