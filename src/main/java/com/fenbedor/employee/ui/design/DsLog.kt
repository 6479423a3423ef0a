/*
 * Builds the monthly log screen for the signed-in employee. It collects attendance days, rest
 * days, penalties, late deductions, expenses, extra shifts and approved bonuses for the selected
 * month out of AppState. Everything is keyed by the month string, and each source list becomes a
 * LogItem. The items are merged and sorted, then filtered by the active tab before the list
 * renders one card per item type, under the month calendar. Changing the month, from the
 * calendar's arrows, the floating calendar button or the picker dialog, re-runs the loading effect
 * and recomputes every list and the total card from the same state.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.core.GsText
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.domain.AttendanceRow
import com.fenbedor.employee.domain.AttendanceRules
import com.fenbedor.employee.domain.Lateness
import com.fenbedor.employee.domain.LogStatus
import com.fenbedor.employee.domain.PayrollMath
import com.fenbedor.employee.domain.Profile
import com.fenbedor.employee.ui.components.GsPullRefreshScreen
import com.fenbedor.employee.ui.components.pressable
import com.fenbedor.employee.ui.theme.cairoFamily
import java.time.YearMonth

/** شاشة سجل الشهر: تبويبات حسب النوع، المبلغ الكلي، واختيار الشهر. */
@Composable
fun DsLogScreen(
    state: AppState,
    unread: Int,
    onBell: () -> Unit,
    onMenu: () -> Unit,
    onLoadMonth: suspend (String) -> Unit, onExport: (String) -> Unit,
    initialTab: Int = 0,
    onRefresh: suspend () -> Unit = {},
) {
    // Read once per composition from GsClock; it seeds the initial month and is passed to the
    // rest-day calculation as the cut-off day.
    val today = GsClock.now().toLocalDate()
    // YearMonth.toString gives the ISO "yyyy-MM" form, which is used both as the lookup key and as
    // the prefix that day strings are matched against with startsWith.
    var month by remember { mutableStateOf(YearMonth.from(today)) }
    // The requested tab is clamped into range, so initialTab 9 opens the last tab and -1 opens the
    // first, instead of throwing an index error.
    var tab by remember {
        mutableStateOf(LogTab.entries[initialTab.coerceIn(0, LogTab.entries.lastIndex)])
    }
    // Controls whether the month picker dialog is shown.
    var menu by remember { mutableStateOf(false) }

    // Keyed on month, so it fires on first composition and again on every month change, asking the
    // caller to fetch that month's data.
    LaunchedEffect(month) { onLoadMonth(month.toString()) }

    val monthKey = month.toString()
    val rules = state.rulesFor(monthKey)
    val emp = state.profile
    // Separates "still loading" from "loaded but empty", so the list can show a shimmer in one
    // case and an empty notice in the other.
    val loaded = state.attendanceLoaded(monthKey)
    // Sorting uses the plain string comparison of "day time", so newest appears first only while
    // both parts share a fixed-width, zero-padded layout.
    val att = state.attendanceOf(monthKey).sortedByDescending { it.day + " " + it.time }
    // A missing pay base becomes 0, which disables the daily wage, late deductions and rest days
    // below.
    val pay = state.payBase ?: 0.0
    val daily = if (pay > 0) PayrollMath.dailyWage(pay) else 0.0

    // يوم الحضور/الإجازة نفسه: الخصم الحي + أجر اليوم.
    val dayItems = att.map { a ->
        val (m, rev) = minutesOf(emp, rules, a)
        // The deduction is zero when the row needs review, has no late minutes, or there is no
        // pay. Otherwise Lateness.deductions receives a one-day list and the first result's amount
        // is used; an empty result also gives 0.
        val d = if (rev || m <= 0 || pay <= 0) 0.0
        else Lateness.deductions(listOf(a.day to m), rules.lateTiers, pay)
            .firstOrNull()?.amount ?: 0.0
        // Each Day item carries its own wage, so the card and the total can compute the net as
        // wage minus deduction.
        LogItem.Day(a, m, rev, d, if (pay > 0) daily else 0.0)
    }

    // أيام الراحة المدفوعة والمعلّقة — مفيش راحة لأصحاب الراتب الثابت.
    val rests = if (pay > 0 && !state.fixedSalaryRole) PayrollMath.restDays(
        month = monthKey, today = today,
        dayOff = emp?.dayOff ?: 0,
        isActiveDay = { d -> state.isActiveDay(d) },
        attendedDays = att.map { it.day }.toSet(),
        movedToDays = state.movedToDays(),
        movedAwayFromDays = state.movedAwayFromDays(),
    ) else PayrollMath.RestDays(emptyList(), emptyList())
    // Paid and pending rests both carry the daily wage as their amount; only pending ones get the
    // fixed review reason text.
    val restItems = rests.paid.map { LogItem.Rest(it, daily, true, null) } +
        rests.pending.map {
            LogItem.Rest(
                it, daily, false,
                "الراحة تحت مراجعة الإدارة — مفيش ٥ أيام حضور متصلة",
            )
        }

    // Penalties are kept when they belong to the profile's id and their day falls in the month,
    // judged by a "yyyy-MM" prefix match on the day string.
    val penalties: List<LogItem.Penalty> =
        state.penalties.filter { it.employeeId == emp?.id && it.day.startsWith(monthKey) }
            .map { LogItem.Penalty(it.amount, it.day, it.type.ifBlank { "جزاء" }) }
    // خصومات التأخير بتظهر كمان كصفوف جزاء.
    val latePenalties: List<LogItem.Penalty> =
        dayItems.filter { it.deduction > 0 }
            .map { LogItem.Penalty(it.deduction, it.row.day, "خصم تأخير") }

    // مفاتيح (اليوم، المبلغ) للخصومات المسجلة، لمعرفة المصاريف اللي اتخصمت فعلًا.
    val deductedKeys = state.deductions
        .filter { it.employeeId == emp?.id && it.day.startsWith(monthKey) }
        .map { it.day to it.amount }.toSet()

    // An expense counts as posted only when a recorded deduction has exactly the same day and the
    // same Double amount. For example, 150.0 on a given day needs a 150.0 deduction on that same
    // day.
    val money: List<LogItem.Money> =
        state.chain.filter { it.employeeId == emp?.id && it.date.startsWith(monthKey) }
            .map { c ->
                LogItem.Money(
                    amount = c.amount, day = c.date,
                    detail = c.detail.ifBlank { "مصاريف" },
                    open = c.open, posted = (c.date to c.amount) in deductedKeys,
                    status = LogStatus.of(c.status),
                )
            }
    // Each extra shift is worth count × its own amount, or count × perShiftPrice(pay) when no
    // amount is set. For example, count 2 at a per-shift price of 100 gives 200.
    val extra: List<LogItem.Extra> =
        state.extraShifts.filter { it.employeeId == emp?.id && it.day.startsWith(monthKey) }
            .map { e -> LogItem.Extra(e.day, e.count, e.count * (e.amount ?: state.perShiftPrice(pay))) }
    // Bonuses match on the first seven characters of their month field and must be approved; that
    // month string is also stored as the item's day.
    val bonus: List<LogItem.Bonus> =
        state.bonuses.filter { it.employeeId == emp?.id && it.month.take(7) == monthKey && it.approved }
            .map { LogItem.Bonus(it.amount, it.month.take(7), it.reason.ifBlank { "مكافأة" }) }

    // Late deductions appear twice: inside their Day item and again as separate Penalty rows, so
    // the penalty tab lists them too.
    val all = (dayItems + restItems + penalties + latePenalties + money + extra + bonus)
        .sortedByDescending { it.sortKey }

    // Only the tab changes which of the already-built items are shown; the data lists are not
    // refetched.
    val rows = when (tab) {
        LogTab.ALL -> all
        LogTab.PRESENT -> all.filter { it.kind == LogKind.DAY || it.kind == LogKind.LEAVE }
        LogTab.EXTRA -> all.filter { it.kind == LogKind.EXTRA }
        LogTab.BONUS -> all.filter { it.kind == LogKind.BONUS }
        LogTab.PENALTY -> all.filter { it.kind == LogKind.PENALTY }
        LogTab.EXPENSE -> all.filter { it.kind == LogKind.EXPENSE }
    }

    // The contract deduction total is only looked up when a profile exists.
    val contract = if (emp != null) state.deductionsTotal(monthKey) else 0.0
    // "الكل" = أيام الحضور بصافي التأخير + الراحة المدفوعة + الإضافي − الجزاءات − الخصومات.
    // أي تبويب تاني يجمع الكروت الظاهرة ماعدا المصاريف المفتوحة أو اللي متخصمتش والراحة المعلّقة.
    val derivedTotal = dayItems.sumOf { daily - it.deduction } + restItems.filter { it.paid }.sumOf { it.amount } +
        extra.sumOf { it.amount } -
        penalties.sumOf { it.amount } - contract
    // The ALL total uses derivedTotal, where late deductions are already netted inside the day sum
    // and bonuses and expenses are not counted. Example: daily 300 on two days, one with a 50
    // deduction, gives 550; one rest day adds 300 for 850; an extra shift of 200 makes 1050; a
    // penalty of 100 leaves 950; a contract deduction of 150 leaves 800. Pending rests show no net
    // pay, so only paid rests are counted.
    val total = if (tab == LogTab.ALL) derivedTotal else
        rows.filterNot { it is LogItem.Money && (it.open || !it.posted) || it is LogItem.Rest && !it.paid }.sumOf { it.amount }

    // Remembered per month and callback, so a pull always reloads the month currently shown before
    // running the general refresh, in that order.
    val onPullRefresh: suspend () -> Unit = remember(monthKey, onLoadMonth, onRefresh) {
        { onLoadMonth(monthKey); onRefresh() }
    }
    // The lambda reads lastError when it is called, not when it is created.
    val lastError = remember(state) { { state.lastError } }
    GsPullRefreshScreen(onRefresh = onPullRefresh, lastError = lastError) {
    Column(Modifier.fillMaxSize().background(D.page)) {
        DsTopBar(onBell = onBell, onMenu = onMenu, unread = unread)

        // تبويبات أفقية — خط تحت التبويب النشط.
        Row(
            Modifier.fillMaxWidth().background(D.appBar)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tabs render in enum declaration order; tapping one only swaps tab, which recomputes
            // rows and total.
            LogTab.entries.forEach { t ->
                val selected = tab == t
                Column(
                    Modifier.clickable { tab = t },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        t.label,
                        color = if (selected) D.purpleDeep else D.muted,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        fontFamily = cairoFamily,
                    )
                    Spacer(Modifier.height(5.dp))
                    // The underline keeps its slot on every tab but has zero width when not
                    // selected, so the row height does not jump.
                    Box(
                        Modifier.height(2.5.dp)
                            .width(if (selected) 34.dp else 0.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (selected) D.purpleDeep else Color.Transparent),
                    )
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(D.line))

        Box(Modifier.fillMaxSize()) {
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The header item holds the total card, and its download icon passes the month
                // string to onExport.
                item {
                    Spacer(Modifier.height(10.dp))
                    DsGreenCard(
                        "المبلغ الكلي", GsText.money(total) + " EGP",
                        action = {
                            Icon(
                                Icons.Outlined.FileDownload, "تصدير كشف الشهر",
                                Modifier.size(26.dp).clickable { onExport(monthKey) },
                                tint = Color.White,
                            )
                        },
                    )
                    Spacer(Modifier.height(6.dp))
                    // Present from the month's rows, off from its rest days, absent the earlier
                    // days that are neither; the arrows move month, which the effect above loads.
                    val present = att.map { it.day.takeLast(2).toInt() }.toSet()
                    val off = (rests.paid + rests.pending).map { it.takeLast(2).toInt() }.toSet()
                    DsMonthCalendar(
                        month, today, present,
                        (1..month.lengthOfMonth()).filter { month.atDay(it) < today && it !in present && it !in off }.toSet(), off,
                        canGoForward = month < YearMonth.from(today),
                        onPrev = { month = month.minusMonths(1) }, onNext = { month = month.plusMonths(1) },
                    )
                    Spacer(Modifier.height(6.dp))
                    // The count reflects the rows of the active tab, not every item of the month.
                    DsSection("السجل (${rows.size})")
                }
                // The shimmer is added while loading, but any rows already present are still
                // rendered below it.
                if (!loaded) item { DsShimmerList(rows = 3, rowHeight = 76) }
                // The empty notice appears only after loading finishes, so a month still loading
                // never shows "nothing here".
                if (loaded && rows.isEmpty()) item { DsNotice(emptyText(tab)) }
                // Each row is routed to the card composable that matches its LogItem subtype.
                items(rows.size) { i ->
                    val r = rows[i]
                    when (r) {
                        is LogItem.Day -> DayCard(r, daily, state)
                        is LogItem.Rest -> RestCard(r)
                        is LogItem.Penalty -> PenaltyCard(r)
                        is LogItem.Money -> MoneyCard(r)
                        is LogItem.Extra -> ExtraCard(r)
                        is LogItem.Bonus -> BonusCard(r)
                    }
                }
                // Trailing space lets the last card scroll clear of the 52dp calendar button
                // sitting 20dp above the bottom.
                item { Spacer(Modifier.height(88.dp)) }
            }

            // زر التقويم العائم + قائمة اختيار الشهر
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp, bottom = 20.dp)
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(D.purple)
                    .clickable { menu = true },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.CalendarMonth, contentDescription = "اختار الشهر",
                    modifier = Modifier.size(24.dp), tint = Color.White,
                )
            }
            // The picker offers the selected month and the five before it, counted from the
            // current selection and not from today. Picking the oldest entry and reopening
            // therefore moves the window five more months back.
            if (menu) {
                val months = (0..5).map { month.minusMonths(it.toLong()) }
                AlertDialog(
                    onDismissRequest = { menu = false },
                    confirmButton = {},
                    dismissButton = {
                        TextButton(onClick = { menu = false }, modifier = Modifier.pressable()) { Text("إغلاق") }
                    },
                    title = { Text("اختار الشهر") },
                    text = {
                        Column {
                            // Choosing a month closes the dialog and changes month, which triggers
                            // the loading effect.
                            months.forEach { m ->
                                val sel = m == month
                                Text(
                                    GsClock.monthTitle(m.toString()),
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                        .clickable { month = m; menu = false }
                                        .padding(horizontal = 8.dp, vertical = 10.dp),
                                    color = if (sel) D.purpleDeep else D.ink,
                                    fontSize = 14.sp,
                                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                    fontFamily = cairoFamily,
                                )
                            }
                        }
                    },
                    containerColor = D.card,
                )
            }
        }
    }
    }
}

/**
 * Gives the notice shown when the active tab has no rows for the month.
 */
private fun emptyText(tab: LogTab) = when (tab) {
    LogTab.ALL -> "مفيش حاجة في الشهر ده"
    LogTab.PRESENT -> "مفيش أيام حضور في الشهر ده"
    LogTab.EXTRA -> "مفيش تطبيقات في الشهر ده"
    LogTab.BONUS -> "مفيش مكافآت في الشهر ده"
    LogTab.PENALTY -> "مفيش جزاءات في الشهر ده"
    LogTab.EXPENSE -> "مفيش مصاريف في الشهر ده"
}

/** (دقايق التأخير، محتاج مراجعة) — 0,false لو مفيش موظف أو مفيش نتيجة للصف. */
private fun minutesOf(profile: Profile?, rules: AttendanceRules, a: AttendanceRow): Pair<Int, Boolean> {
    // Without a profile there is no employee id or shift to check lateness against.
    val e = profile ?: return 0 to false
    // The lateness rule is resolved from the row itself together with the employee id, the
    // employee's shift and the row's site; a null result means the row has no lateness outcome.
    val rl = rules.latenessForRow(a, e.id, e.shift, a.siteId)
        ?: return 0 to false
    // Late minutes are returned even when review is needed; the caller then drops the deduction
    // but still shows the minutes.
    return rl.late to rl.needsReview
}

/**
 * Shared header for every card: a calendar icon with the formatted day on one side, the status
 * chips on the other, and a hairline underneath.
 */
@Composable
private fun CardHeader(day: String, chips: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Outlined.CalendarMonth, null,
            Modifier.size(15.dp), tint = D.muted,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            D.dayLabel(day), color = D.ink, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, fontFamily = cairoFamily,
        )
        // The weighted spacer pushes the chips to the far end of the row.
        Spacer(Modifier.weight(1f))
        chips()
    }
    Spacer(Modifier.height(10.dp))
    DsHairline()
}

/**
 * Maps the chip kind to a text and background colour pair; any kind not listed uses the neutral
 * pill colours.
 */
@Composable
internal fun LogChip(icon: ImageVector, text: String, kind: ChipKind) {
    val (ink, bg) = when (kind) {
        ChipKind.OK -> D.okInk to D.okBg
        ChipKind.RED -> D.redInk to D.redBg
        ChipKind.AMBER -> D.amberInk to D.amberBg
        else -> D.pillInk to D.pill
    }
    Row(
        Modifier.clip(RoundedCornerShape(10.dp)).background(bg)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(13.dp), tint = ink)
        Spacer(Modifier.width(4.dp))
        Text(text, color = ink, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
    }
}

/**
 * Shows a single attendance day: its time, the day's wage, any late deduction, a note with the
 * late minutes and the resulting net.
 */
@Composable
private fun DayCard(item: LogItem.Day, daily: Double, state: AppState) {
    val a = item.row

    DsCard(contentPadding = 14.dp) {
        CardHeader(a.day) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                LogChip(Icons.Filled.Check, "حضور", ChipKind.OK)
                // The review chip wins over the lateness chip, so a row needing review shows no
                // late chip even when it has minutes.
                when {
                    item.review -> LogChip(Icons.Outlined.Info, "محتاج مراجعة", ChipKind.AMBER)
                    item.minutes > 0 -> LogChip(Icons.Outlined.AccessTime, "متأخر ${item.minutes} د", ChipKind.AMBER)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        DsRow(Icons.Filled.NorthEast, "حضور", GsText.t12(a.time), D.okInk, D.okInk, D.okBg)
        // The wage row is hidden when there is no pay base, since the wage is then 0.
        if (daily > 0) {
            DsRow(Icons.Outlined.Payments, "أجر اليوم", GsText.money(daily) + " EGP", valueColor = D.purpleDeep)
        }
        if (item.deduction > 0) {
            DsRow(
                Icons.Outlined.RemoveCircleOutline, "خصم تأخير", GsText.signedMoney(-item.deduction),
                D.redInk, D.redInk, D.tileRed,
            )
        }
        if (item.minutes > 0) {
            DsRow(
                Icons.Outlined.Info, "ملاحظات", "تأخير ${item.minutes} دقيقة",
                D.amberInk, D.amberInk, D.amberBg,
            )
        }
        Spacer(Modifier.height(4.dp))
        DsHairline()
        Spacer(Modifier.height(4.dp))
        // For example, a daily wage of 300 with a 50 deduction shows 250; without a wage the net
        // is a dash.
        val net = if (daily > 0) GsText.money(daily - item.deduction) + " EGP" else "—"
        // The label colour turns red only when a deduction was applied; the row background depends
        // on D.dark.
        DsRow(
            Icons.Outlined.RemoveCircleOutline, "الصافي", net,
            if (item.deduction > 0) D.redInk else D.okInk,
            D.ink, Color(if (D.dark) 0xFF2A2440 else 0xFFE9E7EF),
        )
    }
}

/**
 * Paid rests show the wage and the same amount as net. Pending rests still show the wage, but
 * their net is a dash, and their reason falls back to an empty string.
 */
@Composable
private fun RestCard(item: LogItem.Rest) {
    DsCard(contentPadding = 14.dp) {
        if (item.paid) CardHeader(item.day) { LogChip(Icons.Filled.Check, "راحة مدفوعة", ChipKind.OK) }
        else CardHeader(item.day) { LogChip(Icons.Outlined.AccessTime, "معلّق", ChipKind.AMBER) }
        Spacer(Modifier.height(2.dp))
        if (item.paid) {
            DsRow(Icons.Outlined.Payments, "أجر اليوم", GsText.money(item.amount) + " EGP", valueColor = D.purpleDeep)
        } else {
            DsRow(Icons.Outlined.Payments, "أجر اليوم", GsText.money(item.amount) + " EGP", valueColor = D.purpleDeep)
            DsRow(
                Icons.Outlined.Info, "السبب", item.reason ?: "",
                D.amberInk, D.amberInk, D.amberBg,
            )
        }
        Spacer(Modifier.height(4.dp))
        DsHairline()
        Spacer(Modifier.height(4.dp))
        DsRow(
            Icons.Outlined.Payments, "الصافي", if (item.paid) GsText.money(item.amount) + " EGP" else "—",
            if (item.paid) D.okInk else D.amberInk, D.ink,
            Color(if (D.dark) 0xFF2A2440 else 0xFFE9E7EF),
        )
    }
}

/**
 * Penalty amounts are held as positive numbers and negated only for display.
 */
@Composable
private fun PenaltyCard(item: LogItem.Penalty) {
    DsCard(contentPadding = 14.dp) {
        CardHeader(item.day) { LogChip(Icons.Outlined.AccessTime, "جزاء", ChipKind.RED) }
        Spacer(Modifier.height(2.dp))
        DsRow(
            Icons.Outlined.Payments, "المبلغ", GsText.signedMoney(-item.amount),
            D.redInk, D.redInk, D.redBg,
        )
        DsRow(Icons.Outlined.Info, "السبب", item.reason, valueColor = D.purpleDeep)
    }
}

/**
 * Expense card; a status row is added only when LogStatus.of produced a status, and its icon and
 * value take the status colour.
 */
@Composable
private fun MoneyCard(item: LogItem.Money) {
    DsCard(contentPadding = 14.dp) {
        CardHeader(item.day) { LogChip(Icons.Outlined.AccessTime, "خصم", ChipKind.RED) }
        Spacer(Modifier.height(2.dp))
        DsRow(
            Icons.Outlined.Payments, "المبلغ", GsText.signedMoney(-item.amount),
            D.redInk, D.redInk, D.redBg,
        )
        DsRow(Icons.Outlined.Info, "التوضيح", item.detail, valueColor = D.purpleDeep)
        item.status?.let { st ->
            DsRow(
                Icons.Outlined.Info, "الحالة", st.label,
                when (st) {
                    LogStatus.COMPLETE -> D.okInk
                    LogStatus.PENDING -> D.amberInk
                    LogStatus.CANCELLED -> D.muted
                    LogStatus.REJECTED -> D.redInk
                },
                when (st) {
                    LogStatus.COMPLETE -> D.okInk
                    LogStatus.PENDING -> D.amberInk
                    LogStatus.CANCELLED -> D.muted
                    LogStatus.REJECTED -> D.redInk
                },
                D.card,
            )
        }
    }
}

/**
 * For bonuses, the day is the month string, so D.dayLabel receives "yyyy-MM" here.
 */
@Composable
private fun BonusCard(item: LogItem.Bonus) {
    DsCard(contentPadding = 14.dp) {
        CardHeader(item.day) { LogChip(Icons.Outlined.AccessTime, "مكافأة", ChipKind.OK) }
        Spacer(Modifier.height(2.dp))
        DsRow(
            Icons.Outlined.Payments, "المبلغ", GsText.signedMoney(item.amount, true),
            D.okInk, D.okInk, D.okBg,
        )
        DsRow(Icons.Outlined.Info, "السبب", item.reason, valueColor = D.purpleDeep)
    }
}

/**
 * Any count of 1 or less uses the singular label; larger counts show the number.
 */
@Composable
private fun ExtraCard(item: LogItem.Extra) {
    DsCard(contentPadding = 14.dp) {
        CardHeader(item.day) { LogChip(Icons.Outlined.AccessTime, "تطبيق", ChipKind.OK) }
        Spacer(Modifier.height(2.dp))
        DsRow(
            Icons.Outlined.PlayArrow,
            "العدد", if (item.count > 1) "${item.count} تطبيقات" else "تطبيق",
            valueColor = D.purpleDeep,
        )
        DsRow(
            Icons.Outlined.Payments, "السعر", GsText.signedMoney(item.amount, true),
            D.okInk, D.okInk, D.okBg,
        )
    }
}
