/*
 * Chain items awaiting receipt: one card per open row the caller hands in, with its detail,
 * amount, day and stage. "استلمت" confirms the item is received and worn; "مد الميعاد" asks for
 * more days (3 or 7) before it is due. Both calls answer an error message or null; a row's card
 * shows its own answer and stays disabled while its call runs.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.core.GsText
import com.fenbedor.employee.domain.ChainRow
import com.fenbedor.employee.ui.theme.cairoFamily
import kotlinx.coroutines.launch

@Composable
fun DsAwaitingScreen(
    chain: List<ChainRow>,
    onConfirmReceipt: suspend (ChainRow) -> String?,
    onExtendDue: suspend (ChainRow, Int) -> String?,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(D.page)) {
        DsBackBar("بانتظار الاستلام", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (chain.isEmpty()) DsNotice("مفيش حاجة مستنية استلامك.")
            chain.forEach { AwaitingCard(it, onConfirmReceipt, onExtendDue) }
        }
    }
}

@Composable
private fun AwaitingCard(row: ChainRow, onConfirm: suspend (ChainRow) -> String?, onExtend: suspend (ChainRow, Int) -> String?) {
    val scope = rememberCoroutineScope()
    var busy by remember(row.id) { mutableStateOf(false) }
    var reply by remember(row.id) { mutableStateOf<Pair<Boolean, String>?>(null) }
    var extending by remember(row.id) { mutableStateOf(false) }
    fun act(done: String, call: suspend () -> String?) {
        busy = true
        scope.launch {
            val err = call()
            reply = if (err == null) true to done else false to err
            busy = false
            extending = false
        }
    }
    DsCard(contentPadding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(row.detail.ifBlank { "طلب" }, color = D.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                Text(D.dayLabel(row.date) + (row.ref?.let { " · $it" } ?: ""), color = D.muted, fontSize = 11.sp, fontFamily = cairoFamily)
            }
            Text("${GsText.money(row.amount)} EGP", color = D.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
        }
        Spacer(Modifier.height(6.dp))
        DsChip(row.statusAr, ChipKind.AMBER, Modifier, 11)
        Spacer(Modifier.height(10.dp))
        if (extending) {
            Text("تمد الميعاد قد إيه؟", color = D.muted, fontSize = 12.sp, fontFamily = cairoFamily)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(3, 7).forEach { d -> PickPill("$d أيام", false) { if (!busy) act("اتمد الميعاد $d أيام") { onExtend(row, d) } } }
                PickPill("إلغاء", false) { extending = false }
            }
        } else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DsPrimaryButton("استلمت", enabled = !busy, modifier = Modifier.weight(1f)) { act("اتأكد الاستلام") { onConfirm(row) } }
            DsPrimaryButton("مد الميعاد", enabled = !busy, modifier = Modifier.weight(1f)) { extending = true; reply = null }
        }
        reply?.let { (ok, msg) ->
            Spacer(Modifier.height(6.dp))
            Text(msg, color = if (ok) D.okInk else D.redInk, fontSize = 12.5.sp, fontFamily = cairoFamily)
        }
    }
}
