/*
 * Stand-in for the app's backend: a small HTTP+JSON server on the JDK's HttpServer that keeps
 * seeded rows in memory and answers the endpoints the repository calls (sign-in and passwords,
 * devices, attendance, requests, notices, avatar, payslip tickets and app updates). Requests
 * carry a Bearer token from sign-in; results follow from the stored state.
 */
package com.fenbedor.employee.stub

import com.fenbedor.employee.domain.CheckInPolicy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

typealias Row = MutableMap<String, Any?>

private class Fail(val status: Int, message: String) : Exception(message)

/** One request: [p] holds the path's `{name}` parts, [q] the query, [body] the JSON object sent. */
class Call(val ex: HttpExchange, val p: Map<String, String>, val q: Map<String, String>, val raw: ByteArray) {
    val body: JsonObject by lazy { runCatching { Json.parseToJsonElement(raw.decodeToString()).jsonObject }.getOrDefault(JsonObject(emptyMap())) }
    fun s(k: String): String = (body[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: q[k] ?: ""
    fun d(k: String): Double = s(k).toDoubleOrNull() ?: 0.0
    lateinit var user: Row
    lateinit var token: String
}

/**
 * Endpoints (JSON bodies; all but sign-in, password reset and APK download need `Authorization: Bearer`):
 * POST /auth/sign-in {employee_no, password, device_id, device_model} → {token, must_change_password, device_status, profile};
 * POST /auth/first-password {password}; POST /auth/forgot {who}; POST /auth/reset {who, code, password}; POST /auth/sign-out;
 * GET /me; POST /me/password {old_password, new_password}; GET|PUT|DELETE /me/avatar (raw bytes);
 * GET /devices; GET /devices/status?device_id=; POST /devices/{id}/approve; POST /devices/{id}/logout (sends the user's
 * one logout OTP), /devices/{id}/logout/resend (a new one), /devices/{id}/logout/confirm {otp} (the last other device clears it);
 * GET /sites, /rules, /attendance?month=, /penalties, /deductions, /bonuses, /extra-shifts; POST /attendance/check-in
 * {lat, lon, accuracy, device_id}; POST /attendance/issue {message}; PUT /rules {month, grace_minutes, shifts} (owner);
 * POST /city-week {site_id}; GET /chain?kind= (the owner sees all); POST /chain {kind, amount, detail}; PUT /chain/{id} {amount, detail};
 * POST /chain/{id}/cancel, /chain/{id}/complete, /chain/{id}/receive, /chain/{id}/extend {days}; GET|POST /weekly-leave {day, weeks};
 * GET /notices; POST /notices/{id}/read, /notices/read-all; POST /payslip/ticket {month, message}; GET /updates; GET /updates/{file}.
 * Errors answer a 4xx status with {"error": message}.
 */
object StubServer {
    private val zone = ZoneId.of("Africa/Cairo")
    private var server: HttpServer? = null
    private var seq = 100

    val users = mutableListOf<Row>()
    val sites = mutableListOf<Row>()
    val rules = mutableListOf<Row>()
    val attendance = mutableListOf<Row>()
    val chain = mutableListOf<Row>()
    val penalties = mutableListOf<Row>()
    val deductions = mutableListOf<Row>()
    val bonuses = mutableListOf<Row>()
    val extraShifts = mutableListOf<Row>()
    val notices = mutableListOf<Row>()
    val devices = mutableListOf<Row>()
    val weeklyLeaves = mutableListOf<Row>()
    val tickets = mutableListOf<Row>()
    val issues = mutableListOf<Row>()
    val updates = mutableListOf<Row>()
    val avatars = mutableMapOf<String, ByteArray>()
    /** Sign-in token → [user id, device id]. */
    val sessions = mutableMapOf<String, Pair<String, String>>()
    /** Password-reset codes by user id, readable by tests. */
    val resetCodes = mutableMapOf<String, String>()
    /** Device-logout OTPs by user id, readable by tests. */
    val otps = mutableMapOf<String, String>()
    val apkBytes = ByteArray(4096) { (it * 31).toByte() }

    /** The reset code last sent to this employee number or phone. */
    fun resetCode(who: String): String? = findUser(who)?.let { resetCodes[it["id"]] }

    /** The device-logout OTP last sent to this employee number or phone. */
    fun otp(who: String): String? = findUser(who)?.let { otps[it["id"]] }

    fun start(port: Int = 8787): Int {
        seed()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun now() = LocalDateTime.now(zone).withNano(0)
    private fun id(prefix: String) = "$prefix${++seq}"
    private fun code() = (100000..999999).random().toString()
    private fun row(vararg kv: Pair<String, Any?>): Row = mutableMapOf(*kv)
    private fun findUser(who: String) = users.firstOrNull { it["employee_no"] == who || it["phone"] == who }
    private fun mine(list: List<Row>, c: Call) = list.filter { it["employee_id"] == c.user["id"] }
    private fun ofMonth(list: List<Row>, c: Call) = mine(list, c).filter { c.q["month"] == null || (it["day"] as String).startsWith(c.q["month"]!!) }
    private fun chainRow(c: Call) = mine(chain, c).firstOrNull { it["id"] == c.p["id"] } ?: throw Fail(404, "الطلب غير موجود")
    private fun noticeRow(c: Call) = mine(notices, c).firstOrNull { it["id"] == c.p["id"] } ?: throw Fail(404, "الإشعار غير موجود")
    private fun deviceRow(c: Call) = mine(devices, c).firstOrNull { it["id"] == c.p["id"] } ?: throw Fail(404, "الجهاز غير موجود")

    /** The profile row the app reads: the user without its password and flags. */
    private fun profile(u: Row) = u.filterKeys { it != "password" && it != "must_change_password" }

    private fun setPassword(u: Row, password: String) {
        if (password.length < 6) throw Fail(400, "كلمة السر لازم 6 حروف على الأقل")
        u["password"] = password
        u["must_change_password"] = false
    }

    private fun seed() {
        listOf(users, sites, rules, attendance, chain, penalties, deductions, bonuses, extraShifts, notices, devices,
            weeklyLeaves, tickets, issues, updates).forEach { it.clear() }
        avatars.clear(); sessions.clear(); resetCodes.clear(); otps.clear()
        val today = LocalDate.now(zone)
        val month = today.toString().take(7)
        val last = today.minusMonths(1)
        fun user(id: String, no: String, pw: String, name: String, role: String, must: Boolean) = row(
            "id" to id, "employee_no" to no, "password" to pw, "name" to name, "phone" to "0100000${no}0", "role" to role,
            "shift" to "", "site_id" to "s1", "day_off" to 5, "pay_base" to "6000", "avatar_path" to "",
            "avatar_updated_at" to "", "must_change_password" to must)
        users += user("e1", "1001", "pass1234", "أحمد علي", "employee", false)
        users += user("e2", "1002", "1002", "محمود حسن", "employee", true)
        users += user("e3", "1003", "pass1234", "سارة محمد", "employee", false)
        users += user("o1", "9001", "admin123", "مدير النظام", "owner", false)
        sites += row("id" to "s1", "name" to "فرع المعادي", "lat" to 29.9602, "lon" to 31.2569, "radius_m" to 150.0)
        rules += row("month" to last.toString().take(7), "grace_minutes" to 15,
            "shifts" to mapOf("morning" to "08:00", "evening" to "16:00"), "site_shifts" to mapOf("s1" to "morning"),
            "day_shifts" to mutableMapOf<String, String>(),
            "late_tiers" to listOf(mapOf("from_minutes" to 15, "day_share" to 0.25), mapOf("from_minutes" to 60, "day_share" to 0.5)))
        for (d in listOf(last.withDayOfMonth(3), last.withDayOfMonth(4), last.withDayOfMonth(10), today.withDayOfMonth(1), today.minusDays(1)).distinct())
            if (d < today) attendance += row("employee_id" to "e1", "day" to d.toString(), "time" to if (d.dayOfMonth == 4) "08:40" else "07:55",
                "site_id" to "s1", "source" to "gps", "review_note" to "")
        attendance += row("employee_id" to "e1", "day" to last.withDayOfMonth(12).toString(), "time" to "09:00", "site_id" to "s1", "source" to "manual", "review_note" to "")
        fun chainSeed(id: String, kind: String, detail: String, amount: Double, stage: Int, day: LocalDate, received: String = "", last: String = "") =
            row("id" to id, "kind" to kind, "employee_id" to "e1", "detail" to detail, "amount" to amount, "stage" to stage,
                "day" to day.toString(), "created_at" to "${day}T10:00:00", "received_at" to received, "ref" to "REF-$id",
                "closed_reason" to "", "data" to mapOf("last_ref" to last))
        chain += chainSeed("c1", "advance", "سلفة", 500.0, 0, today)
        chain += chainSeed("c2", "advance", "سلفة", 300.0, 2, last.withDayOfMonth(15), received = "${last.withDayOfMonth(16)}T12:00:00")
        chain += chainSeed("c3", "expense", "مواصلات", 120.0, 1, today)
        chain += chainSeed("c4", "order", "زي العمل", 250.0, 3, last.withDayOfMonth(5), last = "REJ-4")
        chain += chainSeed("c5", "expense", "أدوات نظافة", 80.0, 2, today)
        penalties += row("employee_id" to "e1", "amount" to 50.0, "day" to last.withDayOfMonth(4).toString(), "type" to "تأخير", "by" to "مدير النظام")
        deductions += row("employee_id" to "e1", "amount" to 100.0, "day" to "$month-01", "type" to "تلفيات", "by" to "مدير النظام")
        bonuses += row("employee_id" to "e1", "month" to month, "amount" to 200.0, "reason" to "التزام", "approved" to true)
        extraShifts += row("employee_id" to "e1", "day" to last.withDayOfMonth(20).toString(), "count" to 1, "amount" to "")
        notices += row("id" to "n1", "employee_id" to "e1", "kind" to "info", "title" to "أهلاً", "body" to "مرحباً بك في التطبيق",
            "created_at" to "${last.withDayOfMonth(2)}T09:00:00", "read_at" to "${last.withDayOfMonth(2)}T10:00:00", "attachment_url" to "", "needs_ack" to false, "acked_at" to "")
        notices += row("id" to "n2", "employee_id" to "e1", "kind" to "policy", "title" to "لائحة الحضور", "body" to "برجاء قراءة اللائحة المرفقة والموافقة عليها",
            "created_at" to "${today}T08:00:00", "read_at" to "", "attachment_url" to "/updates/policy.pdf", "needs_ack" to true, "acked_at" to "")
        notices += row("id" to "n3", "employee_id" to "e1", "kind" to "info", "title" to "صرف المرتبات", "body" to "تم صرف مرتب الشهر الماضي",
            "created_at" to "${today}T09:00:00", "read_at" to "", "attachment_url" to "", "needs_ack" to false, "acked_at" to "")
        // e3 already works from another phone, so a new device of hers waits for approval.
        devices += row("id" to "d1", "employee_id" to "e3", "device_id" to "old-phone", "model" to "Samsung A12", "status" to "approved", "created_at" to "${last}T09:00:00")
        weeklyLeaves += row("employee_id" to "e1", "week_start" to last.withDayOfMonth(1).toString(), "leave_date" to last.withDayOfMonth(6).toString(),
            "day" to 5, "status" to "approved", "decided_at" to "${last.withDayOfMonth(2)}T12:00:00", "decision_note" to "")
        updates += row("package_id" to "com.fenbedor.golden_shine_app", "version_code" to 124, "version_name" to "1.2.4",
            "apk_url" to "/updates/golden-shine-124.apk", "notes" to "تحسينات في البصمة", "force_update" to false)
    }

    private class Route(val method: String, path: String, val open: Boolean, val run: (Call) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val re = Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)"))
    }

    private fun signIn(c: Call): Any {
        val u = users.firstOrNull { it["employee_no"] == c.s("employee_no") && it["password"] == c.s("password") }
            ?: throw Fail(401, "رقم الموظف أو كلمة السر غلط")
        val dev = c.s("device_id")
        val own = devices.filter { it["employee_id"] == u["id"] }
        // A first device is approved at once; any further device waits for the owner.
        val d = own.firstOrNull { it["device_id"] == dev } ?: row("id" to id("d"), "employee_id" to u["id"], "device_id" to dev,
            "model" to c.s("device_model"), "status" to if (own.none { it["status"] == "approved" }) "approved" else "pending",
            "created_at" to now().toString()).also { devices += it }
        val token = id("t") + code()
        sessions[token] = u["id"] as String to dev
        return mapOf("token" to token, "must_change_password" to u["must_change_password"], "device_status" to d["status"], "profile" to profile(u))
    }

    private fun checkIn(c: Call): Any {
        val day = now().toLocalDate().toString()
        if (mine(attendance, c).any { it["day"] == day }) throw Fail(409, "اتسجل حضورك النهارده بالفعل")
        val site = sites.map { it to CheckInPolicy.distanceMeters(c.d("lat"), c.d("lon"), it["lat"] as Double, it["lon"] as Double) }
            .filter { (s, d) -> d <= (s["radius_m"] as Double) + minOf(c.d("accuracy"), CheckInPolicy.MAX_SLACK_METERS) }.minByOrNull { it.second }
            ?: throw Fail(422, "أنت خارج نطاق المواقع المسجلة")
        val review = if (c.d("accuracy") > CheckInPolicy.WEAK_ACCURACY_METERS) "دقة الموقع ضعيفة (${c.d("accuracy").toInt()} م)" else ""
        return row("employee_id" to c.user["id"], "day" to day, "time" to now().toLocalTime().toString().take(5), "site_id" to site.first["id"],
            "source" to "gps", "review_note" to review, "lat" to c.d("lat"), "lon" to c.d("lon"), "distance_m" to site.second.toInt()).also { attendance += it }
    }

    private val routes = listOf(
        Route("POST", "/auth/sign-in", true, ::signIn),
        Route("POST", "/auth/forgot", true) { c ->
            val u = findUser(c.s("who")) ?: throw Fail(404, "الرقم ده مش مسجل")
            resetCodes[u["id"] as String] = code(); mapOf("ok" to true)
        },
        Route("POST", "/auth/reset", true) { c ->
            val u = findUser(c.s("who")) ?: throw Fail(404, "الرقم ده مش مسجل")
            if (resetCodes[u["id"]] != c.s("code")) throw Fail(400, "الكود غلط")
            setPassword(u, c.s("password")); resetCodes.remove(u["id"]); mapOf("ok" to true)
        },
        Route("POST", "/auth/first-password", false) { c -> setPassword(c.user, c.s("password")); profile(c.user) },
        Route("POST", "/auth/sign-out", false) { c -> sessions.remove(c.token); mapOf("ok" to true) },
        Route("GET", "/me", false) { c -> profile(c.user) },
        Route("POST", "/me/password", false) { c ->
            if (c.user["password"] != c.s("old_password")) throw Fail(400, "كلمة السر الحالية غلط")
            setPassword(c.user, c.s("new_password")); mapOf("ok" to true)
        },
        Route("GET", "/me/avatar", false) { c -> avatars[c.user["id"]] ?: throw Fail(404, "لا توجد صورة") },
        Route("PUT", "/me/avatar", false) { c ->
            avatars[c.user["id"] as String] = c.raw
            c.user["avatar_path"] = "avatars/${c.user["id"]}.jpg"; c.user["avatar_updated_at"] = now().toString(); profile(c.user)
        },
        Route("DELETE", "/me/avatar", false) { c ->
            avatars.remove(c.user["id"]); c.user["avatar_path"] = ""; c.user["avatar_updated_at"] = now().toString(); profile(c.user)
        },
        Route("GET", "/devices", false) { c -> mine(devices, c) },
        Route("GET", "/devices/status", false) { c ->
            val dev = c.q["device_id"] ?: sessions[c.token]!!.second
            mapOf("status" to (mine(devices, c).firstOrNull { it["device_id"] == dev }?.get("status") ?: "unknown"))
        },
        Route("POST", "/devices/{id}/approve", false) { c ->
            if (c.user["role"] != "owner") throw Fail(403, "للمدير فقط")
            val d = devices.firstOrNull { it["id"] == c.p["id"] } ?: throw Fail(404, "الجهاز غير موجود")
            d["status"] = "approved"; d
        },
        Route("POST", "/devices/{id}/logout", false) { c -> deviceRow(c); otps[c.user["id"] as String] = code(); mapOf("ok" to true) },
        Route("POST", "/devices/{id}/logout/resend", false) { c -> deviceRow(c); otps[c.user["id"] as String] = code(); mapOf("ok" to true) },
        Route("POST", "/devices/{id}/logout/confirm", false) { c ->
            val d = deviceRow(c)
            if (otps[c.user["id"]] == null || otps[c.user["id"]] != c.s("otp")) throw Fail(400, "الكود غلط")
            devices.remove(d)
            if (mine(devices, c).all { it["device_id"] == sessions[c.token]!!.second }) otps.remove(c.user["id"])
            sessions.entries.removeIf { it.value == c.user["id"] to d["device_id"] }; mapOf("ok" to true)
        },
        Route("GET", "/sites", false) { sites },
        Route("GET", "/rules", false) { rules },
        Route("PUT", "/rules", false) { c ->
            if (c.user["role"] != "owner") throw Fail(403, "للمدير فقط")
            val month = c.s("month").takeIf { Regex("\\d{4}-\\d{2}").matches(it) } ?: throw Fail(400, "الشهر غير صحيح")
            val shifts = c.body["shifts"]?.jsonObject?.mapValues { (it.value as JsonPrimitive).content } ?: emptyMap()
            val old = rules.filter { it["month"] as String <= month }.maxByOrNull { it["month"] as String }
            val r = rules.firstOrNull { it["month"] == month } ?: row("month" to month, "site_shifts" to (old?.get("site_shifts") ?: emptyMap<String, String>()),
                "day_shifts" to mutableMapOf<String, String>(), "late_tiers" to (old?.get("late_tiers") ?: emptyList<Any>())).also { rules += it }
            r["grace_minutes"] = c.s("grace_minutes").toIntOrNull() ?: 0; r["shifts"] = shifts; r
        },
        Route("POST", "/city-week", false) { c ->
            if (sites.none { it["id"] == c.s("site_id") }) throw Fail(404, "الموقع غير موجود")
            c.user["site_id"] = c.s("site_id"); mapOf("ok" to true)
        },
        Route("GET", "/attendance", false) { c -> ofMonth(attendance, c) },
        Route("POST", "/attendance/check-in", false, ::checkIn),
        Route("POST", "/attendance/issue", false) { c ->
            row("id" to id("i"), "employee_id" to c.user["id"], "message" to c.s("message"), "created_at" to now().toString()).also { issues += it }
        },
        Route("GET", "/penalties", false) { c -> ofMonth(penalties, c) },
        Route("GET", "/deductions", false) { c -> ofMonth(deductions, c) },
        Route("GET", "/bonuses", false) { c -> mine(bonuses, c) },
        Route("GET", "/extra-shifts", false) { c -> ofMonth(extraShifts, c) },
        Route("GET", "/chain", false) { c -> (if (c.user["role"] == "owner") chain else mine(chain, c)).filter { c.q["kind"] == null || it["kind"] == c.q["kind"] } },
        Route("POST", "/chain", false) { c ->
            if (c.d("amount") <= 0) throw Fail(400, "المبلغ غير صحيح")
            val n = id("c")
            row("id" to n, "kind" to c.s("kind").ifBlank { "advance" }, "employee_id" to c.user["id"], "detail" to c.s("detail"),
                "amount" to c.d("amount"), "stage" to 0, "day" to now().toLocalDate().toString(), "created_at" to now().toString(),
                "received_at" to "", "ref" to "REF-$n", "closed_reason" to "", "data" to mapOf("last_ref" to "")).also { chain += it }
        },
        Route("PUT", "/chain/{id}", false) { c ->
            val r = chainRow(c)
            if (r["stage"] as Int > 0) throw Fail(409, "الطلب اتراجع ومينفعش يتعدل")
            if (c.s("amount").isNotBlank()) r["amount"] = c.d("amount")
            if (c.s("detail").isNotBlank()) r["detail"] = c.s("detail"); r
        },
        Route("POST", "/chain/{id}/cancel", false) { c ->
            val r = chainRow(c)
            if (r["stage"] as Int > 1) throw Fail(409, "الطلب مقفول")
            r["stage"] = 3; r["closed_reason"] = "ألغاه الموظف"; r["data"] = mapOf("last_ref" to "CAN-${r["id"]}"); r
        },
        Route("POST", "/chain/{id}/complete", false) { c ->
            if (c.user["role"] != "owner") throw Fail(403, "للمدير فقط")
            val r = chain.firstOrNull { it["id"] == c.p["id"] } ?: throw Fail(404, "الطلب غير موجود")
            if (r["stage"] as Int > 1) throw Fail(409, "الطلب مقفول")
            r["stage"] = r["stage"] as Int + 1; r
        },
        Route("POST", "/chain/{id}/receive", false) { c ->
            val r = chainRow(c)
            if (r["stage"] as Int > 2) throw Fail(409, "الطلب مقفول")
            r["received_at"] = now().toString(); r
        },
        Route("POST", "/chain/{id}/extend", false) { c ->
            val r = chainRow(c)
            val days = c.s("days").toIntOrNull()?.takeIf { it > 0 } ?: throw Fail(400, "عدد الأيام غير صحيح")
            r["due_day"] = LocalDate.parse((r["due_day"] ?: r["day"]) as String).plusDays(days.toLong()).toString(); r
        },
        Route("GET", "/weekly-leave", false) { c -> mine(weeklyLeaves, c) },
        Route("POST", "/weekly-leave", false) { c ->
            val day = c.s("day").toIntOrNull()?.takeIf { it in 1..7 } ?: throw Fail(400, "اليوم غير صحيح")
            val first = now().toLocalDate().with(java.time.DayOfWeek.SATURDAY).let { if (it > now().toLocalDate()) it.minusWeeks(1) else it }
            val weeks = (0 until (c.s("weeks").toIntOrNull() ?: 1).coerceAtLeast(1)).map { first.plusWeeks(it.toLong()).toString() }
            if (mine(weeklyLeaves, c).any { it["week_start"] in weeks }) throw Fail(409, "اخترت إجازة الأسبوع ده بالفعل")
            weeks.map { week ->
                row("employee_id" to c.user["id"], "week_start" to week, "leave_date" to LocalDate.parse(week).plusDays(((day - 6 + 7) % 7).toLong()).toString(),
                    "day" to day, "status" to "pending", "decided_at" to "", "decision_note" to "").also { weeklyLeaves += it }
            }.first()
        },
        Route("GET", "/notices", false) { c -> mine(notices, c).sortedByDescending { it["created_at"] as String } },
        Route("POST", "/notices/read-all", false) { c ->
            mine(notices, c).filter { it["read_at"] == "" }.onEach { it["read_at"] = now().toString() }.size.let { mapOf("marked" to it) }
        },
        Route("POST", "/notices/{id}/read", false) { c -> noticeRow(c).also { if (it["read_at"] == "") it["read_at"] = now().toString() } },
        Route("POST", "/payslip/ticket", false) { c ->
            if (c.s("message").isBlank()) throw Fail(400, "اكتب المشكلة")
            row("id" to id("k"), "employee_id" to c.user["id"], "month" to c.s("month"), "message" to c.s("message"),
                "status" to "open", "created_at" to now().toString()).also { tickets += it }
        },
        Route("GET", "/updates", true) { updates },
        Route("GET", "/updates/{file}", true) { c ->
            if (updates.none { it["apk_url"] == "/updates/${c.p["file"]}" }) throw Fail(404, "الملف غير موجود"); apkBytes
        },
    )

    private fun handle(ex: HttpExchange) {
        val (status, out) = try {
            val path = ex.requestURI.path.trimEnd('/')
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val hit = routes.firstNotNullOfOrNull { r -> r.re.matchEntire(path)?.takeIf { r.method == ex.requestMethod }?.let { r to it } }
                ?: throw Fail(404, "not found")
            val (r, m) = hit
            val c = Call(ex, r.names.zip(m.groupValues.drop(1)).toMap(), q, ex.requestBody.readBytes())
            if (!r.open) {
                c.token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
                val uid = sessions[c.token]?.first ?: throw Fail(401, "سجل دخول تاني")
                c.user = users.first { it["id"] == uid }
            }
            200 to synchronized(this) { r.run(c) }
        } catch (f: Fail) {
            f.status to mapOf("error" to f.message)
        }
        val bytes = if (out is ByteArray) out else j(out).toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", if (out is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(bytes) }
    }

    private fun j(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
        is Iterable<*> -> JsonArray(v.map(::j))
        else -> JsonPrimitive(v.toString())
    }
}

/** Standalone start: port from the first argument or -Dstub.port, else 8787. */
fun main(args: Array<String>) {
    val port = StubServer.start(args.firstOrNull()?.toInt() ?: System.getProperty("stub.port", "8787").toInt())
    println("stub backend on http://127.0.0.1:$port")
}
