/*
 * Hosts the employee app's root screen: a string route picks which screen fills the DsShell, and
 * the shell's bottom tabs and side drawer change that route. When the update row asks for a forced
 * update, a blocking update screen is shown and nothing else is drawn. Picking a profile photo
 * goes through the system picker, then readPicked, then a crop sheet, and the cropped bitmap ends
 * up on the My Finger screen. A support dialog is drawn over everything while its flag is set.
 */
package com.fenbedor.employee.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.domain.AppUpdateRow
import com.fenbedor.employee.ui.components.decodePicked
import com.fenbedor.employee.ui.design.D
import com.fenbedor.employee.ui.design.DsDrawerBody
import com.fenbedor.employee.ui.design.DsForceUpdateScreen
import com.fenbedor.employee.ui.design.DsShell
import com.fenbedor.employee.ui.design.DsTab

@Composable
fun GsRoot(model: AppViewModel = viewModel(), onExit: () -> Unit = {}) {
    // "HOME" and any route not matched in gsRootContent both render DsMyFingerScreen, so an
    // unknown route falls back to the main page.
    var route by remember { mutableStateOf("HOME") }
    // Converted to a DsTab below, where any value above 2 counts as FINGER.
    var tabIndex by remember { mutableStateOf(0) } // 0..3 من LOG/LEAVES/EXPENSE/FINGER
    var langExpanded by remember { mutableStateOf(false) }
    var showSupport by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val appState by model.state.collectAsState()
    val updateRow by remember { mutableStateOf<AppUpdateRow?>(null) }
    var gateVisible by remember { mutableStateOf(true) }
    var secondaryPhoto by remember { mutableStateOf<Bitmap?>(null) }
    var photoError by remember { mutableStateOf<String?>(null) }
    // Holds the decoded photo and its source Uri. The crop sheet is shown only while both are
    // non-null.
    var pickedBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var pickedUri by remember { mutableStateOf<Uri?>(null) }

    // اختيار صورة من المعرض ثم قراءتها وفكّها
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // The Uri is stored before decoding, so a successful decode immediately meets the crop
            // sheet's two conditions. If decoding fails, only the Uri is set and no sheet appears.
            pickedUri = uri
            // Runs synchronously inside the picker result callback. It reports either an error
            // message or a bitmap through the two lambdas.
            readPicked(context, uri, { photoError = it }, { pickedBitmap = it })
        }
    }

    // ===== بوابة التحديث — قبل لمس النظام — تظهر فقط اذا الإدارة “فعّلت” forceUpdate =====
    val row = updateRow
    // All three must hold. Setting gateVisible to false lets the normal UI through even when a
    // forced-update row exists.
    if (row != null && row.forceUpdate && gateVisible) {
        // An enabled handler with an empty body swallows the system back press, so the gate cannot
        // be dismissed.
        BackHandler(true) { /* محجوز — مفيش رجوع */ }
        DsForceUpdateScreen(
            row = row,
            versionCode = 123,
            versionName = "2.28.29"
        )
        // Returning early skips the shell, the back handlers, the crop sheet and the support
        // dialog for this composition.
        return
    }

    // ===== Back داخلي آمن: كل شاشة فرعية ترجع للصفحة الأساسية (My Finger) — مفيش خروج تلقائي =====
    BackHandler(enabled = route != "HOME") { route = "HOME" }
    // ===== من الصفحة الأساسية زرار Back بينادي onExit =====
    // (لما route == "HOME" الـ BackHandler فوق يكون معطّل، فالـ BackHandler هنا يلتقط زرار الرجوع.)
    BackHandler(enabled = route == "HOME") { onExit() }

    // For example, tabIndex 2 gives DsTab.EXPENSE, and tabIndex 3 or higher gives DsTab.FINGER.
    val dsTab = when (tabIndex) {
        0 -> DsTab.LOG; 1 -> DsTab.LEAVES; 2 -> DsTab.EXPENSE; else -> DsTab.FINGER
    }

    DsShell(
        activeTab = dsTab,
        onSelectTab = { t ->
            val mappedTab = when (t) {
                // Only the LOG branch writes tabIndex. The other branches change the route alone.
                DsTab.FINGER -> "HOME"
                DsTab.LOG -> { tabIndex = 0; "ATTENDANCE" }
                DsTab.LEAVES -> "LEAVES"
                DsTab.EXPENSE -> "EXPENSES"
            }
            route = mappedTab
        },
        drawerContent = { closeDrawer ->
            ModalDrawerSheet(
                drawerShape = RoundedCornerShape(topStart = 26.dp, bottomStart = 26.dp),
                drawerContainerColor = D.appBar
            ) {
                // Each navigation callback closes the drawer before switching the route. Both the
                // Events and Leaves entries lead to the "LEAVES" route. Support opens the dialog
                // instead of changing the route.
                DsDrawerBody(
                    state = appState,
                    expanded = langExpanded,
                    onToggleExpand = { langExpanded = !langExpanded },
                    onOpenAccount = { closeDrawer(); route = "ACCOUNT" },
                    onOpenPassword = { closeDrawer(); route = "CHANGE_PASSWORD" },
                    onOpenPenalties = { closeDrawer(); route = "PENALTIES" },
                    onOpenEvents = { closeDrawer(); route = "LEAVES" },
                    onOpenPayroll = { closeDrawer(); route = "PAYSLIP" },
                    onOpenSupport = { closeDrawer(); showSupport = true }
                )
            }
        }
    ) { openDrawer ->
        gsRootContent(route, model, context, appState, updateRow, secondaryPhoto, pickedUri, photoError, openDrawer,
            setRoute = { route = it },
            onExit = onExit,
            onChangePhoto = {
                pickLauncher.launch(PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly))
            })
    }

    // Copied into a local val so the smart cast to non-null holds inside the call.
    val cropBitmap = pickedBitmap
    // Declared after the shell so the sheet is composed on top of it. Cancel and confirm both
    // clear the pending pair, and only confirm stores the result in secondaryPhoto.
    if (cropBitmap != null && pickedUri != null) {
        DsPhotoCropSheet(
            bitmap = cropBitmap,
            onCancel = { pickedBitmap = null; pickedUri = null },
            onConfirm = { cropped ->
                pickedBitmap = null; pickedUri = null
                secondaryPhoto = cropped
            }
        )
    }

    // A single-button dialog that closes either from its Close button or when dismissed outside.
    if (showSupport) {
        AlertDialog(
            onDismissRequest = { showSupport = false },
            confirmButton = {
                TextButton(onClick = { showSupport = false }) { Text("Close") }
            },
            text = { Text("Welcome To Support") },
            containerColor = Color.Black,
            titleContentColor = Color.White,
            textContentColor = Color.White
        )
    }
}

// ========== Root content per route (no system back handlers) ==========
@Composable
private fun gsRootContent(route: String, model: AppViewModel, context: android.content.Context, appState: AppState, updateRow: AppUpdateRow?, secondaryPhoto: Bitmap?, pickedUri: Uri?, photoError: String?, openDrawer: () -> Unit, setRoute: (String) -> Unit, onExit: () -> Unit, onChangePhoto: () -> Unit) {
    // Every sub-screen's back action calls setRoute("HOME"), which matches the root BackHandler
    // that resets the route to "HOME".
    when (route) {
        "CHANGE_PASSWORD" -> ChangePasswordScreen(onBack = { setRoute("HOME") })
        "PROFILE" -> ProfileScreen(onBack = { setRoute("HOME") }, onExit = onExit)
        "ATTENDANCE" -> AttendanceLogScreen(openDrawer = openDrawer, onFinger = { setRoute("HOME") }, onLeaves = { setRoute("LEAVES") }, onExpense = { setRoute("EXPENSES") })
        "LEAVES" -> LeaveEventsScreen(openDrawer = openDrawer, onFinger = { setRoute("HOME") })
        "EXPENSES" -> ExpensesScreen(openDrawer = openDrawer, onFinger = { setRoute("HOME") })
        else -> {
            // Only the passcode reset also returns to HOME. The other account actions forward
            // straight to the view model and leave the route unchanged.
            if (route == "PAYSLIP") PayslipScreen(onBack = { setRoute("HOME") })
            else if (route == "ACCOUNT") AccountScreen(state = appState, onBack = { setRoute("HOME") },
                onResetPasscode = { model.resetPasscode(); setRoute("HOME") },
                onResetFace = model::resetFace, onToggleBiometrics = model::toggleBiometrics,
                onThemeToggle = model::toggleTheme, onForgotEmail = model::openForgotEmail)
            else if (route == "PENALTIES") PenaltiesScreen(onBack = { setRoute("HOME") })
            else DsMyFingerScreen(
                state = appState, openDrawer = openDrawer,
                photo = secondaryPhoto,
                onCheckIn = model::checkIn, onCheckOut = model::checkOut,
                onChangePhoto = onChangePhoto)
        }
    }
}

/** يقرأ الصورة كـbytes ويفكّها — بيرفض البايتات التالفة برسالة واضحة. */
private fun readPicked(context: android.content.Context, uri: Uri, setPickError: (String?) -> Unit, setPickedBitmap: (Bitmap?) -> Unit) {
    // runCatching turns any thrown exception into null, and a null stream from openInputStream
    // also gives null, so both cases share the error message below. use closes the stream once the
    // bytes are read.
    val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    if (bytes == null) {
        setPickError("الصورة دي مش مقروءة. جرّب صورة تانية")
        return
    }
    // A null from decodePicked means the bytes are not a usable image, which is reported with the
    // same message as an unreadable file.
    val bmp = decodePicked(bytes)
    if (bmp == null) setPickError("الصورة دي مش مقروءة. جرّب صورة تانية")
    else setPickedBitmap(bmp)
}
