/*
 * The home screen of the signed-in employee. From the top: a banner for the last error and any
 * check-ins still waiting to sync (retry or dismiss), the profile card with today's check-in, this
 * week's attendance strip (tapping it opens the log), chain orders assigned to the employee to
 * accept, the site for this week (city week), the patterned weekly-leave form and, for owners and
 * admins, the company schedule of this month. A check-in asks for the location permission when it
 * is missing, takes a fix with LocationFixer within CheckInPolicy's limits and hands it to
 * onCheckIn, which applies the policy and answers with a CheckInResult.
 */
package com.fenbedor.employee.ui.design

import android.Manifest
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.core.GsText
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.domain.ChainRow
import com.fenbedor.employee.domain.CheckInPolicy
import com.fenbedor.employee.domain.Fix
import com.fenbedor.employee.location.LocationFixer
import com.fenbedor.employee.ui.components.GsPullRefreshScreen
import com.fenbedor.employee.ui.components.ProfileAvatar
import com.fenbedor.employee.ui.screens.AuthField
import com.fenbedor.employee.ui.theme.cairoFamily
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.launch

@Composable
internal fun DsHomeScreen(
    state: AppState,
    unreadCount: Int,
    onOpenNotifications: () -> Unit,
    onOpenMenu: () -> Unit,
    onOpenAttendance: () -> Unit,
    onSubmitCityWeek: suspend (String) -> String?,
    onCheckIn: suspend (Fix) -> CheckInResult,
    onSubmitWeeklyLeave: suspend (Int, Int) -> String?,
    onRetrySync: () -> Unit,
    onDismissError: () -> Unit,
    onAcceptChain: suspend (ChainRow) -> String?,
    onRefresh: suspend () -> Unit,
    avatarBitmap: Bitmap?,
    onChangePhoto: () -> Unit,
    onCompanySchedule: suspend (String, Int, Map<String, String>) -> String?,
    onReportIssue: suspend (String) -> String?,
) {
    val profile = state.profile
    val me = profile?.id
    GsPullRefreshScreen(onRefresh = onRefresh, lastError = { state.lastError }) {
        Column(Modifier.fillMaxSize().background(D.page)) {
            DsTopBar("الرئيسية", onBell = onOpenNotifications, onMenu = onOpenMenu, unread = unreadCount)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (state.lastError != null || state.pendingSync > 0) {
                    SyncBanner(state.lastError, state.pendingSync, onRetrySync, onDismissError)
                }
                DsCard(contentPadding = 14.dp) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ProfileAvatar(profile?.name.orEmpty(), avatarBitmap, 60.dp, onTap = onChangePhoto)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(profile?.name.orEmpty(), color = D.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                            Text(D.dayLabel(GsClock.nowDate()), color = D.muted, fontSize = 12.sp, fontFamily = cairoFamily)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    CheckInPanel(state, onCheckIn, onReportIssue)
                }
                WeekStrip(state, onOpenAttendance)
                val orders = state.chain.filter { it.employeeId == me && it.kind == "order" && it.open && it.receivedAt == null }
                if (orders.isNotEmpty()) {
                    DsSection("طلبات متسندة ليك")
                    orders.forEach { AssignmentCard(it, onAcceptChain) }
                }
                if (state.sites.isNotEmpty()) {
                    DsSection("موقعك الأسبوع ده")
                    CityWeekCard(state, onSubmitCityWeek)
                }
                DsSection("إجازة أسبوعية")
                WeeklyLeaveForm(onSubmitWeeklyLeave)
                if (profile?.role == "owner" || profile?.role == "admin") {
                    DsSection("مواعيد الشركة")
                    CompanyScheduleCard(state, onCompanySchedule)
                }
            }
        }
    }
}

/** The red error strip; retry shows while check-ins wait to sync, dismiss while there is an error. */
@Composable
private fun SyncBanner(error: String?, pending: Int, onRetry: () -> Unit, onDismiss: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(if (error != null) D.redBg else D.amberBg).padding(12.dp)) {
        error?.let { Text(it, color = D.redInk, fontSize = 13.sp, fontFamily = cairoFamily) }
        if (pending > 0) Text("$pending بصمة مستنية المزامنة", color = D.amberInk, fontSize = 12.5.sp, fontFamily = cairoFamily)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            if (pending > 0) DsLink("إعادة المزامنة", onRetry)
            if (error != null) DsLink("إخفاء", onDismiss)
        }
    }
}

/**
 * Today's punch, or the check-in button. A fresh cached fix that is accurate enough is used at
 * once; otherwise a live fix is awaited up to the policy's wait, and a cached fix up to the
 * last-known age is the last resort (the policy then judges its age).
 */
@Composable
private fun CheckInPanel(state: AppState, onCheckIn: suspend (Fix) -> CheckInResult, onReport: suspend (String) -> String?) {
    val context = LocalContext.current
    val fixer = remember { LocationFixer(context) }
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<CheckInResult?>(null) }
    val fixState = remember { mutableStateOf<Fix?>(null) }
    val reporting = remember { mutableStateOf(false) }
    val reported = remember { mutableStateOf(false) }
    val reportError = remember { mutableStateOf<String?>(null) }
    val today = GsClock.nowDate()
    val punch = state.attendance.firstOrNull { it.employeeId == state.profile?.id && it.day == today }

    fun startCheckIn() {
        busy = true
        scope.launch {
            result = if (!fixer.isLocationEnabled()) CheckInResult.NoFix("شغّل الموقع (GPS) وحاول تاني")
            else {
                val fix = fixer.lastKnown(CheckInPolicy.MAX_FIX_AGE_MILLIS)?.takeIf { it.accuracyMeters <= CheckInPolicy.GOOD_ACCURACY_METERS }
                    ?: fixer.bestFix(CheckInPolicy.MAX_WAIT_SECONDS * 1000L, CheckInPolicy.GOOD_ACCURACY_METERS)
                    ?: fixer.lastKnown(CheckInPolicy.LAST_KNOWN_MAX_AGE_MILLIS)
                fixState.value = fix
                reported.value = false
                reportError.value = null
                if (fix == null) CheckInResult.NoFix("مش قادر أحدد موقعك. اخرج لمكان مفتوح وحاول تاني") else onCheckIn(fix)
            }
            busy = false
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) startCheckIn() else result = CheckInResult.NoFix("لازم تسمح للتطبيق يوصل لموقعك عشان تبصم")
    }

    if (punch != null) {
        Text("حضرت الساعة ${GsText.t12(punch.time)}", color = D.okInk, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
        punch.review?.let { Text(it, color = D.amberInk, fontSize = 12.sp, fontFamily = cairoFamily) }
    } else {
        DsPrimaryButton(if (busy) "بنحدد موقعك…" else "تسجيل حضور", enabled = !busy) {
            if (fixer.hasPermission()) startCheckIn()
            else permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
    result?.let { r ->
        val (text, ink) = when (r) {
            is CheckInResult.Done -> "اتسجل حضورك ${GsText.t12(r.time)}" + (if (r.shift.isNotBlank()) " · وردية ${r.shift}" else "") to D.okInk
            is CheckInResult.Refused -> r.reason to D.redInk
            is CheckInResult.NoFix -> r.message to D.amberInk
        }
        Spacer(Modifier.height(8.dp))
        Text(text, color = ink, fontSize = 12.5.sp, fontFamily = cairoFamily)
        if (r is CheckInResult.Done && r.review != null) Text("محتاجة مراجعة: ${r.review}", color = D.amberInk, fontSize = 12.sp, fontFamily = cairoFamily)
        // A refusal, a missing fix or a check-in under review can be reported to the office.
        if (r !is CheckInResult.Done || r.review != null) when {
            reported.value -> Text("وصل البلاغ للإدارة", color = D.okInk, fontSize = 12.sp, fontFamily = cairoFamily)
            else -> DsLink(if (reporting.value) "بنبعت البلاغ..." else "بلّغ عن مشكلة في البصمة") {
                if (!reporting.value) {
                    reporting.value = true
                    reportError.value = null
                    scope.launch { reportCheckIn(onReport, r, fixState, reporting, reported, reportError) }
                }
            }
        }
        reportError.value?.let { Text(it, color = D.redInk, fontSize = 12.sp, fontFamily = cairoFamily) }
    }
}

/** Saturday to Friday of this week: present, rest day, absent, or still to come. */
@Composable
private fun WeekStrip(state: AppState, onOpen: () -> Unit) {
    val today = GsClock.now().toLocalDate()
    val start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))
    val attended = state.attendance.filter { it.employeeId == state.profile?.id }.map { it.day }.toSet()
    val movedTo = state.movedToDays()
    val movedAway = state.movedAwayFromDays()
    DsCard(Modifier.clickable(onClick = onOpen), contentPadding = 12.dp) {
        Text("الأسبوع ده", color = D.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            (0L..6L).map { start.plusDays(it) }.forEach { d ->
                val key = d.toString()
                val (ink, bg) = when {
                    key in attended -> D.presentInk to D.presentBg
                    CheckInPolicy.isDayOff(state.profile?.dayOff ?: 0, d, movedTo, movedAway) -> D.leaveInk to D.leaveBg
                    d.isBefore(today) -> D.absentInk to D.absentBg
                    else -> D.muted to D.pill
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(dayName(d.dayOfWeek.value).removePrefix("ال").take(3), color = D.muted, fontSize = 10.sp, fontFamily = cairoFamily)
                    Box(Modifier.size(34.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
                        Text("${d.dayOfMonth}", color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                    }
                }
            }
        }
    }
}

@Composable
private fun AssignmentCard(row: ChainRow, onAccept: suspend (ChainRow) -> String?) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    DsCard(contentPadding = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(row.detail.ifBlank { "طلب" }, color = D.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                Text("${GsText.money(row.amount)} EGP · ${row.statusAr}", color = D.muted, fontSize = 11.sp, fontFamily = cairoFamily)
            }
            DsPrimaryButton(if (busy) "…" else "قبول", enabled = !busy, modifier = Modifier.width(96.dp)) {
                busy = true
                scope.launch { error = onAccept(row); busy = false }
            }
        }
        error?.let { Text(it, color = D.redInk, fontSize = 12.sp, fontFamily = cairoFamily) }
    }
}

/** Site chips (the profile's site preselected) and a confirm button. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun CityWeekCard(state: AppState, onSubmit: suspend (String) -> String?) {
    val scope = rememberCoroutineScope()
    var site by remember { mutableStateOf(state.profile?.siteId) }
    var sending by remember { mutableStateOf(false) }
    var reply by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    DsCard(contentPadding = 14.dp) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            state.sites.forEach { s -> PickPill(s.name, site == s.id) { site = s.id; reply = null } }
        }
        Spacer(Modifier.height(10.dp))
        DsPrimaryButton(if (sending) "جاري الإرسال…" else "تأكيد الموقع", enabled = site != null && !sending) {
            sending = true
            scope.launch {
                val err = onSubmit(site!!)
                reply = if (err == null) true to "اتسجل موقعك للأسبوع ده" else false to err
                sending = false
            }
        }
        reply?.let { (ok, msg) -> Text(msg, color = if (ok) D.okInk else D.redInk, fontSize = 12.5.sp, fontFamily = cairoFamily) }
    }
}

/** This month's grace minutes and each named shift's start, saved together. */
@Composable
private fun CompanyScheduleCard(state: AppState, onSave: suspend (String, Int, Map<String, String>) -> String?) {
    val month = GsClock.monthKey()
    val rules = state.rulesFor(month)
    val scope = rememberCoroutineScope()
    var grace by remember(rules) { mutableStateOf(rules.graceMinutes.toString()) }
    var shifts by remember(rules) { mutableStateOf(rules.shifts) }
    var saving by remember { mutableStateOf(false) }
    var reply by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    DsCard(contentPadding = 14.dp) {
        AuthField("دقائق السماح", grace, KeyboardType.Number) { grace = GsText.latinDigits(it); reply = null }
        shifts.forEach { (name, start) ->
            Spacer(Modifier.height(6.dp))
            AuthField("بداية وردية $name (hh:mm)", start) { shifts = shifts + (name to GsText.latinDigits(it)); reply = null }
        }
        Spacer(Modifier.height(10.dp))
        val graceValue = grace.toIntOrNull()
        DsPrimaryButton(if (saving) "جاري الحفظ…" else "حفظ المواعيد", enabled = graceValue != null && !saving) {
            saving = true
            scope.launch {
                val err = onSave(month, graceValue!!, shifts)
                reply = if (err == null) true to "اتحفظت مواعيد ${D.dayLabel(month)}" else false to err
                saving = false
            }
        }
        reply?.let { (ok, msg) -> Text(msg, color = if (ok) D.okInk else D.redInk, fontSize = 12.5.sp, fontFamily = cairoFamily) }
    }
}
