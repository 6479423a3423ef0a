/*
 * The wait screen for a signed-in user whose phone the office has not approved yet. It names this
 * device and the employee number so the office can find the request, and offers two actions: check
 * the approval again (retry) or sign out to use another account.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.ui.theme.cairoFamily

/** "الجهاز مستني موافقة": the device and the employee number, then retry and sign out. */
@Composable
fun DsDevicePendingScreen(deviceModel: String, employeeNo: String, retry: () -> Unit, signOut: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(D.page).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(76.dp).clip(CircleShape).background(D.amberBg), contentAlignment = Alignment.Center) {
            Icon(Icons.Outlined.PhoneAndroid, null, Modifier.size(36.dp), tint = D.amberInk)
        }
        Spacer(Modifier.height(16.dp))
        Text("الجهاز مستني موافقة الإدارة", color = D.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
        Spacer(Modifier.height(6.dp))
        Text(
            "أول ما الإدارة توافق على الجهاز ده هتقدر تستخدم التطبيق.",
            color = D.muted, fontSize = 13.sp, fontFamily = cairoFamily, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))
        DsCard(contentPadding = 14.dp) {
            DsRow(Icons.Outlined.PhoneAndroid, "الجهاز", deviceModel, iconTint = D.purpleDeep, isLast = false)
            DsRow(Icons.Outlined.Badge, "رقم الموظف", employeeNo, iconTint = D.purpleDeep)
        }
        Spacer(Modifier.height(18.dp))
        DsPrimaryButton("تحقق تاني", onClick = retry)
        Spacer(Modifier.height(12.dp))
        DsLink("تسجيل الخروج", signOut)
    }
}
