/*
 * Change password: the current password, the new one and its repeat. The new password must be at
 * least six characters and match its repeat before the button sends (old, new) to onChange, whose
 * answer is an error message or null. On success the fields clear and a done line shows. "نسيت
 * كلمة السر؟" leaves through onForgot.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.ui.screens.AuthField
import com.fenbedor.employee.ui.theme.cairoFamily
import kotlinx.coroutines.launch

@Composable
fun DsChangePasswordScreen(
    onChange: suspend (String, String) -> String?,
    onForgot: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var old by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var reply by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // The rule the form checks before sending; null when the new password may be sent.
    val problem = when {
        new.length < 6 -> "كلمة السر الجديدة لازم 6 حروف على الأقل"
        new != again -> "كلمتين السر مش زي بعض"
        else -> null
    }
    Column(Modifier.fillMaxSize().background(D.page)) {
        DsBackBar("تغيير كلمة السر", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DsCard(contentPadding = 14.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AuthField("كلمة السر الحالية", old, password = true) { old = it; reply = null }
                    AuthField("كلمة السر الجديدة", new, password = true) { new = it; reply = null }
                    AuthField("أكد كلمة السر الجديدة", again, password = true) { again = it; reply = null }
                    if (again.isNotEmpty() && problem != null) Text(problem, color = D.amberInk, fontSize = 12.sp, fontFamily = cairoFamily)
                }
            }
            DsPrimaryButton(if (busy) "جاري الحفظ…" else "حفظ", enabled = old.isNotEmpty() && problem == null && !busy) {
                busy = true
                scope.launch {
                    val err = onChange(old, new)
                    reply = if (err == null) true to "اتغيرت كلمة السر" else false to err
                    if (err == null) { old = ""; new = ""; again = "" }
                    busy = false
                }
            }
            reply?.let { (ok, msg) -> Text(msg, color = if (ok) D.okInk else D.redInk, fontSize = 13.sp, fontFamily = cairoFamily) }
            DsLink("نسيت كلمة السر؟", onForgot)
        }
    }
}
