/*
 * The app-update screens. DsUpdateScreen shows the latest listed build against the installed
 * version code, with a download link and a skip; when nothing newer is listed it says so. The
 * forced variant (DsForceUpdateScreen) has no way out: only the download. Both, and UpdatePage,
 * are drawn by DsUpdatePage; "download" opens the row's APK address, resolved against the backend
 * base URL, in the browser, which fetches and installs it.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.data.Repository
import com.fenbedor.employee.domain.AppUpdateRow
import com.fenbedor.employee.ui.components.pressable
import com.fenbedor.employee.ui.theme.cairoFamily
import java.net.URL

/** Update screen: the newer build (if any) with download and skip. */
@Composable
fun DsUpdateScreen(status: AppUpdateRow?, installedVersionCode: Int, onSkip: () -> Unit) {
    // A listed build counts only when its versionCode is above the installed one.
    val newer = status?.takeIf { it.versionCode > installedVersionCode }
    if (newer == null) {
        DsUpdatePage("إنت على آخر إصدار", null, "مفيش تحديث جديد دلوقتي.") {
            DsPrimaryButton("رجوع", onClick = onSkip)
        }
    } else {
        DsUpdatePage("في تحديث جديد", newer, "نزّل الإصدار الجديد عشان تاخد آخر التعديلات.") {
            // A forced row cannot be skipped.
            if (!newer.forceUpdate) DsLink("بعدين", onSkip)
        }
    }
}

/** Blocking update: only the download of [row]; [versionName] is the installed build. */
@Composable
fun DsForceUpdateScreen(row: AppUpdateRow, versionCode: Int, versionName: String) {
    DsUpdatePage(
        "تحديث إلزامي", row,
        "النسخة $versionName ($versionCode) متوقفة. لازم تحدّث عشان تكمل.",
    )
}

/**
 * The page the update screens share: an icon, [title], [note], and for a [row] its version, notes
 * and the download button, then the caller's [actions].
 */
@Composable
internal fun DsUpdatePage(title: String, row: AppUpdateRow?, note: String, actions: @Composable ColumnScope.() -> Unit = {}) {
    val uri = LocalUriHandler.current
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().background(D.page).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        Box(Modifier.size(76.dp).clip(CircleShape).background(D.tile), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.SystemUpdate, null, Modifier.size(36.dp), tint = D.purpleDeep)
        }
        Text(title, color = D.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
        Text(note, color = D.muted, fontSize = 13.sp, fontFamily = cairoFamily, textAlign = TextAlign.Center)
        if (row != null) {
            DsCard(contentPadding = 14.dp) {
                DsRow(Icons.Outlined.NewReleases, "الإصدار الجديد", row.versionName, iconTint = D.purpleDeep)
                if (row.notes.isNotBlank()) Text(row.notes, color = D.muted, fontSize = 13.sp, fontFamily = cairoFamily)
            }
            DsPrimaryButton("تحميل التحديث") { uri.openUri(URL(URL(Repository.baseUrlOf(context)), row.apkUrl).toString()) }
        }
        actions()
    }
}

/** A quiet text action under the main button. */
@Composable
internal fun DsLink(label: String, onClick: () -> Unit) {
    Text(
        label, color = D.purpleDeep, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily,
        modifier = Modifier.clip(CircleShape).pressable().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
