/*
 * The forced-update page GsRoot shows instead of the whole signed-in app: the required build with
 * its download, and a "check again" action that asks the caller to look up the listing anew.
 */
package com.fenbedor.employee.ui

import androidx.compose.runtime.Composable
import com.fenbedor.employee.domain.AppUpdateRow
import com.fenbedor.employee.ui.design.DsLink
import com.fenbedor.employee.ui.design.DsUpdatePage

@Composable
fun UpdatePage(update: AppUpdateRow, onCheck: () -> Unit) {
    DsUpdatePage("تحديث إلزامي", update, "لازم تنزّل الإصدار ${update.versionName} عشان تكمل.") {
        DsLink("تحقق تاني", onCheck)
    }
}
