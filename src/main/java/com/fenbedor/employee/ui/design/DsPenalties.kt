/*
 * The penalties screen: this month's total, then the employee's penalty rows and the recorded
 * deductions of this month (both PenaltyRow), newest first, each with its type, day and who
 * recorded it. The caller passes no state, so by default it reads the activity's AppViewModel.
 * DsBackBar, the title bar with a back arrow and an optional bell, is shared by the screens opened
 * from the account and the drawer.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.core.GsText
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.domain.PenaltyRow
import com.fenbedor.employee.ui.AppViewModel
import com.fenbedor.employee.ui.components.GsPullRefreshScreen
import com.fenbedor.employee.ui.theme.cairoFamily

@Composable
fun DsPenaltiesScreen(
    unreadCount: Int,
    onOpenNotifications: () -> Unit,
    onBack: () -> Unit,
    onRefresh: suspend () -> Unit,
    state: AppState = viewModel<AppViewModel>().state.collectAsState().value,
) {
    val me = state.profile?.id
    val month = GsClock.monthKey()
    val penalties = state.penalties.filter { it.employeeId == me && it.day.startsWith(month) }.sortedByDescending { it.day }
    val deductions = state.deductions.filter { it.employeeId == me && it.day.startsWith(month) }.sortedByDescending { it.day }
    val total = (penalties + deductions).sumOf { it.amount }
    GsPullRefreshScreen(onRefresh = onRefresh, lastError = { state.lastError }) {
        Column(Modifier.fillMaxSize().background(D.page)) {
            DsBackBar("الجزاءات", onBack, onOpenNotifications, unreadCount)
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
                Spacer(Modifier.height(10.dp))
                DsGreenCard(label = "جزاءات وخصومات ${D.dayLabel(month)}", value = GsText.signedMoney(-total))
                DsSection("الجزاءات")
                PenaltyList(penalties, "مفيش جزاءات.")
                DsSection("الخصومات")
                PenaltyList(deductions, "مفيش خصومات.")
                Spacer(Modifier.height(14.dp))
            }
        }
    }
}

@Composable
private fun PenaltyList(rows: List<PenaltyRow>, empty: String) {
    if (rows.isEmpty()) return DsNotice(empty)
    DsCard(contentPadding = 14.dp) {
        rows.forEachIndexed { i, r ->
            if (i > 0) DsHairline()
            Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(r.type.ifBlank { "جزاء" }, color = D.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                    Text(D.dayLabel(r.day) + (if (r.by.isNotBlank()) " · ${r.by}" else ""), color = D.muted, fontSize = 11.sp, fontFamily = cairoFamily)
                }
                Text(GsText.signedMoney(-r.amount), color = D.redInk, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
            }
        }
    }
}

/** Back arrow, title and, when [onBell] is given, the bell with its unread badge. */
@Composable
internal fun DsBackBar(title: String, onBack: () -> Unit, onBell: (() -> Unit)? = null, unread: Int = 0) {
    Row(
        Modifier.fillMaxWidth().background(D.appBar).height(56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع", tint = D.ink) }
        Text(title, Modifier.weight(1f), color = D.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily, maxLines = 1)
        if (onBell != null) IconButton(onBell) {
            Box {
                Icon(Icons.Outlined.Notifications, "الإشعارات", tint = D.ink)
                if (unread > 0) Badge(
                    Modifier.align(Alignment.TopEnd).offset(x = 6.dp, y = (-4).dp),
                    containerColor = D.redInk, contentColor = D.card,
                ) { Text(if (unread > 9) "9+" else "$unread", fontSize = 9.sp) }
            }
        }
    }
}
