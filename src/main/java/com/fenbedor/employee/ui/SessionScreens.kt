/*
 * The bodies of the calm session view (GsSessionRoot) and its top-bar texts. EmployeeScreen shows
 * the company with its local time, today's check-in, check-ins waiting to sync (with retry), and
 * the unread notices and open requests. AdminScreen shows the company, its hourly rate and the
 * open chain requests, each completed through the view model. Both read the view model's state
 * and take their colours from the header palette of the harmonious flag. titleOf and subtitleOf
 * word the session variant with the container's strings.
 */
package com.fenbedor.employee.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.core.GsText
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.ui.theme.cairoFamily
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** The words titleOf and subtitleOf use. */
class SessionStrings(
    val appName: String = "Golden Shine",
    val loading: String = "جاري التحميل…",
    val employee: String = "موظف",
    val admin: String = "أدمن",
)

/** Loading shows the loading word; an employee session the employee, an admin one the company. */
fun titleOf(state: AppState.Session, strings: SessionStrings): String = when (state) {
    AppState.Loading -> strings.loading
    is AppState.EmployeeAuthed -> state.employee.fullName
    is AppState.AdminAuthed -> state.company.name
}

fun subtitleOf(state: AppState.Session, strings: SessionStrings): String = when (state) {
    AppState.Loading -> strings.appName
    is AppState.EmployeeAuthed -> "${state.companyName} · ${strings.employee}"
    is AppState.AdminAuthed -> "${state.owner.fullName} · ${strings.admin}"
}

@Composable
fun EmployeeScreen(
    employee: AppState.Account,
    companyName: String,
    companyTz: String,
    version: String,
    harmonious: Boolean,
    viewModel: AppViewModel,
) {
    val state by viewModel.state.collectAsState()
    val header = GsBrand.profileHeaderOf(if (harmonious) 1 else 0)
    val today = GsClock.nowDate()
    val punch = state.attendance.firstOrNull { it.employeeId == employee.id && it.day == today }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        CompanyCard(companyName, companyTz, null)
        GsCard(Modifier.fillMaxWidth()) {
            Label("حضور النهارده")
            Text(
                punch?.let { "حضرت الساعة ${GsText.t12(it.time)}" } ?: "لسه مبصمتش",
                fontFamily = cairoFamily, fontWeight = FontWeight.SemiBold,
                color = if (punch != null) GsBrand.Ok else header.accentColor,
            )
            state.lastError?.let { Text(it, fontFamily = cairoFamily, color = MaterialTheme.colorScheme.error) }
            if (state.pendingSync > 0) Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${state.pendingSync} بصمة مستنية المزامنة", Modifier.weight(1f), fontFamily = cairoFamily, color = GsBrand.TextSoft)
                TextButton(onClick = { viewModel.retrySync() }) { Text("إعادة المحاولة", fontFamily = cairoFamily, color = header.accentColor) }
            }
        }
        GsCard(Modifier.fillMaxWidth()) {
            Label("إشعارات مش مقروءة: ${state.unreadCount}")
            Label("طلبات مفتوحة: ${state.chain.count { it.employeeId == employee.id && it.open }}")
        }
        Label("الإصدار $version")
    }
}

@Composable
fun AdminScreen(
    owner: AppState.Account,
    company: AppState.Company,
    version: String,
    harmonious: Boolean,
    hourlyRateMilli: Long,
    viewModel: AppViewModel,
) {
    val state by viewModel.state.collectAsState()
    val header = GsBrand.profileHeaderOf(if (harmonious) 1 else 0)
    val scope = rememberCoroutineScope()
    // Id of the row whose completion is running; one at a time.
    var busyId by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        CompanyCard(company.name, company.tz, "سعر الساعة ${GsText.money(hourlyRateMilli / 1000.0)} EGP")
        GsCard(Modifier.fillMaxWidth()) {
            Text("طلبات مستنية الإكمال", fontFamily = cairoFamily, fontWeight = FontWeight.SemiBold)
            val open = state.chain.filter { it.open }
            if (open.isEmpty()) Label("مفيش طلبات مفتوحة")
            open.forEach { row ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${row.detail.ifBlank { row.kind }} · ${GsText.money(row.amount)} EGP", fontFamily = cairoFamily)
                        Label(row.statusAr)
                    }
                    Button(
                        onClick = {
                            busyId = row.id
                            scope.launch { message = viewModel.completeChain(row); busyId = null }
                        },
                        enabled = busyId == null,
                        colors = ButtonDefaults.buttonColors(containerColor = header.accentColor, contentColor = header.containerColor),
                    ) { Text(if (busyId == row.id) "…" else "إكمال", fontFamily = cairoFamily) }
                }
            }
            message?.let { Text(it, fontFamily = cairoFamily) }
        }
        Label("${owner.fullName} · الإصدار $version")
    }
}

/** Company name, its local time in [tz] and an optional extra line. */
@Composable
private fun CompanyCard(name: String, tz: String, extra: String?) {
    val time = ZonedDateTime.now(ZoneId.of(tz)).format(DateTimeFormatter.ofPattern("HH:mm"))
    GsCard(Modifier.fillMaxWidth()) {
        Text(name, fontFamily = cairoFamily, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Label("الساعة ${GsText.t12(time)} · $tz")
        extra?.let { Label(it) }
    }
}

@Composable
private fun Label(text: String) {
    Text(text, fontFamily = cairoFamily, style = MaterialTheme.typography.bodySmall, color = GsBrand.TextSoft)
}
