/*
 * Devices: this device's id and a way to sign every other device out. The request sends a code
 * (onLogoutElsewhere); the code field then verifies it (onVerifyLogout) or asks for a new one
 * (onResendLogoutOtp). Each call answers an error message or null; a verified code ends the flow
 * with a done line.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.core.GsText
import com.fenbedor.employee.ui.screens.AuthField
import com.fenbedor.employee.ui.theme.cairoFamily
import kotlinx.coroutines.launch

@Composable
fun DsDevicesScreen(
    deviceId: String,
    onLogoutElsewhere: suspend () -> String?,
    onVerifyLogout: suspend (String) -> String?,
    onResendLogoutOtp: suspend () -> String?,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var otpSent by remember { mutableStateOf(false) }
    var otp by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var reply by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Runs one call; on success [done] is shown and [after] moves the flow on.
    fun send(done: String, call: suspend () -> String?, after: () -> Unit) {
        busy = true
        reply = null
        scope.launch {
            val err = call()
            reply = if (err == null) true to done else false to err
            if (err == null) after()
            busy = false
        }
    }
    Column(Modifier.fillMaxSize().background(D.page)) {
        DsBackBar("الأجهزة", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DsCard(contentPadding = 14.dp) {
                DsRow(Icons.Outlined.PhoneAndroid, "الجهاز ده", deviceId.take(12), iconTint = D.purpleDeep)
            }
            if (!otpSent) {
                DsNotice("لو حسابك مفتوح على موبايل تاني، تقدر تقفله من هنا. هيوصلك كود للتأكيد.")
                DsPrimaryButton("تسجيل الخروج من الأجهزة التانية", enabled = !busy) {
                    send("بعتنالك كود التأكيد", onLogoutElsewhere) { otpSent = true }
                }
            } else {
                DsCard(contentPadding = 14.dp) {
                    AuthField("كود التأكيد", otp, KeyboardType.Number) { otp = GsText.latinDigits(it).trim() }
                }
                DsPrimaryButton("تأكيد", enabled = otp.isNotEmpty() && !busy) {
                    send("اتقفل حسابك على الأجهزة التانية", { onVerifyLogout(otp) }) { otpSent = false; otp = "" }
                }
                DsLink("ابعت الكود تاني") { if (!busy) send("بعتنالك كود جديد", onResendLogoutOtp) {} }
            }
            reply?.let { (ok, msg) -> Text(msg, color = if (ok) D.okInk else D.redInk, fontSize = 13.sp, fontFamily = cairoFamily) }
        }
    }
}
