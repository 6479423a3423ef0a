/*
 * Password reset in two steps: ask for a code for an employee number or phone (onRequest), then
 * enter the code with a new password (onComplete). Each call returns an error message or null; a
 * successful request moves on to the second step and a successful reset says so and offers the way
 * back to sign-in.
 */
package com.fenbedor.employee.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.ui.design.D
import com.fenbedor.employee.ui.design.DsLink
import com.fenbedor.employee.ui.design.DsPrimaryButton
import com.fenbedor.employee.ui.theme.cairoFamily
import kotlinx.coroutines.launch

@Composable
fun ForgotPasswordScreen(
    initial: String,
    onRequest: suspend (String) -> String?,
    onComplete: suspend (String, String, String) -> String?,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var who by remember { mutableStateOf(initial) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // 0 = ask for the code, 1 = code + new password, 2 = done.
    var step by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs one call with the busy flag up; a null answer moves to [next].
    fun send(next: Int, call: suspend () -> String?) {
        busy = true; error = null
        scope.launch {
            error = call()
            busy = false
            if (error == null) step = next
        }
    }

    AuthPage("استرجاع كلمة المرور", error) {
        when (step) {
            0 -> {
                AuthField("رقم الموظف أو الموبايل", who, KeyboardType.Phone) { who = it.trim() }
                DsPrimaryButton(if (busy) "بنبعت..." else "ابعت الكود", enabled = !busy && who.isNotBlank()) {
                    send(1) { onRequest(who) }
                }
            }
            1 -> {
                Text("بعتنالك كود على $who", color = D.muted, fontSize = 13.sp, fontFamily = cairoFamily)
                AuthField("الكود", code, KeyboardType.Number) { code = it.trim() }
                AuthField("كلمة المرور الجديدة", password, password = true) { password = it }
                DsPrimaryButton(
                    if (busy) "بنغيّر..." else "غيّر كلمة المرور",
                    enabled = !busy && code.isNotBlank() && password.isNotBlank(),
                ) { send(2) { onComplete(who, code, password) } }
                DsLink("ابعت الكود تاني") { send(1) { onRequest(who) } }
            }
            else -> Text("اتغيرت كلمة المرور. ادخل بالجديدة.", color = D.okInk, fontSize = 14.sp, fontFamily = cairoFamily)
        }
        DsLink("رجوع لتسجيل الدخول", onBack)
    }
}
