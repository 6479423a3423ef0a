/*
 * Builds the employee's expense request screen from the shared AppState and sends every change
 * through the suspend callbacks it is given. Each recomposition filters state.chain down to the
 * current profile's rows in the current month and derives the approved total from them. The screen
 * has three parts: a form that submits a new amount, a list of this month's requests where a young
 * request can be edited or cancelled, and a dialog that edits the selected request. Local state
 * ties them together: amount feeds the form, submitting tracks the running call, formError and
 * serverError hold the message, and selectedRow opens the dialog. Each callback runs in one
 * remembered coroutine scope.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.core.GsText
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.domain.AdvanceSubmission
import com.fenbedor.employee.domain.ChainRow
import com.fenbedor.employee.domain.ChainStatus
import com.fenbedor.employee.domain.LogStatus
import com.fenbedor.employee.ui.components.GsPullRefreshScreen
import com.fenbedor.employee.ui.components.pressable
import com.fenbedor.employee.ui.theme.cairoFamily

import java.time.Duration

import kotlinx.coroutines.launch

/** Expense request screen: approved total, new-request form and this month's previous requests. */
@Composable
fun DsExpenseScreen(
    state: AppState,
    unread: Int,
    onBell: () -> Unit,
    onMenu: () -> Unit,
    onRequest: suspend (Double) -> AdvanceSubmission,
    onEdit: suspend (String, Double) -> String?,
    onCancel: suspend (String) -> String?,
    onRefresh: suspend () -> Unit = {},
    onBack: (() -> Unit)? = null,
    onOpenList: (() -> Unit)? = null,
) {
    // The form, the cancel buttons and the edit dialog all launch their calls from this one scope,
    // so a call still running when the screen leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    var amount by remember { mutableStateOf("") }
    // formError holds the message from the last call: an exception from onRequest, or the string
    // returned by onEdit or onCancel, where null means nothing to show.
    var formError by remember { mutableStateOf<String?>(null) }
    var serverError by remember { mutableStateOf<String?>(null) }
    // The form button and the edit and cancel actions all set the same submitting flag, but only
    // the submit button reads it.
    var submitting by remember { mutableStateOf(false) }
    // A non-null value opens the edit dialog for that row, and setting it back to null closes the
    // dialog.
    var selectedRow by remember { mutableStateOf<ChainRow?>(null) }

    // These values are recomputed from state on every recomposition instead of being remembered,
    // so a refresh that replaces state.chain updates the list and the total directly.
    val monthKey = GsClock.monthKey()
    val mine = state.chain.filter { it.employeeId == state.profile?.id }
    // A row belongs to this month when its date text starts with the month key, so both values
    // must use the same date format for any row to match.
    val list = mine.filter { it.date.startsWith(monthKey) }
    // Only approved rows count, so pending, rejected or cancelled requests in the list do not
    // change the card. For example, approved rows of 200 and 150 plus a pending row of 500 give a
    // total of 350.
    val total = list.filter { it.status == ChainStatus.Approved }.sumOf { it.amount }

    // Pull-to-refresh awaits onRefresh and reads state.lastError lazily, so it shows the error
    // from the latest refresh, not the one from the first composition.
    GsPullRefreshScreen(onRefresh = onRefresh, lastError = { state.lastError }) {
        Column(Modifier.fillMaxSize().background(D.page)) {
            DsTopBar("طلب مصاريف", onBell = onBell, onMenu = onMenu, onBack = onBack, unread = unread)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
            ) {
                Spacer(Modifier.height(10.dp))
                DsGreenCard(label = "مصاريف معتمدة", value = GsText.money(total) + " EGP")
                Spacer(Modifier.height(6.dp))

                DsSection("طلب مصاريف جديد")
                DsCard(contentPadding = 14.dp) {
                    Text("المبلغ", color = D.muted, fontSize = 12.sp, fontFamily = cairoFamily, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    // Amount input is always laid out left-to-right.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        Row(
                            Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(14.dp)).background(D.pill)
                                .border(1.dp, if (D.dark) D.line else Color(0xFFDCD6F2), RoundedCornerShape(14.dp)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("EGP", color = D.pillInk, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily,
                                modifier = Modifier.padding(start = 16.dp, end = 12.dp))
                            Box(Modifier.width(1.dp).height(28.dp).background(D.line))
                            // Each edit runs the text through GsText.latinDigits, keeps only digit
                            // characters and cuts the result to six. Typing a seventh digit after
                            // 123456 keeps 123456, so the largest amount is 999999. Any edit also
                            // clears an earlier form error.
                            BasicTextField(
                                value = amount,
                                onValueChange = { v ->
                                    amount = GsText.latinDigits(v).filter(Char::isDigit).take(6)
                                    formError = null
                                },
                                singleLine = true,
                                textStyle = TextStyle(
                                    color = D.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                                    fontFamily = cairoFamily, textAlign = TextAlign.End,
                                ),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                modifier = Modifier.weight(1f)
                                    .padding(start = 8.dp, end = 16.dp),
                                decorationBox = { inner ->
                                    Box(contentAlignment = Alignment.CenterEnd) {
                                        // The muted 0 is only a placeholder shown while the field
                                        // is empty. The inner field is still drawn on top of it,
                                        // so the cursor stays usable.
                                        if (amount.isEmpty()) Text("0", color = D.muted, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                                        inner()
                                    }
                                },
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    DsRow(Icons.Outlined.ShoppingBag, "النوع", "مصاريف أسبوعية", iconTint = D.purpleDeep)
                    DsRow(Icons.Outlined.CalendarMonth, "التاريخ", D.dayLabel(GsClock.nowDate()), iconTint = D.purpleDeep)
                    Spacer(Modifier.height(10.dp))
                    // The button is enabled only when no call is running and the amount is above
                    // zero. An empty field parses to null and becomes 0.0, and a field of 000 also
                    // gives 0.0, so both keep it disabled.
                    DsPrimaryButton(
                        label = if (submitting) "بنرسل..." else "إرسال الطلب",
                        enabled = !submitting && (amount.toDoubleOrNull() ?: 0.0) > 0.0,
                        onClick = {
                            amount.toDoubleOrNull()?.let { v ->
                                submitting = true; formError = null; serverError = null
                                // The field is cleared only after onRequest returns. The
                                // AdvanceSubmission it returns is not used. A thrown exception
                                // keeps the typed amount and shows its message, and finally resets
                                // submitting on both paths.
                                scope.launch {
                                    try {
                                        onRequest(v)
                                        amount = ""
                                    } catch (e: Exception) {
                                        formError = e.message
                                    } finally {
                                        submitting = false
                                    }
                                }
                            }
                        },
                    )
                    // The elvis operator binds tighter than !=, so this asks whether either
                    // message is set. formError wins when both are set.
                    if (formError ?: serverError != null) {
                        Spacer(Modifier.height(8.dp))
                        // The colour depends only on which variable holds the text, so any
                        // non-null formError is drawn in the amber ink.
                        Text(formError ?: serverError.orEmpty(),
                            color = if (formError != null) D.amberInk else D.okInk,
                            fontSize = 11.5.sp, fontWeight = FontWeight.Medium, fontFamily = cairoFamily)
                    }
                }

                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsSection("طلبات سابقة", modifier = Modifier.weight(1f))
                    if (onOpenList != null) {
                        Text(
                            "كل المصاريف", color = D.pillInk, fontSize = 12.sp,
                            fontWeight = FontWeight.Bold, fontFamily = cairoFamily,
                            modifier = Modifier.clip(RoundedCornerShape(9.dp)).pressable().clickable { onOpenList() }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                }
                // The empty notice depends only on the month filter. A month with no rows shows
                // it, and the loop below then draws nothing.
                if (list.isEmpty()) DsNotice("مفيش طلبات الشهر ده.")
                // Rows are sorted newest first by createdAt. Rows with a null createdAt sort last,
                // because sortedByDescending treats null as the smallest value.
                list.sortedByDescending { it.createdAt }.forEach { row ->
                    DsCard(modifier = Modifier.padding(bottom = 8.dp), contentPadding = 14.dp) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // An open row (ended is null) is labelled pending only while its stage
                            // is 0 or 1. At later stages it gets an empty label, but still gets
                            // the amber chip below.
                            val lbl = when (row.ended) {
                                null -> if (row.stage <= 1) "معلق" else ""
                                LogStatus.COMPLETE -> "مكتمل"
                                LogStatus.REJECTED -> "مرفوض"
                                LogStatus.CANCELLED -> "ملغي"
                                LogStatus.PENDING -> "مستني موافقة"
                            }
                            // This when covers every LogStatus value plus null, so adding a status
                            // to the enum will stop it compiling until the new status is mapped to
                            // a chip.
                            val kind = when (row.ended) {
                                null -> ChipKind.AMBER; LogStatus.COMPLETE -> ChipKind.OK
                                LogStatus.REJECTED -> ChipKind.RED; LogStatus.CANCELLED -> ChipKind.SOFT
                                LogStatus.PENDING -> ChipKind.AMBER
                            }
                            DsChip(lbl, kind, fontSize = 11)
                            Spacer(Modifier.weight(1f))
                            Icon(Icons.Outlined.CalendarMonth, null, Modifier.size(15.dp), tint = D.muted)
                            Spacer(Modifier.width(6.dp))
                            Text(D.dayLabel(row.date), color = D.ink, fontSize = 12.5.sp,
                                fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                        }
                        Spacer(Modifier.height(10.dp)); DsHairline(); Spacer(Modifier.height(6.dp))
                        DsRow(Icons.Outlined.Payments, "المبلغ", GsText.money(row.amount) + " EGP", iconTint = D.purpleDeep)
                        // A blank detail falls back to the same default type text that the
                        // new-request form shows.
                        DsRow(Icons.Outlined.ShoppingBag, "النوع", row.detail.ifBlank { "مصاريف أسبوعية" },
                            valueColor = D.muted, iconTint = D.purpleDeep, isLast = false)
                        // Edit and cancel are offered only while the request is at stage 0 and
                        // minutesLeft is still positive. The check runs when this list composes;
                        // nothing here schedules a recomposition when the window runs out.
                        if (row.stage == 0 && minutesLeft(row) > 0) {
                            Spacer(Modifier.height(6.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                Text(
                                    "تعديل", color = D.purpleDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily,
                                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(D.pill).clickable { selectedRow = row }
                                        .padding(horizontal = 14.dp, vertical = 8.dp),
                                )
                                Text(
                                    "إلغاء الطلب", color = D.redInk, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily,
                                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(D.redBg)
                                        .clickable {
                                            // onCancel returns an error message or null. The
                                            // result goes straight into formError, so a successful
                                            // cancel also clears any earlier message.
                                            submitting = true
                                            scope.launch {
                                                formError = onCancel(row.id)
                                                submitting = false
                                            }
                                        }
                                        .padding(horizontal = 14.dp, vertical = 8.dp),
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }

        // Amount edit dialog for the selected request.
        selectedRow?.let { row ->
            var editAmount by remember(row.id) { mutableStateOf(row.amount.toInt().toString()) }
            // The dialog seeds editAmount with the row's amount truncated to a whole number, so
            // 150.75 starts as 150. The amount is remembered per row id, so opening another row
            // reseeds it. Edits go through the same digit filter and six-character cap as the main
            // form.
            AlertDialog(
                onDismissRequest = { selectedRow = null },
                title = { Text("تعديل الطلب") },
                text = {
                    Column {
                        Text("المبلغ (جنيه)", color = D.muted, fontSize = 11.5.sp, fontFamily = cairoFamily)
                        Spacer(Modifier.height(6.dp))
                        Row(
                            Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(12.dp)).background(D.pill),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            BasicTextField(
                                value = editAmount,
                                onValueChange = { v ->
                                    editAmount = GsText.latinDigits(v).filter(Char::isDigit).take(6)
                                },
                                singleLine = true,
                                textStyle = TextStyle(
                                    color = D.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                                    fontFamily = cairoFamily, textAlign = TextAlign.Center,
                                ),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                modifier = Modifier.width(120.dp),
                            )
                            Text("EGP", color = D.pillInk, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                        }
                    }
                },
                confirmButton = { TextButton(onClick = {
                    selectedRow = null
                    editAmount.toDoubleOrNull()?.takeIf { it > 0.0 }?.let { v ->
                        submitting = true
                        // selectedRow is cleared before the launch, so the dialog closes at once.
                        // A failure message from onEdit then appears under the form, not in the
                        // dialog. An empty edit parses to null and nothing is sent, nor is an
                        // amount not above zero, which the main form forbids too.
                        scope.launch {
                            formError = onEdit(row.id, v)
                            submitting = false
                        }
                    }
                }, modifier = Modifier.pressable()) { Text("حفظ") } },
                dismissButton = { TextButton(onClick = { selectedRow = null }, modifier = Modifier.pressable()) { Text("إلغاء") } },
                containerColor = D.card,
            )
        }
    }
}

/** Minutes remaining in the 3-minute edit/cancel window (derived client-side from createdAt). */
private fun minutesLeft(row: ChainRow): Long {
    // A missing createdAt, or one GsClock cannot parse, returns 0, which hides the edit and cancel
    // actions for that row.
    val created = GsClock.toLocalDateTime(row.createdAt ?: return 0) ?: return 0
    // toMinutes truncates toward zero, so a request created 2 minutes 50 seconds ago has an age of
    // 2 and 1 minute left. At exactly 3 minutes the result is 0 and the actions disappear.
    val age = Duration.between(created, GsClock.now()).toMinutes()
    // The result is not clamped. A createdAt that lies ahead of GsClock.now() gives a negative
    // age, and then more than 3 minutes left. A very old request gives a large negative value,
    // which the caller treats like 0.
    return 3 - age
}
