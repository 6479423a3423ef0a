/*
 * Renders the inbox from the app state as a list and sends each tapped notice either to a screen
 * chosen from its kind string or to a detail dialog on this screen. A row tap first reports the
 * notice id as read and then calls noticeTarget. Only a MESSAGE result sets the dialog state;
 * every other result goes to onOpen. noticeLook picks a row's icon and colors from the same kind
 * string, but it checks keywords in its own order. ago turns each stored timestamp into a short
 * Arabic relative label, which both the rows and the dialog show.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.domain.InboxRow
import com.fenbedor.employee.ui.theme.cairoFamily

import java.time.Duration

/**
 * Notifications screen "الإشعارات".
 *
 * A list of inbox rows, each with a colored glyph circle, a bold title,
 * a muted body line and a muted relative timestamp. Unread rows get the
 * unread tint and a small purple dot. The header has a
 * "تحديد الكل كمقروء" action.
 */

/**
 * Map an inbox row to its source screen from its kind string; the first
 * matching keyword wins.
 */
fun noticeTarget(row: InboxRow): NoticeTarget {
    // Lowercasing makes every keyword check case-insensitive. The checks are substring matches, so
    // branch order decides the result. For example, "leave_rejected" hits "leave" on the third
    // branch and goes to LEAVES before the "reject" branch could send it to EXPENSES. "weekly" is
    // tested first, as a prefix, so any kind starting with it opens LEAVES whatever else it
    // contains.
    val k = row.kind.lowercase()
    return when {
        k.startsWith("weekly") -> NoticeTarget.LEAVES
        // These keywords come ahead of the leave and expense ones, so a kind such as
        // "expense_deduct" opens LOG rather than EXPENSES.
        k.contains("auto_received") || k.contains("deduct") -> NoticeTarget.LOG
        k.contains("leave") || k.contains("vacation") || k.contains("dayoff") -> NoticeTarget.LEAVES
        k.contains("expense") || k.contains("advance") -> NoticeTarget.EXPENSES
        k.contains("reject") || k.contains("refus") -> NoticeTarget.EXPENSES
        k.contains("payslip") || k.contains("salary") -> NoticeTarget.PAYSLIP
        k.contains("place") || k.contains("site") -> NoticeTarget.PROFILE
        k.contains("shift") || k.contains("reminder") -> NoticeTarget.HOME
        // "approve" reaches LEAVES only when no earlier keyword matched, so "expense_approved"
        // still opens EXPENSES.
        k.contains("approve") -> NoticeTarget.LEAVES
        // This branch and the else both give MESSAGE, so any kind that matches nothing, including
        // an empty one, opens the detail dialog.
        k.contains("message") || k.contains("mail") || k.contains("note") -> NoticeTarget.MESSAGE
        else -> NoticeTarget.MESSAGE
    }
}

@Composable
fun DsNotificationsScreen(
    state: AppState,
    unread: Int,
    onBell: () -> Unit,
    onMenu: () -> Unit,
    onBack: () -> Unit,
    onMarkRead: (String) -> Unit,
    onMarkAllRead: () -> Unit,
    onLoadLocalRejections: suspend () -> Unit,
    onOpen: (NoticeTarget) -> Unit = {},
    initialOpen: String? = null,
) {
    // Because the key is Unit, the loader runs once when the screen enters composition and not on
    // each recomposition. It suspends inside the effect's coroutine, which is cancelled if the
    // screen leaves composition.
    LaunchedEffect(Unit) { onLoadLocalRejections() }
    // Notice shown in the detail dialog; seeded with the notice the
    // screen was opened for.
    var peekedRow by remember {
        // remember runs this lookup only on first composition, so later changes to initialOpen or
        // to the inbox do not reopen the dialog. When no row's id equals initialOpen, the value is
        // null and no dialog shows.
        mutableStateOf(state.inbox.firstOrNull { it.id == initialOpen })
    }

    Column(modifier = Modifier.fillMaxSize().background(D.page)) {
        // Title bar with no unread badge on this screen
        DsTopBar(title = "الإشعارات", onBell = onBell, onMenu = onMenu, unread = 0)

        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Spacer(modifier = Modifier.height(8.dp))
                    // Header row: spacer pushes the action to the end
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Spacer(modifier = Modifier.weight(1f))
                        // The action depends on state.unreadCount, so it disappears once that
                        // count reaches zero. The header row itself stays in the list.
                        if (state.unreadCount > 0) {
                            Text(
                                "تحديد الكل كمقروء",
                                color = D.purpleDeep,
                                fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                                fontFamily = cairoFamily,
                                modifier = Modifier.clickable { onMarkAllRead() },
                            )
                        }
                    }
                }

                // Keying by id lets Compose keep each row's identity across inbox updates. Ids
                // must be unique within the inbox, because LazyColumn rejects duplicate keys.
                items(state.inbox, key = { it.id }) { row ->
                    NoticeRow(row = row) {
                        // Every tap marks the notice read before it is routed, including taps that
                        // only open the dialog.
                        onMarkRead(row.id)
                        // Plain messages open in the detail dialog; the rest go to their screen.
                        val target = noticeTarget(row)
                        // Assigning peekedRow recomposes the screen and shows NoticeDetail for
                        // that row. Other targets leave the dialog state as it was.
                        if (target == NoticeTarget.MESSAGE) peekedRow = row else onOpen(target)
                    }
                }

                // This item comes after the header, so an empty inbox still shows the header row
                // above the empty-state text.
                if (state.inbox.isEmpty()) item {
                    Text(
                        "لا توجد إشعارات", color = D.muted, fontSize = 13.sp,
                        fontFamily = cairoFamily,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    )
                }

                // The trailing spacer keeps the last row clear of the list's bottom edge.
                item { Spacer(modifier = Modifier.height(16.dp)) }
            }
        }
    }

    // Detail dialog (dismiss/OK by tapping it)
    peekedRow?.let { row ->
        NoticeDetail(row = row, onClose = { peekedRow = null })
    }
}

/**
 * Unlike the two-line preview in a row, this shows the full body with no line limit. Tapping
 * outside the dialog and tapping the confirm text both call the same onClose, which clears
 * peekedRow in the caller.
 */
@Composable private fun NoticeDetail(row: InboxRow, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Text("تمام", color = D.purpleDeep, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, fontFamily = cairoFamily,
                modifier = Modifier.clickable { onClose() }
                    .padding(horizontal = 12.dp, vertical = 8.dp))
        },
        title = { Text(row.title, color = D.ink, fontSize = 15.sp,
            fontWeight = FontWeight.Bold, fontFamily = cairoFamily) },
        text = {
            Column {
                Text(row.body, color = D.ink, fontSize = 13.sp, fontFamily = cairoFamily)
                Spacer(modifier = Modifier.height(8.dp))
                Text(ago(row.createdAt), color = D.muted, fontSize = 11.sp,
                    fontFamily = cairoFamily)
            }
        },
        containerColor = D.card,
    )
}

@Composable internal fun NoticeRow(row: InboxRow, onClick: () -> Unit) {
    // The destructured values are the icon, then the ink used for the glyph, then the tint filling
    // the circle behind it.
    val (icon, ink, tint) = noticeLook(row.kind)
    val unread = row.unread
    val bg = if (unread) D.unreadBg else D.card

    Row(modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(bg)
        .clickable { onClick() }
        .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Colored glyph circle — start side in RTL
        Box(modifier = Modifier.size(34.dp).clip(CircleShape).background(tint),
            contentAlignment = Alignment.Center) {
            // A null contentDescription makes accessibility services skip the glyph.
            Icon(imageVector = icon, contentDescription = null, tint = ink,
                modifier = Modifier.size(18.dp))
        }
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives this column the width left over by the circle, the spacers and the
        // timestamp column. A long title is therefore cut to one line instead of pushing the
        // timestamp out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(row.title, color = D.ink, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, fontFamily = cairoFamily,
                maxLines = 1)
            // A blank body drops both the spacer and the text, leaving the title alone in the
            // column.
            if (row.body.isNotBlank()) {
                Spacer(modifier = Modifier.height(3.dp))
                Text(row.body, color = D.muted, fontSize = 11.5.sp,
                    fontFamily = cairoFamily, maxLines = 2)
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // Timestamp + unread dot — end side
        Column(horizontalAlignment = Alignment.End) {
            Text(ago(row.createdAt), color = D.muted, fontSize = 10.5.sp,
                fontFamily = cairoFamily)
            // The dot appears only for unread rows. Together with the background chosen above, it
            // is how a row shows its unread state.
            if (unread) {
                Spacer(modifier = Modifier.height(6.dp))
                Box(modifier = Modifier.size(7.dp).clip(CircleShape)
                    .background(D.purple))
            }
        }
    }
}

/** Maps kind → (icon, ink, tint). */
@Composable private fun noticeLook(kind: String): Triple<ImageVector, Color, Color> {
    val k = kind.lowercase()
    return when {
        // The "pay" substring would also catch "payslip", which is left to the payslip branch
        // below.
        k.contains("expense") || k.contains("advance") || (k.contains("pay") && !k.contains("payslip")) ->
            Triple(Icons.Outlined.Payments, D.okInk, D.tileGreen)
        // A kind containing both "reject" and "approve", with no payment keyword, takes this red
        // close look because it is tested first.
        k.contains("reject") || k.contains("refus") ->
            Triple(Icons.Filled.Close, D.redInk, D.tileRed)
        k.contains("approve") ->
            Triple(Icons.Filled.Check, D.okInk, D.tileGreen)
        k.contains("reminder") || k.contains("shift") ->
            Triple(Icons.Outlined.Schedule, D.purpleDeep, D.tile)
        k.contains("message") || k.contains("mail") ->
            Triple(Icons.Outlined.MailOutline, Color(0xFF2F6FED), D.tileBlue)
        k.contains("payslip") || k.contains("salary") ->
            Triple(Icons.Outlined.Description, D.amberInk, D.tileAmber)
        k.contains("site") || k.contains("place") ->
            Triple(Icons.Outlined.Place, D.purpleDeep, D.tile)
        else ->
            Triple(Icons.Outlined.NotificationsNone, D.purpleDeep, D.tile)
    }
}

/** Relative time for a stamp, in Arabic. An unparseable stamp is
 *  returned as-is rather than guessed at; a stamp in the future or
 *  older than two days shows its day and month. */
private fun ago(createdAt: String): String {
    // If GsClock cannot parse the stamp, the raw string is returned unchanged as the label.
    val then = GsClock.toLocalDateTime(createdAt)
        ?: return createdAt
    // toMinutes truncates. A stamp 119 seconds old counts as 1 minute and shows "الآن". A future
    // stamp gives a negative count, which no range covers, so it falls to the date branch.
    val mins = Duration.between(then, GsClock.now()).toMinutes()
    // Hours use integer division: 90 minutes gives "منذ 1 ساعة". 1500 minutes falls in the 1440
    // until 2880 range and shows "امبارح".
    return when (mins) {
        in 0L until 2L -> "الآن"
        in 2L until 60L -> "منذ $mins دقيقة"
        in 60L until 1440L -> "منذ ${mins / 60} ساعة"
        in 1440L until 2880L -> "امبارح"
        else -> {
            // This branch is reached by stamps at least 2880 minutes old or in the future. It
            // shows only the day and the month name, with no year; a stamp on 5 March gives "5
            // مارس". monthValue runs from 1 to 12, so subtracting 1 indexes the twelve-entry list
            // from 0 to 11.
            val d = then.toLocalDate()
            val months = listOf(
                "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
                "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر",
            )
            "${d.dayOfMonth} ${months[d.monthValue - 1]}"
        }
    }
}
