/*
 * Builds the employee's expenses screen for the current month. It takes the shared chain rows and
 * keeps those whose employee id matches the profile and whose date starts with the month key. It
 * sums the completed ones for the green total card and narrows the same rows by a remembered
 * filter chosen from four pill buttons. Every derived list is recomputed whenever the function
 * recomposes. Pulling down runs onRefresh through the refresh wrapper.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.core.GsText
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.domain.ChainRow
import com.fenbedor.employee.domain.LogStatus
import com.fenbedor.employee.ui.components.GsPullRefreshScreen
import com.fenbedor.employee.ui.components.pressable
import com.fenbedor.employee.ui.theme.cairoFamily

/**
 * شاشة مصاريف الموظف: كارت أخضر بإجمالي المصاريف المعتمدة في الشهر، وشريط فلاتر
 * (الكل/معلق/مكتمل/مرفوض) وقائمة الطلبات. البيانات من [AppState].
 */
@Composable
fun DsExpensesListScreen(
    state: AppState,
    unread: Int,
    onBell: () -> Unit,
    onMenu: () -> Unit,
    onNewRequest: () -> Unit,
    onRefresh: suspend () -> Unit = {},
) {
    // The selected filter survives recomposition but starts again at "الكل" when the screen leaves
    // composition. That value matches no specific branch below, so it shows every row of the
    // month.
    var filter by remember { mutableStateOf("الكل") }

    val monthKey = GsClock.monthKey()
    // Month scoping is a plain string prefix test on the row date. If the profile is null,
    // employeeId is compared against null.
    val mine = state.chain.filter { it.employeeId == state.profile?.id && it.date.startsWith(monthKey) }
    val approved = mine.filter { it.ended == LogStatus.COMPLETE }
    // Only COMPLETE rows count toward the total. For example, amounts 100 (COMPLETE), 50 (PENDING)
    // and 30 (REJECTED) give 100.
    val approvedTotal = approved.sumOf { it.amount }

    // "معلق" keeps explicit PENDING rows plus rows with no end status still at stage 0 or 1. A
    // null-status row at stage 2 or higher, and any CANCELLED row, matches none of the three
    // specific filters and shows only under "الكل". The result is ordered newest first, falling
    // back to the date when createdAt is missing.
    val filtered = when (filter) {
        "معلق" -> mine.filter { it.ended == LogStatus.PENDING || (it.ended == null && it.stage <= 1) }
        "مكتمل" -> mine.filter { it.ended == LogStatus.COMPLETE }
        "مرفوض" -> mine.filter { it.ended == LogStatus.REJECTED }
        else -> mine
    }.sortedByDescending { it.createdAt ?: it.date }

    // سحب-للتحديث: السحب لأسفل يستدعي onRefresh.
    GsPullRefreshScreen(onRefresh = onRefresh, lastError = { state.lastError }) {
        Column(Modifier.fillMaxSize().background(D.page)) {
            DsTopBar(title = "المصاريف", onBell = onBell, onMenu = onMenu, unread = unread)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)
            ) {
                Spacer(Modifier.height(10.dp))
                // The U+200E left-to-right marks around the amount keep the number and currency in
                // left-to-right order inside the right-to-left layout.
                DsGreenCard(label = "مصاريف معتمدة", value = "\u200E${GsText.money(approvedTotal)} EGP\u200E") {}
                Spacer(Modifier.height(10.dp))

                // شريط الفلاتر: الكل / معلق / مكتمل / مرفوض.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each pill compares its own label with the state, so exactly one is
                    // highlighted. Tapping a pill writes its label back, which recomposes the
                    // list.
                    listOf("الكل", "معلق", "مكتمل", "مرفوض").forEach { l ->
                        val on = filter == l
                        Box(
                            Modifier.height(34.dp).clip(RoundedCornerShape(10.dp))
                                .background(if (on) Color(0xFF2DB35C) else D.pill)
                                .pressable()
                                .clickable { filter = l }
                                .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(l, color = if (on) Color.White else D.pillInk, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))

                DsSection("الطلبات")
                DsCard(contentPadding = 14.dp) {
                    // Only the message is drawn when the filter leaves nothing. The loop below
                    // then draws no rows.
                    if (filtered.isEmpty()) {
                        Text("مفيش طلبات الشهر ده.", color = D.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = cairoFamily)
                    }
                    filtered.forEachIndexed { i, c ->
                        if (i > 0) DsHairline()
                        Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The chip mirrors the filter rules. A null status at stage 0 or 1
                            // reads as pending, while a higher stage gets an empty label with the
                            // soft style.
                            val (label, kind) = when (c.ended) {
                                LogStatus.COMPLETE -> "مكتمل" to ChipKind.OK
                                LogStatus.REJECTED -> "مرفوض" to ChipKind.RED
                                LogStatus.CANCELLED -> "ملغي" to ChipKind.SOFT
                                LogStatus.PENDING -> "مستني موافقة" to ChipKind.AMBER
                                null -> if (c.stage <= 1) "معلق" to ChipKind.AMBER
                                        else "" to ChipKind.SOFT
                            }
                            DsChip(label, kind, Modifier, 11)
                            Spacer(Modifier.width(10.dp))
                            Text(GsText.money(c.amount), color = D.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                            Text(" EGP", color = D.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                            Spacer(Modifier.weight(1f))
                            Column(horizontalAlignment = Alignment.End) {
                                // A blank detail falls back to a fixed weekly-expenses title, so
                                // the title line is never empty.
                                Text(
                                    c.detail.ifBlank { "مصاريف أسبوعية" },
                                    color = D.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily,
                                )
                                Text(D.dayLabel(c.date), color = D.muted, fontSize = 11.sp, fontFamily = cairoFamily)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
            }
        }
    }
}
