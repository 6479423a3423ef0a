/*
 * Holds two reusable list-item lambdas for the notifications screen, each created once with the
 * object.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsDsNotifications {
  val emptyNotificationsItem: @Composable LazyItemScope.() -> Unit = {
      DsNotice("مفيش إشعارات لحد دلوقتي.")
  }

  /**
   * 24.dp fixed gap emitted as its own list item.
   */
  val notificationsSpacerItem: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(24.dp))
  }
}
