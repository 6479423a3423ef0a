/*
 * Draws a monthly attendance calendar as a rounded card with four parts: a header with the month
 * name and optional arrows, a row of weekday initials, a grid of day cells, and a color legend.
 * DsMonthCalendar works out the leading blank cells and splits the days into weeks. It then passes
 * each day number, with the three status sets, to DsDayCell, which picks that cell's colors. The
 * arrows only fire onPrev and onNext, so the caller owns the displayed month and must pass the new
 * YearMonth back in. fillHeight stretches the grid rows over the available height.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.ui.components.pressable
import com.fenbedor.employee.ui.theme.cairoFamily
import java.time.LocalDate
import java.time.YearMonth

/**
 * شبكة تقويم شهرية: خلايا مستديرة ملوّنة حسب الحضور/الغياب/الإجازة،
 * واليوم الحالي محدد بإطار.
 *
 * @param presentDays/@absentDays/@offDays أرقام الأيام ضمن [month].
 * @param canGoForward يعطّل سهم الشهر التالي.
 * @param showArrows يُظهر سهمي تنقّل الشهر.
 * @param fillHeight وضع ملء الارتفاع: تتمدّد الشبكة وتتوزع صفوفها عموديًا.
 */
@Composable
fun DsMonthCalendar(
    month: YearMonth,
    today: LocalDate,
    presentDays: Set<Int>,
    absentDays: Set<Int>,
    offDays: Set<Int>,
    canGoForward: Boolean = false,
    showArrows: Boolean = true,
    onPrev: () -> Unit = {},
    onNext: () -> Unit = {},
    modifier: Modifier = Modifier,
    fillHeight: Boolean = false,
) {
    // أسماء الأشهر
    val monthName = listOf(
        "يناير",
        "فبراير",
        "مارس",
        "أبريل",
        "مايو",
        "يونيو",
        "يوليو",
        "أغسطس",
        "سبتمبر",
        "أكتوبر",
        "نوفمبر",
        "ديسمبر",
    )[month.monthValue - 1] + " " + month.year
    // Labels begin on Sunday to match the firstDow offset below, so changing the order of one
    // means changing the other.
    val dayLabels = listOf("ح", "ن", "ث", "ر", "خ", "ج", "س")

    // java.time numbers Monday as 1 and Sunday as 7, so modulo 7 turns Sunday into 0 and leaves
    // Saturday as 6. For example, a month starting on Wednesday (3) gets three leading blanks.
    val firstDow = month.atDay(1).dayOfWeek.value % 7 // 0 = الأحد
    val totalDays = month.lengthOfMonth()
    // Zero marks a blank cell before day 1, and DsDayCell draws nothing for it. Three blanks plus
    // 31 days give 34 cells.
    val cells = buildList {
        repeat(firstDow) { add(0) }
        for (d in 1..totalDays) add(d)
    }
    // Every week has seven cells except possibly the last one. 34 cells become four full rows and
    // a final row of 6.
    val weeks = cells.chunked(7)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(D.card)
            .then(
                if (fillHeight) {
                    // In fill-height mode the bottom padding drops to 8dp, which leaves a little
                    // more room for the stretched grid.
                    Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)
                } else {
                    Modifier.padding(16.dp)
                },
            ),
    ) {
        // ── رأس: اسم الشهر + أسهم الانتقال ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                monthName,
                color = D.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = cairoFamily,
            )
            // The weighted spacer pushes the arrows to the far end of the row, away from the month
            // name.
            Spacer(Modifier.weight(1f))
            if (showArrows) {
                // The previous arrow is always enabled, while the next arrow is enabled only when
                // canGoForward is true.
                DsMonthArrow(Icons.Filled.ChevronRight, true, onPrev) // سابق
                Spacer(Modifier.width(2.dp))
                DsMonthArrow(
                    Icons.Filled.ChevronLeft,
                    canGoForward,
                    onNext,
                ) // تالٍ (يُعطَّل حسب canGoForward)
            }
        }
        Spacer(Modifier.height(10.dp))

        // ── رأس الأيام ──
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            dayLabels.forEach { label ->
                Text(
                    label,
                    modifier = Modifier.weight(1f),
                    color = D.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = cairoFamily,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.height(6.dp))

        // ── الشبكة ── (ملء الارتفاع: الصفوف تمتد وتتوزع عموديًا)
        Column(
            modifier = (if (fillHeight) Modifier.fillMaxWidth().weight(1f) else Modifier.fillMaxWidth()),
            verticalArrangement = if (fillHeight) Arrangement.SpaceBetween else Arrangement.Top,
        ) {
            // In fill-height mode each week row gets equal weight, so the rows share the leftover
            // height evenly.
            weeks.forEach { week ->
                val rowMod = (if (fillHeight) Modifier.weight(1f) else Modifier)
                    .fillMaxWidth()
                    .padding(vertical = 2.dp)
                Row(modifier = rowMod, horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top) {
                    // Each cell has weight 1 so the columns line up with the seven equally
                    // weighted weekday labels above.
                    week.forEach { day ->
                        DsDayCell(day, today.takeIf { YearMonth.from(it) == month }, presentDays, absentDays, offDays, Modifier.weight(1f))
                    }
                    // خانات فارغة لإكمال الأسبوع الأخير (احتفاظًا بعرض الأعمدة)
                    repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        // ── فاصل + مفتاح ──
        Box(Modifier.fillMaxWidth().height(1.dp).background(D.line))
        Spacer(Modifier.height(if (fillHeight) 8.dp else 10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DsLegendDot(D.presentInk, "حضور")
            Spacer(Modifier.width(16.dp))
            DsLegendDot(D.absentInk, "غياب")
            Spacer(Modifier.width(16.dp))
            // The leave dot uses a fixed gray chosen by D.dark, not one of the D status colors.
            DsLegendDot(if (D.dark) Color(0xFF6F6B80) else Color(0xFFB0ADC0), "إجازة")
        }
    }
}

@Composable
private fun DsDayCell(
    day: Int,
    today: LocalDate?,
    presentDays: Set<Int>,
    absentDays: Set<Int>,
    offDays: Set<Int>,
    modifier: Modifier,
    grow: Boolean = false,
) {
    // The three set checks are independent of each other. A day found in more than one set is
    // settled by the order of the when branches below: today first, then present, then absent,
    // then off.
    val isPresent = day in presentDays
    val isAbsent = day in absentDays
    val isOff = day in offDays
    // The day != 0 check keeps blank padding cells from ever counting as today; another month
    // passes no today.
    val isToday = day != 0 && today?.dayOfMonth == day

    // Today gets a transparent background whatever its status, and the border added below marks it
    // instead.
    val bg = when {
        day == 0 -> Color.Transparent
        isToday -> Color.Transparent // اليوم الحالي يُميَّز بإطار؛ الخلفية شفافة
        isPresent -> D.presentBg
        isAbsent -> D.absentBg
        isOff -> D.leaveBg
        else -> Color.Transparent
    }
    // Today's number is drawn in present ink even if the day is also listed as absent or off.
    val ink = when {
        day == 0 -> Color.Transparent
        isToday -> D.presentInk
        isPresent -> D.presentInk
        isAbsent -> D.absentInk
        isOff -> D.leaveInk
        else -> if (D.dark) Color(0xFF5B5869) else Color(0xFFB9B6C4) // يوم بلا تسجيل
    }
    // With grow false (the default) every cell is a fixed 26dp tall. With grow true the cell fills
    // the row height.
    val heightMod = if (grow) Modifier.fillMaxHeight() else Modifier.height(26.dp)
    // clip comes before background so the fill follows the rounded corners, and the border uses
    // the same 8dp shape so it lines up with the fill.
    Box(
        modifier = modifier
            .then(heightMod)
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .then(
                if (isToday) Modifier.border(1.5.dp, D.presentInk, RoundedCornerShape(8.dp)) else Modifier,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Blank cells still take up their weighted width but show no number.
        if (day != 0) {
            Text(
                day.toString(),
                color = ink,
                fontSize = 12.sp,
                fontWeight = if (isToday || isPresent || isAbsent) FontWeight.Bold else FontWeight.Medium,
                fontFamily = cairoFamily,
            )
        }
    }
}

/**
 * A single legend entry: an 8dp dot in the given color followed by a muted label.
 */
@Composable
private fun DsLegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(5.dp))
        Text(label, color = D.muted, fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = cairoFamily)
    }
}

/** زر سهم تنقّل مصغّر (30dp، pressable). */
@Composable
private fun DsMonthArrow(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    // pressable is applied before clickable. With enabled false, clickable ignores taps but the
    // box stays 30dp, so the header layout does not shift.
    Box(
        modifier = Modifier.size(30.dp).pressable().clickable(enabled = enabled, onClick = { onClick() }),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no content description, and the disabled state is shown only by the tint at
        // 35% alpha.
        Icon(
            icon, null, modifier = Modifier.size(20.dp),
            tint = if (enabled) D.muted else D.muted.copy(alpha = 0.35f),
        )
    }
}
