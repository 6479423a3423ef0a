/*
 * The weekly-leave screen: the employee's usual rest day, a form that asks for a rest day on a
 * repeating pattern (one weekday for the next N weeks) and the decisions on earlier requests,
 * newest first. The form is shared with the home screen; it sends (ISO weekday, weeks) through
 * its callback, whose answer is an error message or null.
 */
package com.fenbedor.employee.ui.design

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
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.ui.components.pressable
import com.fenbedor.employee.ui.theme.cairoFamily
import kotlinx.coroutines.launch

/**
 * Index 0 is Monday, up to index 6 for Sunday. dayName reads it at iso - 1, so this order must
 * stay ISO order even though the picker shows Saturday first.
 */
private val dayNames = listOf("الإثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت", "الأحد")

/** Arabic name of an ISO weekday (1 = Monday … 7 = Sunday); 0 means no rest day. */
internal fun dayName(iso: Int): String = if (iso in 1..7) dayNames[iso - 1] else "مفيش"

/**
 * Shows the rest day and the requests from state as they are. This screen has no refresh of its
 * own, and a new request is sent through onSubmitLeave as (ISO weekday, weeks).
 */
@Composable
fun DsWeeklyLeaveScreen(
    state: AppState,
    unreadCount: Int,
    onOpenNotifications: () -> Unit,
    onOpenMenu: () -> Unit,
    onSubmitLeave: suspend (Int, Int) -> String?,
) {
    Column(Modifier.fillMaxSize().background(D.page)) {
        DsTopBar("الإجازات", onBell = onOpenNotifications, onMenu = onOpenMenu, unread = unreadCount)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            Spacer(Modifier.height(10.dp))
            // A missing profile or a null dayOff becomes 0, which shows as "مفيش".
            DsGreenCard(label = "إجازتك الأسبوعية", value = dayName(state.profile?.dayOff ?: 0))
            DsSection("طلب إجازة أسبوعية")
            WeeklyLeaveForm(onSubmitLeave)
            DsSection("طلباتك")
            // Sorted newest week first; sortedByDescending is stable, so requests for the same
            // week keep the order they have in state.
            val rows = state.weeklyLeaves.sortedByDescending { it.weekStart }
            if (rows.isEmpty()) DsNotice("مفيش طلبات إجازة لسه.")
            else DsCard(contentPadding = 14.dp) {
                rows.forEachIndexed { i, r ->
                    if (i > 0) DsHairline()
                    Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The leave date is the main line and the week it belongs to is the
                            // muted line under it; a note is added only when it is not null.
                            Text(D.dayLabel(r.leaveDate), color = D.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                            Text("أسبوع ${D.dayLabel(r.weekStart)}", color = D.muted, fontSize = 11.sp, fontFamily = cairoFamily)
                            r.note?.let { Text(it, color = D.muted, fontSize = 11.sp, fontFamily = cairoFamily) }
                        }
                        // Only "approved" and "rejected" get their own colours; any other status,
                        // such as one still waiting, is shown amber.
                        val kind = when (r.status) { "approved" -> ChipKind.OK; "rejected" -> ChipKind.RED; else -> ChipKind.AMBER }
                        // The chip's text comes from r.label, not from r.status, so the colour and
                        // the wording come from two different fields.
                        DsChip(r.label, kind, Modifier, 11)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
        }
    }
}

/**
 * Weekday and pattern length pickers with a send button. The pattern repeats the chosen weekday
 * for 1, 2 or 4 weeks. The answer line shows the error, or a sent note when the call returns null.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun WeeklyLeaveForm(onSubmit: suspend (Int, Int) -> String?) {
    // Work launched on this scope is cancelled if the form leaves composition, so a request still
    // in flight may never set its reply.
    val scope = rememberCoroutineScope()
    // 0 means no weekday is picked yet; the send button stays disabled until one is.
    var day by remember { mutableStateOf(0) }
    var weeks by remember { mutableStateOf(1) }
    var sending by remember { mutableStateOf(false) }
    // first is true for success and false for an error, second is the text to show; null hides the
    // answer line.
    var reply by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    DsCard(contentPadding = 14.dp) {
        Text("اليوم", color = D.muted, fontSize = 12.sp, fontFamily = cairoFamily)
        Spacer(Modifier.height(6.dp))
        // The Egyptian week starts on Saturday.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Saturday comes first in the display, but the ISO numbers are stored and sent
            // unchanged. Picking Friday stores 5, and any new pick clears the old answer.
            listOf(6, 7, 1, 2, 3, 4, 5).forEach { d -> PickPill(dayName(d), day == d) { day = d; reply = null } }
        }
        Spacer(Modifier.height(10.dp))
        Text("يتكرر لمدة", color = D.muted, fontSize = 12.sp, fontFamily = cairoFamily)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // 1 gets the singular word; 2 and 4 are shown as "2 أسابيع" and "4 أسابيع".
            listOf(1, 2, 4).forEach { w -> PickPill(if (w == 1) "أسبوع" else "$w أسابيع", weeks == w) { weeks = w; reply = null } }
        }
        Spacer(Modifier.height(12.dp))
        // sending is set before the launch, so once the screen recomposes the button is disabled
        // and a second tap cannot start a second call.
        DsPrimaryButton(if (sending) "جاري الإرسال…" else "إرسال الطلب", enabled = day != 0 && !sending) {
            sending = true
            scope.launch {
                // Friday for two weeks, for example, calls onSubmit(5, 2).
                val err = onSubmit(day, weeks)
                // A null answer is a success and shows the waiting note in green; any string is an
                // error and is shown as it is, in red.
                reply = if (err == null) true to "اتبعت طلبك، مستني الموافقة" else false to err
                // The picks are kept after a success, so the same request can be sent again with
                // one tap.
                sending = false
            }
        }
        // The destructuring reads the pair as (ok, msg).
        reply?.let { (ok, msg) ->
            Spacer(Modifier.height(8.dp))
            Text(msg, color = if (ok) D.okInk else D.redInk, fontSize = 12.5.sp, fontFamily = cairoFamily)
        }
    }
}

/** A selectable pill: filled purple when on. */
@Composable
internal fun PickPill(label: String, on: Boolean, onClick: () -> Unit) {
    // pressable before clickable gives press feedback over the whole pill; the horizontal padding
    // sits inside the click area.
    Box(
        Modifier.height(34.dp).clip(RoundedCornerShape(10.dp)).background(if (on) D.purple else D.pill)
            .pressable().clickable(onClick = onClick).padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // White text on the purple fill when the pill is on, the pill ink colour on the plain
        // background when it is off.
        Text(label, color = if (on) Color.White else D.pillInk, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
    }
}
