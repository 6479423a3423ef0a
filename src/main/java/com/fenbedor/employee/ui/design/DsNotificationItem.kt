/*
 * Renders the row at index as a NoticeRow. A click marks the row read, stores it in open, then
 * calls onOpen.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenbedor.employee.domain.InboxRow

@Composable
private fun LazyItemScope.NotificationItem(
  rows: List<InboxRow>,
  index: Int,
  onOpen: (InboxRow) -> Unit,
  onMarkRead: (InboxRow) -> Unit,
  open: MutableState<InboxRow?>,
) {
  val row = rows[index]
  // The lambda is kept across recompositions until a callback or the row changes.
  val onClick =
    remember(onOpen, onMarkRead, row) {
      {
        onMarkRead(row)
        open.value = row
        onOpen(row)
      }
    }
  NoticeRow(row, onClick)
}
