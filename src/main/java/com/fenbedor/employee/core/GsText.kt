/*
 * Text helpers for amounts, digits and times. Amounts use Latin digits with thousands commas and
 * show decimals only when there is a fraction. signedMoney puts a left-to-right mark in front so
 * the sign stays beside the number in Arabic text.
 */
package com.fenbedor.employee.core

import java.util.Locale
import kotlin.math.abs

object GsText {
    /** Arabic-Indic (٠-٩) and Persian (۰-۹) digits become 0-9; everything else is kept. */
    fun latinDigits(s: String): String = buildString {
        for (c in s) append(
            when (c) {
                in '٠'..'٩' -> '0' + (c - '٠')
                in '۰'..'۹' -> '0' + (c - '۰')
                else -> c
            },
        )
    }

    /** 1250.0 → "1,250"; 12.5 → "12.50". */
    fun money(v: Double): String =
        if (v % 1.0 == 0.0) "%,d".format(Locale.US, v.toLong()) else "%,.2f".format(Locale.US, v)

    /** -50.0 → "-50 EGP"; 200.0 → "+200 EGP" only when [plus] asks for the plus sign. */
    fun signedMoney(v: Double, plus: Boolean = false): String =
        "\u200E" + (if (v < 0) "-" else if (plus && v > 0) "+" else "") + money(abs(v)) + " EGP"

    /** "13:05" or "13:05:00" → "1:05 م"; text that is not hh:mm comes back unchanged. */
    fun t12(time: String): String {
        val p = time.trim().split(':')
        val h = p[0].toIntOrNull() ?: return time
        val m = p.getOrNull(1)?.take(2) ?: return time
        return "${(h + 11) % 12 + 1}:$m ${if (h < 12) "ص" else "م"}"
    }
}
