/*
 * Holds ready-made composable lambdas for the log screen, each a val created once when the object
 * is first used, so every caller gets the same instance. Lambdas with a LazyItemScope receiver fit
 * lazy list item slots, the RowScope one fits a row-shaped content slot such as a button's, and
 * the rest are plain slot content. All text is fixed, styled with the D palette and cairoFamily.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenbedor.employee.ui.theme.cairoFamily

object ComposableSingletonsDsLog {
  /**
   * Shows a DsNotice with a fixed message as a single list item.
   */
  val monthNoticeItem: @Composable LazyItemScope.() -> Unit = {
      DsNotice("بنقرأ سجل الشهر ده…")
  }

  /**
   * Fixed 90.dp gap used as a list item, not as padding on the list.
   */
  val topSpacerItem: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(90.dp))
  }

  val monthPickerTitle: @Composable () -> Unit = {
      Text("اختار الشهر", color = D.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
  }

  /**
   * Emits nothing; it fills a required composable slot without drawing any content.
   */
  val emptyContent: @Composable () -> Unit = {
  }

  val cancelButtonLabel: @Composable RowScope.() -> Unit = {
      Text("إلغاء", color = D.muted, fontSize = 13.sp, fontFamily = cairoFamily)
  }

  /**
   * Each chip passes LogChip an icon, a fixed label and a ChipKind: OK here and for bonus and
   * apply, AMBER for review and expenses, RED for penalty.
   */
  val paidChip: @Composable () -> Unit = {
      LogChip(Icons.Outlined.Payments, "راحة مدفوعة", ChipKind.OK)
  }

  val reviewChip: @Composable () -> Unit = {
      LogChip(Icons.Outlined.Info, "تحت مراجعة الإدارة", ChipKind.AMBER)
  }

  val penaltyChip: @Composable () -> Unit = {
      LogChip(Icons.Filled.Close, "جزاء", ChipKind.RED)
  }

  val expensesChip: @Composable () -> Unit = {
      LogChip(Icons.Outlined.ShoppingBag, "مصاريف", ChipKind.AMBER)
  }

  val bonusChip: @Composable () -> Unit = {
      LogChip(Icons.Filled.Check, "مكافأة", ChipKind.OK)
  }

  /**
   * Same icon and kind as bonusChip; only the label differs.
   */
  val applyChip: @Composable () -> Unit = {
      LogChip(Icons.Filled.Check, "تطبيق", ChipKind.OK)
  }
}
