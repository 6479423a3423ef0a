/*
 * The app theme. GsTheme publishes the dark flag through LocalGsDark and wraps material3's
 * MaterialTheme with a light or dark colour scheme built from the D palette, and with a Cairo
 * typography. Gs holds the shell's colours (drawer, bottom bar, dialogs); each one reads
 * LocalGsDark, so it follows the theme wherever it is read. cairoFamily is the app font,
 * shipped as res/font/cairo_regular and cairo_bold.
 */
package com.fenbedor.employee.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.fenbedor.employee.ui.design.D
import com.fenbedor.golden_shine_app.R

/** True inside a dark GsTheme. */
val LocalGsDark = staticCompositionLocalOf { false }

/** Regular for weights up to 500, bold from 600 up (font matching picks the nearer file). */
val cairoFamily = FontFamily(
    Font(R.font.cairo_regular, FontWeight.Normal),
    Font(R.font.cairo_bold, FontWeight.Bold),
)

/** Picks the light or the dark value of a pair by the current theme. */
@Composable @ReadOnlyComposable
internal fun pick(light: Long, dark: Long) = Color(if (LocalGsDark.current) dark else light)

/** Shell colours: gold and navy on warm white, or on near-black in the dark theme. */
object Gs {
    val bg: Color @Composable @ReadOnlyComposable get() = pick(0xFFF7F5F0, 0xFF0F1115)
    val surface: Color @Composable @ReadOnlyComposable get() = pick(0xFFFFFFFF, 0xFF1A1D23)
    val ink: Color @Composable @ReadOnlyComposable get() = pick(0xFF14110C, 0xFFF2F2F2)
    val muted: Color @Composable @ReadOnlyComposable get() = pick(0xFF736E62, 0xFFA3A3A3)
    val line: Color @Composable @ReadOnlyComposable get() = pick(0xFFE9E4D8, 0xFF2A2E36)
    val danger: Color @Composable @ReadOnlyComposable get() = pick(0xFFD32F2F, 0xFFE5534B)
    val gold: Color @Composable @ReadOnlyComposable get() = pick(0xFFC9A227, 0xFFE0B84A)
    val navy: Color @Composable @ReadOnlyComposable get() = pick(0xFF0D2B45, 0xFF2C5A85)
}

private fun TextStyle.cairo() = copy(fontFamily = cairoFamily)

private val cairoType = Typography().run {
    Typography(
        displayLarge.cairo(), displayMedium.cairo(), displaySmall.cairo(),
        headlineLarge.cairo(), headlineMedium.cairo(), headlineSmall.cairo(),
        titleLarge.cairo(), titleMedium.cairo(), titleSmall.cairo(),
        bodyLarge.cairo(), bodyMedium.cairo(), bodySmall.cairo(),
        labelLarge.cairo(), labelMedium.cairo(), labelSmall.cairo(),
    )
}

@Composable
fun GsTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalGsDark provides dark) {
        // The scheme is read inside the provider, so D's getters already give this theme's values.
        val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
            primary = D.purpleDeep, secondary = Gs.gold, error = Gs.danger,
            background = D.page, onBackground = D.ink, surface = D.card, onSurface = D.ink,
            surfaceVariant = D.pill, onSurfaceVariant = D.muted, outline = D.line,
        )
        MaterialTheme(colorScheme = scheme, typography = cairoType) {
            // Text drawn outside any Surface takes the theme's ink instead of plain black.
            CompositionLocalProvider(LocalContentColor provides D.ink, content = content)
        }
    }
}
