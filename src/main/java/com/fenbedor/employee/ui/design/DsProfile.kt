/*
 * The account screen: the employee's photo (tap to change it), name, number and phone, the work
 * details from the profile (site, shift, weekly rest, base pay), this month's attendance days and
 * penalties, and one row per destination (today's attendance, log, expenses, leaves, penalties,
 * payslip). Every row only calls its navigation callback; pulling down refreshes.
 */
package com.fenbedor.employee.ui.design

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.BeachAccess
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.core.GsText
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.ui.components.GsPullRefreshScreen
import com.fenbedor.employee.ui.components.ProfileAvatar
import com.fenbedor.employee.ui.components.pressable
import com.fenbedor.employee.ui.theme.cairoFamily

@Composable
fun DsProfileScreen(
    state: AppState,
    unreadCount: Int,
    onOpenNotifications: () -> Unit,
    onOpenMenu: () -> Unit,
    onOpenLog: () -> Unit,
    onOpenExpenses: () -> Unit,
    onOpenLeaves: () -> Unit,
    onOpenPenalties: () -> Unit,
    onOpenPayslip: () -> Unit,
    onOpenHome: () -> Unit,
    avatarBitmap: Bitmap?,
    onChangePhoto: () -> Unit,
    onRefresh: suspend () -> Unit,
) {
    // The profile can be null before it has loaded, so every use below falls back: empty strings
    // for name, number and phone, "—" for site and pay, "حسب الموقع" for shift, and day 0 (shown
    // as "مفيش") for the rest day.
    val p = state.profile
    // Penalty days are matched by prefix against this key, so the key has to be the leading part
    // of every day string of the current month.
    val month = GsClock.monthKey()
    // Counts distinct days, not rows: rows dated A, A and B give 2, so several punches on one day
    // count once.
    val days = state.attendanceOf(month).map { it.day }.distinct().size
    // Keeps only this employee's penalties dated in this month and adds their amounts; no match
    // sums to zero. With no profile, p?.id is null and only rows whose employeeId equals null
    // would match.
    val penalties = state.penalties.filter { it.employeeId == p?.id && it.day.startsWith(month) }.sumOf { it.amount }
    // lastError is passed as a lambda, so the refresh wrapper reads state.lastError whenever it
    // calls it instead of a value fixed at this composition.
    GsPullRefreshScreen(onRefresh = onRefresh, lastError = { state.lastError }) {
        Column(Modifier.fillMaxSize().background(D.page)) {
            DsTopBar("حسابي", onBell = onOpenNotifications, onMenu = onOpenMenu, unread = unreadCount)
            // Only this inner column scrolls; the top bar above it stays in place.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(14.dp))
                // The 92dp avatar takes the name and the optional bitmap; a tap only calls
                // onChangePhoto, and picking and saving the photo happen outside this screen.
                ProfileAvatar(p?.name.orEmpty(), avatarBitmap, 92.dp, onTap = onChangePhoto)
                Spacer(Modifier.height(8.dp))
                Text(p?.name.orEmpty(), color = D.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                // With no profile both parts are empty and the line shows only the " · "
                // separator.
                Text("${p?.employeeNo.orEmpty()} · ${p?.phone.orEmpty()}", color = D.muted, fontSize = 12.5.sp, fontFamily = cairoFamily)
                Spacer(Modifier.height(12.dp))
                DsCard(contentPadding = 14.dp) {
                    // The site name is looked up by id in state.sites; an unknown or missing
                    // siteId gives "—".
                    DsRow(Icons.Outlined.Place, "الموقع", state.sites.firstOrNull { it.id == p?.siteId }?.name ?: "—", isLast = false)
                    // A blank shift becomes null through ifBlank, so it shows the same fallback
                    // text as a missing one.
                    DsRow(Icons.Outlined.Schedule, "الوردية", p?.shift?.ifBlank { null } ?: "حسب الموقع", isLast = false)
                    // dayName comes from DsWeeklyLeave.kt and maps ISO weekdays 1 to 7; 0 and
                    // anything else out of range show "مفيش".
                    DsRow(Icons.Outlined.BeachAccess, "الإجازة الأسبوعية", dayName(p?.dayOff ?: 0), isLast = false)
                    DsRow(Icons.Outlined.Payments, "الراتب الأساسي", p?.payBase?.let { GsText.money(it) + " EGP" } ?: "—")
                }
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Both cards take weight 1f, so they split the row evenly whatever their text
                    // length.
                    StatCard("أيام الحضور", "$days", Modifier.weight(1f))
                    StatCard("الجزاءات", GsText.money(penalties) + " EGP", Modifier.weight(1f))
                }
                DsSection("الخدمات", Modifier.fillMaxWidth())
                // Each row only calls its callback; what opens, and in which order, is decided by
                // the caller.
                DsCard(contentPadding = 6.dp) {
                    NavRow(Icons.Outlined.EventAvailable, "حضور النهارده", onOpenHome)
                    NavRow(Icons.Outlined.History, "السجل", onOpenLog)
                    NavRow(Icons.Outlined.Payments, "المصاريف", onOpenExpenses)
                    NavRow(Icons.Outlined.CalendarMonth, "الإجازات", onOpenLeaves)
                    NavRow(Icons.Outlined.Gavel, "الجزاءات", onOpenPenalties)
                    NavRow(Icons.Outlined.Description, "كشف المرتب", onOpenPayslip)
                }
                Spacer(Modifier.height(14.dp))
            }
        }
    }
}

/**
 * A muted label over a bold value inside a card; the caller's modifier carries the row weight.
 */
@Composable
private fun StatCard(label: String, value: String, modifier: Modifier) {
    DsCard(modifier, contentPadding = 12.dp) {
        Text(label, color = D.muted, fontSize = 11.5.sp, fontFamily = cairoFamily)
        Text(value, color = D.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
    }
}

@Composable
private fun NavRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    // pressable comes before clickable, so the press feedback and the click cover the whole padded
    // row.
    Row(
        Modifier.fillMaxWidth().pressable().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the label text beside it carries the meaning.
        Icon(icon, null, Modifier.size(20.dp), tint = D.purpleDeep)
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the label take the free width, which pushes the chevron to the far edge.
        Text(label, Modifier.weight(1f), color = D.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
        // The auto-mirrored arrow flips in right-to-left layouts, so it points toward the end of
        // the row in Arabic.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = D.muted)
    }
}
