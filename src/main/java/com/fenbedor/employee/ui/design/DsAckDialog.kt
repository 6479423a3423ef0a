/*
 * Shows one expense row as a full-screen modal that asks the employee to confirm receiving it. A
 * dimmed backdrop centers a rounded card holding an optional position counter, a receipt icon, a
 * title, the amount, a type capsule, an optional reference, an optional error line and one confirm
 * button. The dialog keeps no state of its own: the caller passes `busy` and `error` and gets taps
 * through `onConfirm`, so it must recompose the dialog with new values to show progress or
 * failure.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.core.GsText
import com.fenbedor.employee.domain.ChainRow
import com.fenbedor.employee.ui.components.pressable
import com.fenbedor.employee.ui.theme.cairoFamily

/**
 * نافذة "تأكيد استلام المصاريف": بطاقة مستديرة على خلفية معتمة وزر capsule واحد.
 */
@Composable
fun DsAckDialog(row: ChainRow, index: Int, total: Int, busy: Boolean, error: String?, onConfirm: () -> Unit) {
    // `isDark` picks between the paired palette values below. `accent` is the same in both themes
    // and colours the icon, the capsule text and the button.
    val isDark = D.dark
    val bg = if (isDark) Color(0xFF1B1B1B) else Color.White
    val textPrimary = if (isDark) Color(0xFFF2F2F2) else Color(0xFF14110C)
    val textSecondary = if (isDark) Color(0xFF9C9C9C) else Color(0xFF8C8779)
    val accent = Color(0xFF2DB35C)
    val iconBg = if (isDark) Color(0xFF13301E) else Color(0xFFE3F4E9)
    val capsuleBg = if (isDark) Color(0xFF262626) else Color(0xFFF1F6EE)

    // The black overlay at 0.62 alpha fills the screen, and the card is centered both ways inside
    // it.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.62f)),
        contentAlignment = Alignment.Center,
    ) {
        // The padding order matters here. The first padding sits outside the clip and leaves a
        // 26dp margin around the card. The second sits after the background, so it pads inside the
        // card.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 26.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(bg)
                .padding(horizontal = 22.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The counter appears only when more than one row is queued. For example, index 2 with
            // total 3 renders "2 من 3", and total 1 hides the counter and its spacer.
            if (total > 1) {
                // The leading right-to-left mark keeps the Arabic word order around the two
                // numbers in an Arabic paragraph.
                Text(
                    "\u200F$index من $total",
                    color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                    fontFamily = cairoFamily,
                )
                Spacer(Modifier.height(10.dp))
            }
            // أيقونة فاتورة بخلفية لافتة
            Box(
                Modifier.size(64.dp).clip(CircleShape)
                    .background(iconBg),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.ReceiptLong, null, Modifier.size(30.dp), tint = accent)
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "تأكيد استلام المصاريف",
                color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                fontFamily = cairoFamily, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            // المبلغ دايماً LTR بعلامات الاتجاه، حتى لو الواجهة بالعربي
            Text(
                "\u200E${GsText.money(row.amount)} EGP\u200E",
                color = textPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold,
                fontFamily = cairoFamily, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            // ── تفاصيل أصغر: النوع + مرجع السند ──
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                // The Row only centers the capsule, which sizes to its text.
                Box(
                    Modifier.clip(RoundedCornerShape(50)).background(capsuleBg)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A blank or whitespace-only `detail` falls back to the generic label.
                    Text(
                        row.detail.ifBlank { "مصاريف" },
                        color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        fontFamily = cairoFamily,
                    )
                }
            }
            // Copying `ref` into a local lets the `isNullOrBlank` check smart-cast it to a
            // non-null String for `Text`.
            val ref = row.ref
            // A null or blank reference hides both the text and its spacer.
            if (!ref.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    ref, color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                    fontFamily = cairoFamily,
                )
            }
            // Only null hides the error. An empty string still adds the 10dp spacer and an empty
            // line.
            if (error != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    error, Modifier.fillMaxWidth(),
                    color = Color(0xFFD14343), fontSize = 12.sp,
                    fontFamily = cairoFamily, textAlign = TextAlign.Center,
                )
            }
            // The button sits 20dp below whatever was rendered last: the reference, the error, or
            // the capsule.
            Spacer(Modifier.height(20.dp))
            // ── زر وحيد: أكدت الاستلام ──
            Box(
                Modifier.fillMaxWidth().height(56.dp)
                    .clip(RoundedCornerShape(28.dp)).background(accent)
                    .pressable()
                    .clickable(enabled = !busy) { onConfirm() },
                contentAlignment = Alignment.Center,
            ) {
                // While `busy` is true, the label changes and `clickable` is disabled, so further
                // taps do not call `onConfirm` again during the pending confirmation.
                Text(
                    if (busy) "بنأكد..." else "أكدت الاستلام",
                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    fontFamily = cairoFamily,
                )
            }
        }
    }
}
