/*
 * The design palette D of the Ds screens: a lavender page with white cards and purple accents,
 * or a deep violet night version. Every colour reads LocalGsDark, so screens just write D.ink and
 * follow the theme. Status pairs (xxxInk on xxxBg) keep text readable on their own tint in both
 * themes. dayLabel formats the app's day and month strings in Arabic.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.ui.theme.LocalGsDark
import com.fenbedor.employee.ui.theme.pick
import java.time.LocalDate

object D {
    val dark: Boolean @Composable @ReadOnlyComposable get() = LocalGsDark.current

    val page: Color @Composable @ReadOnlyComposable get() = pick(0xFFF5F3FA, 0xFF120F1A)
    val card: Color @Composable @ReadOnlyComposable get() = pick(0xFFFFFFFF, 0xFF1D1928)
    val appBar: Color @Composable @ReadOnlyComposable get() = pick(0xFFFFFFFF, 0xFF18141F)
    val ink: Color @Composable @ReadOnlyComposable get() = pick(0xFF1C1830, 0xFFF1EEF8)
    val muted: Color @Composable @ReadOnlyComposable get() = pick(0xFF6E6884, 0xFFA59FBA)
    val line: Color @Composable @ReadOnlyComposable get() = pick(0xFFECE9F3, 0xFF2E2940)
    val purple: Color @Composable @ReadOnlyComposable get() = pick(0xFF7C5CFF, 0xFF9B84FF)
    val purpleDeep: Color @Composable @ReadOnlyComposable get() = pick(0xFF5B3FD9, 0xFFB7A6FF)
    val pill: Color @Composable @ReadOnlyComposable get() = pick(0xFFF1EEFB, 0xFF2A2440)
    val pillInk: Color @Composable @ReadOnlyComposable get() = pick(0xFF4E36C2, 0xFFCBBFFF)
    val green: Color @Composable @ReadOnlyComposable get() = pick(0xFF2DB35C, 0xFF37C46A)
    val unreadBg: Color @Composable @ReadOnlyComposable get() = pick(0xFFEEE9FF, 0xFF272039)

    val okInk: Color @Composable @ReadOnlyComposable get() = pick(0xFF1B7F40, 0xFF6BDB94)
    val okBg: Color @Composable @ReadOnlyComposable get() = pick(0xFFE3F4E9, 0xFF143321)
    val redInk: Color @Composable @ReadOnlyComposable get() = pick(0xFFC62828, 0xFFFF8A80)
    val redBg: Color @Composable @ReadOnlyComposable get() = pick(0xFFFDE8E8, 0xFF3A1919)
    val amberInk: Color @Composable @ReadOnlyComposable get() = pick(0xFFA15C00, 0xFFFFC266)
    val amberBg: Color @Composable @ReadOnlyComposable get() = pick(0xFFFFF1DC, 0xFF3A2B12)

    // Icon tiles: the circles or squares behind a glyph.
    val tile: Color @Composable @ReadOnlyComposable get() = pick(0xFFEFEBFF, 0xFF2C2545)
    val tileGreen: Color @Composable @ReadOnlyComposable get() = pick(0xFFE0F3E7, 0xFF173A25)
    val tileRed: Color @Composable @ReadOnlyComposable get() = pick(0xFFFCE4E4, 0xFF3F1C1C)
    val tileAmber: Color @Composable @ReadOnlyComposable get() = pick(0xFFFFEFD6, 0xFF3F2F14)
    val tileBlue: Color @Composable @ReadOnlyComposable get() = pick(0xFFE4ECFF, 0xFF1A2747)

    // Calendar day cells.
    val presentInk: Color @Composable @ReadOnlyComposable get() = pick(0xFF1B7F40, 0xFF6BDB94)
    val presentBg: Color @Composable @ReadOnlyComposable get() = pick(0xFFDDF3E5, 0xFF163A24)
    val absentInk: Color @Composable @ReadOnlyComposable get() = pick(0xFFC62828, 0xFFFF8A80)
    val absentBg: Color @Composable @ReadOnlyComposable get() = pick(0xFFFBE2E2, 0xFF401C1C)
    val leaveInk: Color @Composable @ReadOnlyComposable get() = pick(0xFF5E5A70, 0xFFB9B5C8)
    val leaveBg: Color @Composable @ReadOnlyComposable get() = pick(0xFFEDECF2, 0xFF2A2833)

    private val days = listOf("الإثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت", "الأحد")

    /**
     * "2025-03-05" (or a longer stamp starting so) gives "الأربعاء 5 مارس"; a bare month
     * "2025-03" gives "مارس 2025". Anything else is returned as it is.
     */
    fun dayLabel(day: String): String = runCatching {
        if (day.length == 7) GsClock.monthTitle(day)
        else LocalDate.parse(day.take(10)).let {
            "${days[it.dayOfWeek.value - 1]} ${it.dayOfMonth} ${GsClock.monthTitle(day.take(7)).substringBefore(' ')}"
        }
    }.getOrDefault(day)
}
