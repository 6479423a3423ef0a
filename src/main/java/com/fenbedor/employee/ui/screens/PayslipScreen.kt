/*
 * The payslip of one month, worked out from the state the way the attendance log adds it up: days
 * attended at the daily wage, plus extra shifts and approved bonuses, minus penalties and the
 * recorded deductions. Arrows move between months (never past this one), and the shown month is
 * loaded through onLoadMonth. Under the slip a short ticket form sends a question about the shown
 * month through onSubmitTicket, whose answer is an error message or null.
 */
package com.fenbedor.employee.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.core.GsText
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.domain.PayrollMath
import com.fenbedor.employee.ui.components.GsPullRefreshScreen
import com.fenbedor.employee.ui.design.D
import com.fenbedor.employee.ui.design.DsCard
import com.fenbedor.employee.ui.design.DsGreenCard
import com.fenbedor.employee.ui.design.DsPrimaryButton
import com.fenbedor.employee.ui.design.DsRow
import com.fenbedor.employee.ui.design.DsSection
import com.fenbedor.employee.ui.theme.cairoFamily
import java.time.YearMonth
import kotlinx.coroutines.launch

/**
 * PayslipScreen recomputes every figure on each recomposition from the state's lists, so once
 * onLoadMonth or onRefresh fills the state, the slip updates with no extra wiring. The shown
 * month, ticket text, sending flag and reply are local remembered state.
 */
@Composable
fun PayslipScreen(
    state: AppState,
    onSubmitTicket: suspend (String, String) -> String?,
    onBack: () -> Unit,
    onRefresh: suspend () -> Unit,
    onLoadMonth: suspend (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // GsClock.monthKey() must be a "yyyy-MM" string for YearMonth.parse to accept it. Only its
    // first value seeds month below, while the bound checks use the value from each recomposition.
    val thisMonth = YearMonth.parse(GsClock.monthKey())
    var month by remember { mutableStateOf(thisMonth) }
    var ticket by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // Outcome of the last ticket: the error, or the thank-you line.
    var reply by remember { mutableStateOf<String?>(null) }

    // YearMonth.toString gives the same "yyyy-MM" form, which is matched below as a prefix of day
    // strings and against the first seven characters of bonus months.
    val monthKey = month.toString()
    // Keyed on the month string: each change cancels a load still running for the previous month
    // and starts one for the new month. Coming back to a month loads it again.
    LaunchedEffect(monthKey) { onLoadMonth(monthKey) }
    // The filters below keep only rows whose employeeId equals this profile id.
    val me = state.profile?.id
    // A missing pay base counts as 0.0, so wages and the default per-shift price are worked out
    // from zero instead of failing.
    val pay = state.payBase ?: 0.0
    // Days are counted distinct, so several attendance records on one day count once. Records on
    // days d1, d1 and d2 give 2.
    val days = state.attendanceOf(monthKey).map { it.day }.distinct().size
    // For example, 20 days at a daily wage of 300 from PayrollMath gives 6000.
    val wages = days * PayrollMath.dailyWage(pay)
    // Each shift entry adds its count times its own amount, or times the state's per-shift price
    // for this pay when the amount is null. Count 2 with a null amount and a price of 150 adds
    // 300.
    val extra = state.extraShifts.filter { it.employeeId == me && it.day.startsWith(monthKey) }
        .sumOf { it.count * (it.amount ?: state.perShiftPrice(pay)) }
    // Only the first seven characters of a bonus month are compared, so a month value carrying
    // more after "yyyy-MM" still matches. Only approved bonuses count.
    val bonus = state.bonuses.filter { it.employeeId == me && it.month.take(7) == monthKey && it.approved }.sumOf { it.amount }
    val penalties = state.penalties.filter { it.employeeId == me && it.day.startsWith(monthKey) }.sumOf { it.amount }
    // Deductions come from the state's own monthly total and are not filtered by employee here.
    val deductions = state.deductionsTotal(monthKey)
    // For example, 6000 + 300 + 500 − 200 − 100 = 6500. Nothing floors the result, so net can go
    // negative.
    val net = wages + extra + bonus - penalties - deductions

    // lastError is passed as a lambda, so the refresh wrapper reads the current value whenever it
    // asks.
    GsPullRefreshScreen(onRefresh = onRefresh, lastError = { state.lastError }) {
        Column(Modifier.fillMaxSize().background(D.page)) {
            Row(Modifier.fillMaxWidth().background(D.appBar).height(56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع", tint = D.ink) }
                Text("كشف المرتب", color = D.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
            }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // In right-to-left order the right chevron goes back a month.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Going back has no lower bound; any earlier month can be reached.
                    IconButton({ month = month.minusMonths(1) }) { Icon(Icons.Filled.ChevronRight, "الشهر اللي فات", tint = D.ink) }
                    Text(D.dayLabel(monthKey), Modifier.weight(1f), color = D.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                    // Next is enabled only while month is before thisMonth, so month never passes
                    // the current one. The grey tint marks the disabled arrow.
                    IconButton({ month = month.plusMonths(1) }, enabled = month < thisMonth) {
                        Icon(Icons.Filled.ChevronLeft, "الشهر الجاي", tint = if (month < thisMonth) D.ink else D.line)
                    }
                }
                DsGreenCard("صافي المرتب", GsText.signedMoney(net))
                DsCard(contentPadding = 14.dp) {
                    DsRow(Icons.Outlined.Payments, "الراتب الأساسي", GsText.money(pay) + " EGP", isLast = false)
                    DsRow(Icons.Outlined.CalendarMonth, "أيام الحضور ($days)", GsText.money(wages) + " EGP", isLast = false)
                    // Extra and bonus go through signedMoney with true. Penalties and deductions
                    // are negated instead, so those rows show as minus amounts.
                    DsRow(Icons.Outlined.AddCircleOutline, "الإضافي", GsText.signedMoney(extra, true), valueColor = D.okInk, isLast = false)
                    DsRow(Icons.Outlined.Star, "المكافآت", GsText.signedMoney(bonus, true), valueColor = D.okInk, isLast = false)
                    DsRow(Icons.Outlined.Gavel, "الجزاءات", GsText.signedMoney(-penalties), valueColor = D.redInk, isLast = false)
                    DsRow(Icons.Outlined.RemoveCircleOutline, "الخصومات", GsText.signedMoney(-deductions), valueColor = D.redInk)
                }
                DsSection("عندك سؤال عن الكشف ده؟")
                DsCard(contentPadding = 14.dp) {
                    // Editing the note clears the last reply, so an old error or thank-you line
                    // does not linger over a new text.
                    AuthField("اكتب ملاحظتك", ticket) { ticket = it; reply = null }
                    reply?.let { Text(it, Modifier.padding(top = 8.dp), color = D.muted, fontSize = 12.5.sp, fontFamily = cairoFamily) }
                    // Disabled while a send is in flight or the text is blank, so one tap cannot
                    // send the same note twice.
                    DsPrimaryButton(
                        if (sending) "بنرسل..." else "إرسال",
                        enabled = !sending && ticket.isNotBlank(),
                        modifier = Modifier.padding(top = 10.dp),
                    ) {
                        // sending is set before the launch, so the button disables in the same
                        // frame as the tap.
                        sending = true
                        // This scope is cancelled when the screen leaves the composition. A send
                        // still pending then never runs the updates that follow it.
                        scope.launch {
                            // monthKey is the value captured at tap time, so if the user moves
                            // months while sending, the ticket still names the month that was
                            // shown.
                            val error = onSubmitTicket(monthKey, ticket.trim())
                            sending = false
                            // A null answer means success and shows the thank-you line; any other
                            // answer is shown as it stands.
                            reply = error ?: "وصلت ملاحظتك، هنرد عليك قريب."
                            // The text is kept after a failure so it can be sent again, and
                            // cleared only on success.
                            if (error == null) ticket = ""
                        }
                    }
                }
            }
        }
    }
}
