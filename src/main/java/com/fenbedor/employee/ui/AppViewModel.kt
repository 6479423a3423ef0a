/*
 * The app's single view model. It holds the AppState snapshot the screens draw and the coarser
 * session view, and turns every screen action into repository calls on viewModelScope. Actions
 * that a screen awaits return null (or "") on success and the error text otherwise; fire-and-forget
 * actions leave their failure in lastError. Check-ins the server cannot be reached for are queued
 * and counted in pendingSync until retrySync sends them.
 */
package com.fenbedor.employee.ui

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.data.ApiError
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.data.Phase
import com.fenbedor.employee.data.Repository
import com.fenbedor.employee.domain.AdvanceSubmission
import com.fenbedor.employee.domain.ChainRow
import com.fenbedor.employee.domain.CheckInPolicy
import com.fenbedor.employee.domain.CheckInVerdict
import com.fenbedor.employee.domain.Fix
import com.fenbedor.employee.domain.PayrollMath
import com.fenbedor.employee.domain.Profile
import com.fenbedor.employee.ui.design.CheckInResult
import com.fenbedor.employee.ui.design.NoticeTarget
import com.fenbedor.employee.ui.design.noticeTarget
import java.io.ByteArrayOutputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(private val repository: Repository) : ViewModel() {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val _ui = MutableStateFlow<AppState.Session>(AppState.Loading)
    val ui: StateFlow<AppState.Session> = _ui.asStateFlow()

    val thisDeviceId: String get() = repository.deviceId

    /** Approved requests of this employee whose receipt is not confirmed yet. */
    val pendingReceipts: List<ChainRow>
        get() = state.value.let { s -> s.chain.filter { it.employeeId == s.profile?.id && it.stage == 2 && it.receivedAt == null } }

    private val offline = mutableListOf<Fix>()
    private var logoutTargets: List<String> = emptyList()

    private fun set(f: AppState.() -> AppState) = _state.update(f)

    private fun messageOf(e: Throwable) = if (e is ApiError) e.message.orEmpty() else "تعذر الاتصال بالسيرفر"

    private suspend fun attempt(block: suspend () -> Unit): String? = try {
        block(); null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        messageOf(e)
    }

    /** Runs [block] in the background; a failure lands in lastError. */
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch { attempt(block)?.let { e -> set { copy(lastError = e) } } }
    }

    private fun replaceChain(row: ChainRow) = set { copy(chain = chain.map { if (it.id == row.id) row else it }) }

    // ── Boot and sign-in ─────────────────────────────────────────────

    /** Resumes a stored session, or shows sign-in; a network failure stays on the splash with lastError. */
    fun boot() {
        set { copy(phase = Phase.BOOTING, lastError = null) }
        viewModelScope.launch {
            if (!repository.hasSession) { set { copy(phase = Phase.SIGNED_OUT) }; return@launch }
            try {
                val p = repository.me()
                val pending = repository.deviceStatus() == "pending"
                set { copy(profile = p, devicePending = pending) }
                if (!pending) loadAll()
                set { copy(phase = Phase.SIGNED_IN) }
                session(p)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e is ApiError && e.status == 401) { repository.signOut(); set { copy(phase = Phase.SIGNED_OUT) } }
                else set { copy(lastError = messageOf(e)) }
            }
        }
    }

    /** Builds the session view (GsSessionRoot) from the stored session. */
    fun bootstrap() = act { session(repository.me()) }

    private suspend fun session(p: Profile) {
        val account = AppState.Account(p.id, p.name, p.employeeNo, p.role, p.phone.ifBlank { null },
            p.avatarPath?.let { "${repository.baseUrl}/me/avatar" })
        val site = state.value.sites.ifEmpty { repository.sites() }.firstOrNull { it.id == p.siteId }?.name.orEmpty()
        val tz = GsClock.CAIRO.id
        _ui.value = if (p.role == "owner") AppState.AdminAuthed(
            account, AppState.Company(site, tz), ((p.payBase ?: 0.0) * 1000 / (PayrollMath.DAYS_PER_MONTH * 8)).toLong(),
            repository.chain().firstOrNull { it.open },
        ) else AppState.EmployeeAuthed(account, site, tz)
    }

    fun signIn(employeeNo: String, password: String) {
        set { copy(lastError = null) }
        act {
            val r = repository.signIn(employeeNo.trim(), password)
            set { copy(profile = r.profile, mustChangePassword = r.mustChangePassword, devicePending = r.devicePending) }
            if (!r.mustChangePassword) enter(r.profile)
        }
    }

    /** Replaces the issued first password, then enters the app. */
    fun changeFirstPassword(password: String) = act {
        val p = repository.setFirstPassword(password)
        set { copy(profile = p, mustChangePassword = false) }
        enter(p)
    }

    private suspend fun enter(p: Profile) {
        if (!state.value.devicePending) loadAll()
        set { copy(phase = Phase.SIGNED_IN, lastError = null) }
        session(p)
    }

    suspend fun requestPasswordReset(who: String): String? = attempt { repository.requestPasswordReset(who.trim()) }

    suspend fun completePasswordReset(who: String, code: String, password: String): String? =
        attempt { repository.completePasswordReset(who.trim(), code.trim(), password) }

    /** Asks again whether the owner approved this device; once approved the app loads. */
    fun retryDeviceApproval() = act {
        if (repository.deviceStatus() == "approved") {
            set { copy(devicePending = false, lastError = null) }
            loadAll()
        } else set { copy(lastError = "الجهاز لسه مستني موافقة الإدارة") }
    }

    fun signOut() {
        viewModelScope.launch {
            repository.signOut()
            offline.clear()
            _state.value = AppState(phase = Phase.SIGNED_OUT)
            _ui.value = AppState.Loading
        }
    }

    // ── Loading ─────────────────────────────────────────────────────

    private suspend fun loadAll() {
        val r = repository
        val sites = r.sites(); val rules = r.rules(); val chain = r.chain(); val inbox = r.notices()
        val bonuses = r.bonuses(); val leaves = r.weeklyLeaves(); val update = r.checkAppUpdate().getOrNull()
        set { copy(sites = sites, rules = rules, chain = chain, inbox = inbox, bonuses = bonuses, weeklyLeaves = leaves, update = update) }
        loadMonth(GsClock.monthKey())
    }

    /** Replaces one month's attendance, penalties, deductions and extra shifts. */
    private suspend fun loadMonth(month: String) {
        val r = repository
        val att = r.attendance(month); val pen = r.penalties(month); val ded = r.deductions(month); val extra = r.extraShifts(month)
        set {
            copy(
                attendance = attendance.filterNot { it.day.startsWith(month) } + att,
                penalties = penalties.filterNot { it.day.startsWith(month) } + pen,
                deductions = deductions.filterNot { it.day.startsWith(month) } + ded,
                extraShifts = extraShifts.filterNot { it.day.startsWith(month) } + extra,
                loadedMonths = loadedMonths + month,
            )
        }
    }

    /** Pull-to-refresh: reloads the rows; a failure is left in lastError. */
    suspend fun refresh() {
        val e = attempt { loadAll() }
        set { copy(lastError = e) }
    }

    /** Full reload: the profile as well as every row. */
    suspend fun refreshNow() {
        val e = attempt { val p = repository.me(); set { copy(profile = p) }; loadAll() }
        set { copy(lastError = e) }
    }

    suspend fun ensureMonth(monthKey: String) {
        if (!state.value.attendanceLoaded(monthKey)) attempt { loadMonth(monthKey) }?.let { e -> set { copy(lastError = e) } }
    }

    /** Reloads the rest day (the profile's day_off) and the weekly-leave rows. */
    suspend fun loadWeeklyDayOff() {
        attempt { val p = repository.me(); val l = repository.weeklyLeaves(); set { copy(profile = p, weeklyLeaves = l) } }
            ?.let { e -> set { copy(lastError = e) } }
    }

    fun clearLastError() = set { copy(lastError = null) }

    // ── Check-in ────────────────────────────────────────────────────

    /**
     * Judges the fix against the work sites and, when it passes, records the check-in. The
     * server's refusal becomes Refused; without a connection the check-in is queued for retrySync
     * and shown as done, pending review.
     */
    internal suspend fun checkInPreflight(fix: Fix): CheckInResult {
        val verdict = CheckInPolicy.evaluate(fix, state.value.sites)
        if (verdict is CheckInVerdict.Refused) return CheckInResult.Refused(verdict.reason)
        return try {
            val row = repository.checkIn(fix)
            set { copy(attendance = attendance + row) }
            val s = state.value
            val shift = s.rulesFor(row.day.take(7)).shiftNameFor(row.employeeId, s.profile?.shift.orEmpty(), row.day, row.siteId.orEmpty())
            CheckInResult.Done(row.time, shift.orEmpty(), row.review)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            CheckInResult.Refused(messageOf(e))
        } catch (e: Exception) {
            offline += fix
            set { copy(pendingSync = offline.size) }
            CheckInResult.Done(GsClock.now().toLocalTime().toString().take(5), "", "محفوظة على الجهاز لحد ما النت يرجع")
        }
    }

    /** Sends the queued check-ins; one the server refuses is dropped and its reason shown. */
    fun retrySync() = act {
        while (offline.isNotEmpty()) {
            try {
                val row = repository.checkIn(offline.first())
                set { copy(attendance = attendance + row) }
            } catch (e: ApiError) {
                set { copy(lastError = e.message) }
            }
            offline.removeAt(0)
            set { copy(pendingSync = offline.size) }
        }
    }

    suspend fun reportCheckInIssue(message: String): String = attempt { repository.reportIssue(message) }.orEmpty()

    // ── Schedule and leave ──────────────────────────────────────────

    suspend fun submitCityWeek(siteId: String): String? = attempt { repository.submitCityWeek(siteId) }

    /** Asks for the weekly rest on ISO [day], for this week and the [weeks] - 1 after it. */
    suspend fun submitWeeklyLeavePatterned(day: Int, weeks: Int = 1): String? = attempt {
        val row = repository.submitWeeklyLeave(day, weeks)
        set { copy(weeklyLeaves = weeklyLeaves + row) }
    }

    suspend fun confirmWeeklyDayOff(day: Int): String = submitWeeklyLeavePatterned(day).orEmpty()

    /** Saves a month's shift starts ("hh:mm" by shift name) and grace minutes. */
    suspend fun saveCompanySchedule(month: String, graceMinutes: Int, shifts: Map<String, String>): String? = attempt {
        val r = repository.saveSchedule(month, graceMinutes, shifts)
        set { copy(rules = rules.filter { it.month != r.month } + r) }
    }

    // ── Requests (advances, expenses, orders) ───────────────────────

    /** Throws when the server refuses the amount. */
    suspend fun requestAdvance(amount: Double): AdvanceSubmission =
        repository.submitChain("advance", amount, "سلفة").also { row -> set { copy(chain = chain + row) } }
            .let { AdvanceSubmission(it.id, it.ref) }

    suspend fun cancelAdvance(id: String): String = attempt { replaceChain(repository.chainAction(id, "cancel")) }.orEmpty()

    suspend fun editAdvance(id: String, amount: Double): String = attempt { replaceChain(repository.editChain(id, amount)) }.orEmpty()

    private suspend fun receive(id: String): String? = attempt { replaceChain(repository.chainAction(id, "receive")) }

    suspend fun confirmReceipt(id: String): String = receive(id).orEmpty()
    suspend fun acknowledgeReceipt(receipt: ChainRow): String? = receive(receipt.id)
    suspend fun acceptChainAssignment(row: ChainRow): String? = receive(row.id)
    suspend fun confirmWear(row: ChainRow): String? = receive(row.id)

    suspend fun extendWear(row: ChainRow, days: Int): String? = attempt { replaceChain(repository.chainAction(row.id, "extend", days)) }

    /** Owner: moves the request to its next stage, then shows the next open one. */
    suspend fun completeChain(row: ChainRow): String? = attempt {
        replaceChain(repository.chainAction(row.id, "complete"))
        (ui.value as? AppState.AdminAuthed)?.let { a -> _ui.value = a.copy(pendingChain = repository.chain().firstOrNull { it.open }) }
    }

    suspend fun submitPayslipTicket(month: String, message: String): String? = attempt { repository.payslipTicket(month, message) }

    // ── Notices ─────────────────────────────────────────────────────

    private fun markLocal(ids: Set<String>?) =
        set { copy(inbox = inbox.map { if (ids == null || it.id in ids) it.copy(unread = false) else it }) }

    fun markRead(id: String) = act { repository.markRead(id); markLocal(setOf(id)) }

    fun markAllRead() = act { repository.markRead(null); markLocal(null) }

    /** Opening a screen reads the unread notices that point at it. */
    fun pingScreenOpen(target: NoticeTarget) = act {
        val ids = state.value.inbox.filter { it.unread && noticeTarget(it) == target }.map { it.id }
        ids.forEach { repository.markRead(it) }
        markLocal(ids.toSet())
    }

    // ── Account ─────────────────────────────────────────────────────

    suspend fun changePassword(phone: String, old: String, new: String): String? = attempt { repository.changePassword(phone, old, new) }

    /** Sends the one OTP for logging out every other device of this employee. */
    suspend fun requestLogoutOtherDevices(): String? = attempt {
        logoutTargets = repository.otherDevices()
        if (logoutTargets.isEmpty()) throw ApiError(404, "مفيش أجهزة تانية")
        repository.requestDeviceLogout(logoutTargets.first())
    }

    /** The one code logs out every other device; a device once logged out is not asked again. */
    suspend fun verifyLogoutDevices(otp: String): String? = attempt {
        logoutTargets.forEach { repository.confirmDeviceLogout(it, otp.trim()); logoutTargets -= it }
    }

    suspend fun resendLogoutDevicesOtp(): String? = attempt { logoutTargets.firstOrNull()?.let { repository.requestDeviceLogout(it, resend = true) } }

    fun uploadAvatar(bytes: ByteArray, done: (String?) -> Unit) {
        viewModelScope.launch { done(attempt { val p = repository.uploadAvatar(bytes); set { copy(profile = p) } }) }
    }

    fun uploadAvatar(bitmap: Bitmap, done: (String?) -> Unit) =
        uploadAvatar(ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray(), done)

    fun removeAvatar(done: (String?) -> Unit) {
        viewModelScope.launch { done(attempt { val p = repository.removeAvatar(); set { copy(profile = p) } }) }
    }
}
