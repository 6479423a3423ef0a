/*
 * Chooses the app's whole screen from the view model's phase: a splash while booting, login or
 * password reset while signed out, and for a signed-in user a device-approval wait screen, a
 * forced update page or the tabbed shell. The route is kept as a saveable string name. It is
 * mapped to a Route and a bottom tab, and tab taps map back to the name. On top of the shell it
 * layers the avatar photo flow (sheet, camera or gallery launcher, preview, busy overlay, error
 * dialog), the sign-out confirmation and a dialog for acknowledging pending receipts. Side effects
 * keep the check-in reminder, the decoded avatar and the dark-mode preference in step with state.
 */
package com.fenbedor.employee.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil.compose.AsyncImage
import com.fenbedor.employee.AppContainer
import com.fenbedor.employee.BuildConfig
import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.data.ApkUpdater
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.data.Phase
import com.fenbedor.employee.data.Repository
import com.fenbedor.employee.data.StatementExport
import com.fenbedor.employee.domain.AppUpdateRow
import com.fenbedor.employee.domain.ChainRow
import com.fenbedor.employee.domain.CheckInReminder
import com.fenbedor.employee.domain.forcedUpdateFor
import com.fenbedor.employee.domain.updateForThisApp
import com.fenbedor.employee.notify.Reminders
import com.fenbedor.employee.ui.components.CropScreen
import com.fenbedor.employee.ui.components.GsComingSoon
import com.fenbedor.employee.ui.components.GsDarkSwitch
import com.fenbedor.employee.ui.components.GsDrawerRow
import com.fenbedor.employee.ui.components.GsSignOutDialog
import com.fenbedor.employee.ui.components.PhotoPreview
import com.fenbedor.employee.ui.components.PhotoSheet
import com.fenbedor.employee.ui.design.D
import com.fenbedor.employee.ui.design.DsAckDialog
import com.fenbedor.employee.ui.design.DsAwaitingScreen
import com.fenbedor.employee.ui.design.DsChangePasswordScreen
import com.fenbedor.employee.ui.design.DsDevicePendingScreen
import com.fenbedor.employee.ui.design.DsDevicesScreen
import com.fenbedor.employee.ui.design.DsDrawerBody
import com.fenbedor.employee.ui.design.DsExpenseScreen
import com.fenbedor.employee.ui.design.DsExpensesListScreen
import com.fenbedor.employee.ui.design.DsForceUpdateScreen
import com.fenbedor.employee.ui.design.DsHomeScreen
import com.fenbedor.employee.ui.design.DsLogScreen
import com.fenbedor.employee.ui.design.DsNotificationsScreen
import com.fenbedor.employee.ui.design.DsPenaltiesScreen
import com.fenbedor.employee.ui.design.DsProfileScreen
import com.fenbedor.employee.ui.design.DsShell
import com.fenbedor.employee.ui.design.DsTab
import com.fenbedor.employee.ui.design.DsUpdateScreen
import com.fenbedor.employee.ui.design.DsWeeklyLeaveScreen
import com.fenbedor.employee.ui.design.NoticeTarget
import com.fenbedor.employee.ui.screens.ForgotPasswordScreen
import com.fenbedor.employee.ui.screens.LoginScreen
import com.fenbedor.employee.ui.screens.PayslipScreen
import com.fenbedor.employee.ui.screens.SplashScreen
import com.fenbedor.employee.ui.theme.GsTheme
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun GsRoot(container: AppContainer, startOnNotifications: Boolean = false, onDarkChanged: (Boolean) -> Unit = {}) {
    // The factory builds AppViewModel from container.repository, and viewModel() hands back the
    // same instance on later recompositions, so boot and sign-in state are not rebuilt.
    val model: AppViewModel = viewModel(factory = viewModelFactory { initializer { AppViewModel(container.repository) } })
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var routeName by rememberSaveable { mutableStateOf(if (startOnNotifications) "NOTIFICATIONS" else "HOME") }

    // Re-schedules (or cancels) today's check-in reminder whenever the profile or attendance changes.
    LaunchedEffect(state.profile?.id, state.attendance, state.rules) {
        val profile = state.profile
        if (profile == null) { Reminders.cancelCheckIn(context); return@LaunchedEffect }
        val today = GsClock.now().toLocalDate()
        val day = today.toString()
        // LocalDate.toString is ISO yyyy-MM-dd, so the first seven characters are the yyyy-MM
        // month key used to look up that month's rules.
        val month = day.take(7)
        // Today counts as checked only if an attendance row matches both this employee's id and
        // today's date string.
        val checked = state.attendance.any { it.employeeId == profile.id && it.day == day }
        val rules = state.rulesFor(month)
        val shift = rules.shiftNameFor(
            profile.id, profile.shift, day, profile.siteId.orEmpty())
        // With no shift name for today, startMin stays null and is passed on as null.
        val startMin = shift?.let { rules.startOf(it) }
        val at = CheckInReminder.atMillis(
            today, startMin, checked, GsClock.nowInstant(), GsClock.CAIRO)
        // A null time from atMillis cancels any pending reminder; otherwise the reminder is
        // scheduled with the day and employee id.
        if (at == null) Reminders.cancelCheckIn(context)
        else Reminders.scheduleCheckIn(context, at, day, profile.id)
    }

    // Switches the SIGNED_OUT branch between the login and password-reset screens.
    var forgot by rememberSaveable { mutableStateOf(false) }
    // Shared by AppShell and openAttTab, so a jump into attendance can preselect a sub-tab.
    var attTab by rememberSaveable { mutableStateOf(0) }
    // The employee the per-user UI state below belongs to, saved with it.
    var stateOwner by rememberSaveable { mutableStateOf("") }
    var standaloneUpdate by remember { mutableStateOf<AppUpdateRow?>(null) }
    var showPhotoSheet by remember { mutableStateOf(false) }
    // A non-null value shows the confirm-or-cancel preview.
    var pickedPhoto by remember { mutableStateOf<Bitmap?>(null) }
    var photoBusy by remember { mutableStateOf(false) }
    var photoError by remember { mutableStateOf<String?>(null) }
    var avatar by remember { mutableStateOf<Bitmap?>(null) }

    // Keyed on path and timestamp so a replaced photo reloads; null bytes, an undecodable image or
    // a decode exception all leave avatar null.
    LaunchedEffect(state.profile?.avatarPath, state.profile?.avatarUpdatedAt) {
        avatar = container.repository.avatarBytes()
            ?.let { bytes -> runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull() }
    }

    // Camera captures are written here and shared with the camera app through FileProvider.
    val photoDir = remember { File(context.cacheDir, "photos").apply { mkdirs() } }
    // Kept because the TakePicture result only reports success, not the file it wrote.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }

    // Decodes the chosen image into the preview state.
    fun readPicked(uri: Uri) {
        // If the stream cannot be opened or decoded the result is null, which clears the preview
        // instead of showing an error.
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }.onSuccess { pickedPhoto = it }
            .onFailure { photoError = it.message }
    }

    // GetContent gives null when the user backs out, which is ignored.
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) readPicked(uri)
    }
    // A cancelled capture reports false, so the half-written file is never read.
    val cameraPicker = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) {
            cameraUri?.let { readPicked(it) }
        }
    }

    // Filters the latest update listing down to this app's package id; runs once when GsRoot
    // enters composition, and again from the forced-update page's "check again".
    suspend fun readUpdate() {
        standaloneUpdate = updateForThisApp(
            ApkUpdater.latest(container.baseUrl), Repository.PACKAGE_ID)
    }
    LaunchedEffect(Unit) { readUpdate() }
    val update = state.update ?: standaloneUpdate
    // valueOf throws on an unknown name; runCatching turns that into Route.HOME.
    val route = remember(routeName) { runCatching { Route.valueOf(routeName) }.getOrDefault(Route.HOME) }

    // Boot runs once here; the splash screen's retry calls boot again.
    LaunchedEffect(Unit) { model.boot() }
    // A switch into SIGNED_IN from SIGNED_OUT resets the route to HOME and clears the reset flag,
    // so a new session never resumes the previous screen. The phase seen last is saved with the
    // route, so a recreated activity and a boot into a kept session keep their route.
    var lastPhase by rememberSaveable { mutableStateOf(state.phase) }
    LaunchedEffect(state.phase) {
        if (state.phase == Phase.SIGNED_IN && lastPhase == Phase.SIGNED_OUT) {
            routeName = "HOME"
            forgot = false
        }
        lastPhase = state.phase
    }
    // Back from any non-home route returns HOME; on HOME the handler is off and the system handles
    // back.
    BackHandler(enabled = state.phase == Phase.SIGNED_IN && route != Route.HOME) {
        routeName = "HOME"
    }

    when (state.phase) {
        Phase.BOOTING -> SplashScreen(state) { model.boot() }
        Phase.SIGNED_OUT -> {
            if (forgot) ForgotPasswordScreen(
                "",
                onRequest = model::requestPasswordReset,
                onComplete = model::completePasswordReset,
                onBack = { forgot = false },
            ) else LoginScreen(
                state = state,
                onSignIn = model::signIn,
                onChangeFirstPassword = model::changeFirstPassword,
                onOpenForgotPassword = { forgot = true },
            )
        }
        Phase.SIGNED_IN -> {
            if (state.devicePending) {
                DsDevicePendingScreen(deviceModelName(), state.profile?.employeeNo.orEmpty(), { model.retryDeviceApproval() }, { model.signOut() })
            } else {
                // The dark setting lives in the private gs_ui preferences and is read only as the
                // initial value.
                val prefs = context.getSharedPreferences("gs_ui", Context.MODE_PRIVATE)
                var dark by rememberSaveable { mutableStateOf(prefs.getBoolean("dark", false)) }
                var harmonious by rememberSaveable { mutableStateOf(false) }
                // Also fires on first composition, so the host is told the stored value as soon as
                // the signed-in UI appears.
                LaunchedEffect(dark) { prefs.edit().putBoolean("dark", dark).apply(); onDarkChanged(dark) }
                val scope = rememberCoroutineScope()
                var comingSoon by rememberSaveable { mutableStateOf<String?>(null) }
                var confirmSignOut by rememberSaveable { mutableStateOf(false) }
                var updateUrl by rememberSaveable { mutableStateOf("") }
                val myId = state.profile?.id ?: ""
                var updateLabel by rememberSaveable { mutableStateOf("") }

                // A different signed-in employee starts from a clean per-user UI state; the same
                // employee in a recreated activity keeps it.
                LaunchedEffect(myId) {
                    if (myId == stateOwner) return@LaunchedEffect
                    stateOwner = myId
                    attTab = 0
                    updateUrl = ""
                    updateLabel = ""
                }

                // HOME and any route not listed highlight the FINGER tab.
                val tab = when (route) {
                    Route.EXPENSES -> DsTab.EXPENSE
                    Route.LEAVES -> DsTab.LEAVES
                    Route.ATTENDANCE -> DsTab.LOG
                    else -> DsTab.FINGER
                }
                // When forcedUpdateFor returns an update for the installed versionCode, only
                // UpdatePage is composed and the early return skips the shell, overlays and dialogs.
                val installedVersion = remember { installedVersionCode(context) }
                val forced = forcedUpdateFor(update, installedVersion)
                if (forced != null) {
                    GsTheme(dark) { UpdatePage(update = forced, onCheck = { scope.launch { readUpdate(); model.refresh() } }) }
                    return
                }

                // The harmonious switch swaps the tabbed shell for the calmer session view.
                if (harmonious) {
                    GsTheme(dark) { GsSessionRoot(container, harmonious) { harmonious = it } }
                    return
                }

                GsTheme(dark) {
                    SignedInScaffold(
                        active = tab,
                        dark = dark,
                        onDarkChange = { dark = it },
                        state = state, update = update, onGo = { routeName = it.name },
                        onHarmonious = { harmonious = true }, onSignOut = { confirmSignOut = true },
                        onTab = { t ->
                            routeName = when (t) {
                                DsTab.EXPENSE -> "EXPENSES"
                                DsTab.LEAVES -> "LEAVES"
                                DsTab.LOG -> "ATTENDANCE"
                                else -> "HOME"
                            }
                        },
                    ) {
                        // go stores the enum name so navigation survives rememberSaveable like the
                        // tab route.
                        AppShell(
                            route = route, state = state, model = model, context = context, update = update,
                            go = { routeName = it.name },
                            openAttTab = { t -> attTab = t; routeName = "ATTENDANCE" },
                            attTab = attTab, onAttTab = { attTab = it },
                            avatar = avatar,
                            onPickPhoto = { showPhotoSheet = true },
                            onSignOut = { confirmSignOut = true },
                            onError = { photoError = it },
                            openDrawer = it,
                        )
                    }
                }

                // Captured in a local so onConfirm uploads this bitmap even after pickedPhoto is
                // cleared.
                val preview = pickedPhoto
                if (showPhotoSheet) {
                    // Arguments in order: whether an avatar exists, then camera, gallery, remove
                    // and dismiss actions; each action closes the sheet first.
                    PhotoSheet(
                        avatar != null,
                        {
                            showPhotoSheet = false
                            runCatching {
                                // A timestamped name gives each capture its own file.
                                val out = File(photoDir, "camera-${System.currentTimeMillis()}.jpg")
                                // getUriForFile throws if no provider matches this authority and
                                // path; the failure becomes the error dialog.
                                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", out)
                                // Set before launch so the result callback knows which file to
                                // decode.
                                cameraUri = uri
                                cameraPicker.launch(uri)
                            }.onFailure { photoError = it.message }
                        },
                        {
                            showPhotoSheet = false
                            // A launch exception, such as no app handling image picks, shows a
                            // fixed message instead of crashing.
                            if (runCatching { galleryPicker.launch("image/*") }.exceptionOrNull() != null) {
                                photoError = "\u0627\u0644\u0645\u0639\u0631\u0636 \u0645\u0634 \u0645\u062a\u0627\u062d \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632 \u062f\u0647"
                            }
                        },
                        {
                            showPhotoSheet = false
                            // The overlay stays until the removeAvatar callback runs; a null error
                            // from it closes nothing and opens no dialog.
                            photoBusy = true
                            model.removeAvatar { error ->
                                photoBusy = false
                                photoError = error
                            }
                        },
                        { showPhotoSheet = false },
                    )
                }

                if (preview != null) {
                    // Composed after the shell, so the preview covers it.
                    Surface(color = D.page) {
                        PhotoPreview(
                            bitmap = preview,
                            onCancel = { pickedPhoto = null },
                            onConfirm = {
                                pickedPhoto = null
                                photoBusy = true
                                model.uploadAvatar(preview) { error ->
                                    photoBusy = false
                                    photoError = error
                                }
                            },
                        )
                    }
                }

                // Dimmed overlay while a photo upload/removal is running.
                if (photoBusy) {
                    // Composed after the preview, so the 35% black overlay and spinner sit on top
                    // of everything photo-related.
                    Surface(color = Color.Black.copy(alpha = 0.35f)) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                }

                // One dialog serves both photo errors and errors AppShell reports through onError;
                // dismissing clears the message.
                photoError?.let { msg ->
                    AlertDialog(
                        onDismissRequest = { photoError = null },
                        confirmButton = { TextButton(onClick = { photoError = null }) { Text("OK") } },
                        title = { Text("Error") },
                        text = { Text(msg) },
                    )
                }

                if (confirmSignOut) {
                    GsSignOutDialog(
                        { confirmSignOut = false },
                        {
                            confirmSignOut = false
                            // signOut changes the phase, which removes this whole signed-in
                            // branch.
                            model.signOut()
                        },
                    )
                }

                // Receipts are acknowledged one at a time: the dialog always shows the first,
                // labelled 1 of the list size, while the list is non-empty.
                val pendingReceipts = model.pendingReceipts
                if (pendingReceipts.isNotEmpty()) {
                    // These states exist only while receipts are pending, so they start fresh each
                    // time the list becomes non-empty.
                    val ackScope = rememberCoroutineScope()
                    var ackBusy by remember { mutableStateOf(false) }
                    var ackError by remember { mutableStateOf<String?>(null) }
                    val receipt = pendingReceipts.first()
                    // A previous failure message is cleared when a different receipt comes to the
                    // front.
                    LaunchedEffect(receipt.id) { ackError = null }
                    DsAckDialog(receipt, 1, pendingReceipts.size, ackBusy, ackError) {
                        ackScope.launch {
                            ackBusy = true
                            // acknowledgeReceipt returns an error message or null; the busy flag
                            // covers the suspended call.
                            ackError = model.acknowledgeReceipt(receipt)
                            ackBusy = false
                        }
                    }
                }

                comingSoon?.let { msg ->
                    GsComingSoon(msg, "") { comingSoon = null }
                }
            }
        }
    }
}

// The signed-in frame: DsShell with the bottom tabs and the side drawer around the routed content.
// When the update row asks for a forced update, a blocking update screen is shown and nothing else
// is drawn. A support dialog is drawn over everything while its flag is set.
@Composable
fun SignedInScaffold(
    active: DsTab, dark: Boolean, onDarkChange: (Boolean) -> Unit, onTab: (DsTab) -> Unit,
    state: AppState, update: AppUpdateRow?, onGo: (Route) -> Unit, onHarmonious: () -> Unit, onSignOut: () -> Unit,
    content: @Composable (openDrawer: () -> Unit) -> Unit,
) {
    var accountExpanded by remember { mutableStateOf(false) }
    var showSupport by remember { mutableStateOf(false) }
    val updateRow by remember { mutableStateOf<AppUpdateRow?>(null) }
    var gateVisible by remember { mutableStateOf(true) }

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
            versionName = BuildConfig.VERSION_NAME
        )
        // Returning early skips the shell, the back handlers, the crop sheet and the support
        // dialog for this composition.
        return
    }

    DsShell(
        activeTab = active,
        onSelectTab = onTab,
        drawerContent = { closeDrawer ->
            ModalDrawerSheet(
                drawerShape = RoundedCornerShape(topStart = 26.dp, bottomStart = 26.dp),
                drawerContainerColor = D.appBar
            ) {
                // Each navigation callback closes the drawer before switching the route. Both the
                // Events and Leaves entries lead to the "LEAVES" route. Support opens the dialog
                // instead of changing the route.
                DsDrawerBody(
                    state = state,
                    expanded = accountExpanded,
                    onToggleExpand = { accountExpanded = !accountExpanded },
                    onOpenAccount = { closeDrawer(); onGo(Route.ACCOUNT) },
                    onOpenPassword = { closeDrawer(); onGo(Route.CHANGE_PASSWORD) },
                    onOpenPenalties = { closeDrawer(); onGo(Route.PENALTIES) },
                    onOpenEvents = { closeDrawer(); onGo(Route.LEAVES) },
                    onOpenPayroll = { closeDrawer(); onGo(Route.PAYSLIP) },
                    onOpenSupport = { closeDrawer(); showSupport = true }
                )
                // The routes and settings the drawer body has no entry for.
                GsDrawerRow(Icons.Filled.DarkMode, "الوضع الليلي", trailing = { GsDarkSwitch(dark) { onDarkChange(!dark) } })
                GsDrawerRow(Icons.Filled.Devices, "الأجهزة") { closeDrawer(); onGo(Route.DEVICES) }
                if (state.chain.any { it.open && it.receivedAt == null })
                    GsDrawerRow(Icons.Filled.Inventory2, "بانتظار الاستلام") { closeDrawer(); onGo(Route.AWAITING) }
                if (update != null) GsDrawerRow(Icons.Filled.SystemUpdate, "تحديث التطبيق") { closeDrawer(); onGo(Route.UPDATE) }
                GsDrawerRow(Icons.Filled.Spa, "وضع هادئ") { closeDrawer(); onHarmonious() }
                GsDrawerRow(Icons.AutoMirrored.Filled.Logout, "تسجيل الخروج", color = Color(0xFFC62828)) { closeDrawer(); onSignOut() }
            }
        }
    ) { openDrawer -> content(openDrawer) }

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

// Routes the signed-in content. gsRootContent works on state holders, so this bridges GsRoot's
// route, attendance tab, state, avatar and photo-sheet flag to them and back.
@Suppress("UNUSED_PARAMETER")
@Composable
private fun AppShell(
    route: Route, state: AppState, model: AppViewModel, context: Context, update: AppUpdateRow?,
    go: (Route) -> Unit, openAttTab: (Int) -> Unit, attTab: Int, onAttTab: (Int) -> Unit,
    avatar: Bitmap?, onPickPhoto: () -> Unit, onSignOut: () -> Unit, onError: (String) -> Unit,
    openDrawer: () -> Unit,
) {
    val screen = remember(route) { mutableStateOf(route.name) }
    LaunchedEffect(screen.value) { if (screen.value != route.name) go(Route.valueOf(screen.value)) }
    val tab = remember(attTab) { mutableStateOf(attTab) }
    LaunchedEffect(tab.value) { if (tab.value != attTab) onAttTab(tab.value) }
    val sheetOpen = remember { mutableStateOf(false) }
    LaunchedEffect(sheetOpen.value) { if (sheetOpen.value) { sheetOpen.value = false; onPickPhoto() } }
    gsRootContent(
        route, screen, tab, model, context, rememberUpdatedState(state), update,
        remember { mutableStateOf<Bitmap?>(null) }.apply { value = avatar },
        remember { mutableStateOf<String?>(null) }, sheetOpen, openDrawer,
    )
}

private fun setScreen(screen: MutableState<String>, name: String) { screen.value = name }
// The versionCode of the installed build, as the package manager reports it.
private fun installedVersionCode(context: Context): Int =
    PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
private fun setAttendanceTab(attTab: MutableState<Int>, tab: Int) { attTab.value = tab }
private fun attendanceTab(attTab: MutableState<Int>): Int = attTab.value
private fun currentState(state: State<AppState>): AppState = state.value
private fun avatar(avatarBitmap: MutableState<Bitmap?>): Bitmap? = avatarBitmap.value

/*
 * Maps each Route value to one design screen and passes it the current AppState plus callbacks
 * into AppViewModel. Navigation works by handing the shared screen MutableState and a route name
 * string to setScreen. The attTab state chooses the tab the attendance log opens on, so every
 * caller sets the tab before it switches to ATTENDANCE. Home and account open the photo sheet by
 * resetting selectedId and raising sheetOpen. The attendance branch also builds a CSV export,
 * writes it into the app cache, and hands it to a share chooser through a FileProvider.
 */
// Draws the screen for the current route, with the state and callbacks each screen needs.
@Composable
private fun gsRootContent(
    route: Route,
    screen: MutableState<String>,
    attTab: MutableState<Int>,
    model: AppViewModel,
    context: Context,
    state: State<AppState>,
    updateStatus: AppUpdateRow?,
    avatarBitmap: MutableState<Bitmap?>,
    selectedId: MutableState<String?>,
    sheetOpen: MutableState<Boolean>,
    openDrawer: () -> Unit,
) {
    when (route) {
                // Home reads unreadCount from the same current state it passes in. Both navigation
                // lambdas are rebuilt each time this branch recomposes. openAttendance stores tab
                // 0 before it switches screen, so the log screen gets 0 as its initialTab.
                Route.HOME -> {
                    val openNotifications = { setScreen(screen, "NOTIFICATIONS") }
                    val openAttendance = { setAttendanceTab(attTab, 0); setScreen(screen, "ATTENDANCE") }
                    DsHomeScreen(
                        state = currentState(state),
                        unreadCount = currentState(state).unreadCount,
                        onOpenNotifications = openNotifications,
                        onOpenMenu = openDrawer,
                        onOpenAttendance = openAttendance,
                        onSubmitCityWeek = model::submitCityWeek,
                        onCheckIn = model::checkInPreflight,
                        onSubmitWeeklyLeave = model::submitWeeklyLeavePatterned,
                        onRetrySync = model::retrySync,
                        onDismissError = model::clearLastError,
                        onAcceptChain = model::acceptChainAssignment,
                        onRefresh = { model.refresh() },
                        avatarBitmap = avatar(avatarBitmap),
                        onChangePhoto = { selectedId.value = null; sheetOpen.value = true },
                        onCompanySchedule = model::saveCompanySchedule,
                        onReportIssue = { ReportCheckInIssue(model)(it).ifEmpty { null } },
                    )
                }
                // Skipping returns to HOME. The update status may be null and is passed through
                // unchanged.
                Route.UPDATE -> DsUpdateScreen(
                    status = updateStatus,
                    installedVersionCode = installedVersionCode(context),
                    onSkip = { setScreen(screen, "HOME") },
                )
                // onOpenList switches to EXPENSE_LIST, and that screen's onNewRequest returns to EXPENSES,
                // so the two screens move back and forth between each other.
                Route.EXPENSES -> DsExpenseScreen(
                    state = currentState(state),
                    unread = currentState(state).unreadCount,
                    onBell = { setScreen(screen, "NOTIFICATIONS") },
                    onMenu = openDrawer,
                    onRequest = RequestAdvance(model)::invoke,
                    onEdit = { id, amount -> EditAdvance(model)(id, amount).ifEmpty { null } },
                    onCancel = { id -> CancelAdvance(model)(id).ifEmpty { null } },
                    onRefresh = { model.refresh() },
                    onOpenList = { setScreen(screen, "EXPENSE_LIST") },
                )
                Route.EXPENSE_LIST -> DsExpensesListScreen(
                    state = currentState(state),
                    unread = currentState(state).unreadCount,
                    onBell = { setScreen(screen, "NOTIFICATIONS") },
                    onMenu = openDrawer,
                    onNewRequest = { setScreen(screen, "EXPENSES") },
                    onRefresh = { model.refresh() },
                )
                Route.LEAVES -> {
                    // A LaunchedEffect keyed on Unit runs once each time this branch enters
                    // composition. Leaving LEAVES and coming back pings the model again, but
                    // recompositions while the screen stays open do not.
                    LaunchedEffect(Unit) { model.pingScreenOpen(NoticeTarget.LEAVES) }
                    // The week's rest days are read again from the server each time the screen opens.
                    LaunchedEffect(Unit) { LoadWeeklyDayOff(model)(this) }
                    DsWeeklyLeaveScreen(
                        state = currentState(state),
                        unreadCount = currentState(state).unreadCount,
                        onOpenNotifications = { setScreen(screen, "NOTIFICATIONS") },
                        onOpenMenu = openDrawer,
                        onSubmitLeave = model::submitWeeklyLeavePatterned,
                    )
                }
                Route.ATTENDANCE -> {
                    // The lambda is remembered with context and the state holder as keys, so it
                    // survives recompositions. It reads currentState(state) only when invoked, so
                    // the CSV reflects the state at the moment of the tap, not when the lambda was
                    // created.
                    val exportMonth: (String) -> Unit = remember(context, state) {
                        { month ->
                            runCatching {
                                // runCatching catches any exception in these steps, from creating
                                // the directory to finding no share target, and drops it, so a
                                // failed export shows the user nothing. mkdirs returns false when
                                // the folder already exists, and that result is ignored.
                                val dir = File(context.cacheDir, "exports").apply { mkdirs() }
                                // The same fileName(month) names both the file and the share
                                // subject, so the two always match for a given month. writeText
                                // replaces any earlier export of that month in the cache.
                                val file = File(dir, StatementExport.fileName(month))
                                file.writeText(StatementExport.csv(currentState(state), month))
                                // The authority string must match a FileProvider registered for
                                // the app whose paths cover the exports cache folder. Otherwise
                                // getUriForFile throws and runCatching swallows the error.
                                val uri = FileProvider.getUriForFile(context, "com.fenbedor.golden_shine_app.fileprovider", file)
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/csv"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    putExtra(Intent.EXTRA_SUBJECT, StatementExport.fileName(month))
                                    // The read grant lets the app that receives the share open the
                                    // content URI without any storage permission of its own.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                // FLAG_ACTIVITY_NEW_TASK is added because context is only typed as
                                // Context and may not be an Activity. The chooser title is the
                                // fixed label in quotes.
                                context.startActivity(Intent.createChooser(intent, "كشف الشهر").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        }
                    }
                    // initialTab comes from attTab, which other branches set just before switching
                    // here: 0 from home, 1 for the log entry points, 5 for the expenses entry
                    // points.
                    DsLogScreen(
                        state = currentState(state),
                        unread = currentState(state).unreadCount,
                        onBell = { setScreen(screen, "NOTIFICATIONS") },
                        onMenu = openDrawer,
                        onLoadMonth = EnsureMonth(model)::invoke,
                        initialTab = attendanceTab(attTab),
                        onExport = exportMonth,
                        onRefresh = { model.refresh() },
                    )
                }
                // Back leads to ACCOUNT, the screen whose onOpenPayslip leads here.
                Route.PAYSLIP -> PayslipScreen(
                    state = currentState(state),
                    onSubmitTicket = model::submitPayslipTicket,
                    onBack = { setScreen(screen, "ACCOUNT") },
                    onRefresh = { model.refresh() },
                    onLoadMonth = EnsureMonth(model)::invoke,
                )
                Route.ACCOUNT -> {
                    // onOpenLog and onOpenExpenses reuse ATTENDANCE with tabs 1 and 5 instead of
                    // separate routes. onOpenHome also lands on ATTENDANCE, with tab 0, rather
                    // than on the HOME route.
                    DsProfileScreen(
                        state = currentState(state),
                        unreadCount = currentState(state).unreadCount,
                        onOpenNotifications = { setScreen(screen, "NOTIFICATIONS") },
                        onOpenMenu = openDrawer,
                        onOpenLog = { setAttendanceTab(attTab, 1); setScreen(screen, "ATTENDANCE") },
                        onOpenExpenses = { setAttendanceTab(attTab, 5); setScreen(screen, "ATTENDANCE") },
                        onOpenLeaves = { setScreen(screen, "LEAVES") },
                        onOpenPenalties = { setScreen(screen, "PENALTIES") },
                        onOpenPayslip = { setScreen(screen, "PAYSLIP") },
                        onOpenHome = { setAttendanceTab(attTab, 0); setScreen(screen, "ATTENDANCE") },
                        avatarBitmap = avatar(avatarBitmap),
                        onChangePhoto = { selectedId.value = null; sheetOpen.value = true },
                        onRefresh = { model.refresh() },
                    )
                }
                Route.PENALTIES -> {
                    // Penalties pings the model with the PROFILE target, once each time this
                    // branch enters composition.
                    LaunchedEffect(Unit) { model.pingScreenOpen(NoticeTarget.PROFILE) }
                    DsPenaltiesScreen(
                        unreadCount = currentState(state).unreadCount,
                        onOpenNotifications = { setScreen(screen, "NOTIFICATIONS") },
                        onBack = { setScreen(screen, "ACCOUNT") },
                        onRefresh = { model.refresh() },
                    )
                }
                // The filtered list is empty when no open chain item is missing a receipt time.
                // Confirming or extending calls the model directly.
                Route.AWAITING -> DsAwaitingScreen(
                    // السلاسل المفتوحة التي لم تُستلَم بعد.
                    chain = currentState(state).chain.filter { it.open && it.receivedAt == null },
                    onConfirmReceipt = model::confirmWear,
                    onExtendDue = model::extendWear,
                    onBack = { setScreen(screen, "HOME") },
                )
                Route.NOTIFICATIONS -> DsNotificationsScreen(
                    state = currentState(state),
                    unread = currentState(state).unreadCount,
                    onBell = { setScreen(screen, "NOTIFICATIONS") },
                    onMenu = openDrawer,
                    onBack = { setScreen(screen, "HOME") },
                    onMarkRead = { id -> model.markRead(id) },
                    onMarkAllRead = { model.markAllRead() },
                    onLoadLocalRejections = RefreshNow(model)::invoke,
                    onOpen = { target: NoticeTarget ->
                        when (target) {
                            // Targets map to routes the same way the profile buttons do. EXPENSES
                            // and LOG open ATTENDANCE on tabs 5 and 1, with the tab set first.
                            // MESSAGE has no screen and leaves navigation unchanged.
                            NoticeTarget.LEAVES -> setScreen(screen, "LEAVES")
                            NoticeTarget.EXPENSES -> { setAttendanceTab(attTab, 5); setScreen(screen, "ATTENDANCE") }
                            NoticeTarget.LOG -> { setAttendanceTab(attTab, 1); setScreen(screen, "ATTENDANCE") }
                            NoticeTarget.HOME -> setScreen(screen, "HOME")
                            NoticeTarget.PAYSLIP -> setScreen(screen, "PAYSLIP")
                            NoticeTarget.PROFILE -> setScreen(screen, "ACCOUNT")
                            NoticeTarget.MESSAGE -> {}
                        }
                    },
                )
                Route.CHANGE_PASSWORD -> {
                    // The phone is read at composition. A missing profile or phone gives an empty
                    // string, which is still passed to changePassword. onForgot and onBack both
                    // return to ACCOUNT.
                    val phone = currentState(state).profile?.phone.orEmpty()
                    DsChangePasswordScreen(
                        onChange = { old, new -> model.changePassword(phone, old, new) },
                        onForgot = { setScreen(screen, "ACCOUNT") },
                        onBack = { setScreen(screen, "ACCOUNT") },
                    )
                }
                // thisDeviceId is read from the model on each composition. Request, verify and
                // resend are model method references, so they reach the model in whatever order
                // the screen invokes them.
                Route.DEVICES -> DsDevicesScreen(
                    deviceId = model.thisDeviceId,
                    onLogoutElsewhere = model::requestLogoutOtherDevices,
                    onVerifyLogout = model::verifyLogoutDevices,
                    onResendLogoutOtp = model::resendLogoutDevicesOtp,
                    onBack = { setScreen(screen, "ACCOUNT") },
                )
            }
}

/*
 * Builds the single Compose screen shown for an admin or employee session from the view model's
 * AppState flow. Depending on the current variant, it shows a loading spinner that starts
 * bootstrap, the employee header with EmployeeScreen, or AdminScreen with an optional
 * chain-completion button. Flags remembered here drive overlays that are drawn after the Scaffold:
 * the avatar source dialog starts the camera or the gallery, the decoded bitmap opens the crop
 * dialog, and the cropped bytes go to the view model's upload call. An update check runs when the
 * session becomes authenticated, and a long-lived collector on the updater's events opens the
 * installer when a file is ready.
 */
/**
 * Single Compose entry point for admin and employee sessions. Owns:
 * - the top bar (title, harmonious toggle, update and sign-out buttons),
 * - the photo capture pipeline (camera / gallery → crop → upload),
 * - the in-app updater download / install flow,
 * - chain completion,
 * - sign-out confirmation.
 *
 * Everything else is delegated to [EmployeeScreen] / [AdminScreen].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GsSessionRoot(container: AppContainer, harmonious: Boolean, onToggleHarmonious: (Boolean) -> Unit = {}) {
    // The view model comes from the factory returned by AppViewModels for this container, so it
    // belongs to the current ViewModelStoreOwner and outlives recomposition. Each emission of its
    // ui flow recomposes this function with the new state.
    val model: AppViewModel = viewModel(factory = AppViewModels.factory(container))
    val state by model.ui.collectAsState()
    val strings = container.strings
    val context = LocalContext.current
    val scroll = rememberScrollState()

    // This is the key for the update-check effect. It is true for both signed-in variants, so
    // moving between them without passing through another state does not run the check again.
    val authed = state is AppState.EmployeeAuthed || state is AppState.AdminAuthed

    // ── Avatar uploader ────────────────────────────────────────────────
    var avatarSheet by remember { mutableStateOf(false) }
    // A non-null bitmap is what opens the crop dialog further down. Both cancel and save set it
    // back to null, which closes that dialog.
    var cropBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // True from the start of an upload or removal until its callback runs. It only draws a spinner
    // over the avatar and does not disable the camera button.
    var avatarBusy by remember { mutableStateOf(false) }
    // Single error slot shown by the dialog near the end. Avatar upload, avatar removal, camera
    // launch and update-download failures all write here, so a newer failure replaces a message
    // the user has not dismissed yet.
    var avatarError by remember { mutableStateOf<String?>(null) }
    // Remembers the URI given to TakePicture, because that contract only reports whether capture
    // succeeded, not where the photo was written.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }

    // ── Update flow state ───────────────────────────────────────────────
    var update by remember { mutableStateOf<AppUpdateRow?>(null) }
    // Either update button sets this to true. The event collector resets it on every updater
    // event, including Started, so the progress banner shows only until the first event arrives.
    var downloading by remember { mutableStateOf(false) }
    // Set only by a Done event and never cleared afterwards, so the reopen-installer banner stays
    // visible for the rest of this composition.
    var downloaded by remember { mutableStateOf<File?>(null) }

    // ── Chain completion ────────────────────────────────────────────────
    var chainBusy by remember { mutableStateOf(false) }
    // Message returned by completeChain and shown under the button. It is not cleared when a new
    // attempt starts, so the previous text stays until the new result replaces it.
    var chainMsg by remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition, so a running completeChain coroutine is cancelled if
    // GsSessionRoot leaves the composition.
    val scope = rememberCoroutineScope()

    // ── Sign-out confirm ────────────────────────────────────────────────
    var confirmSignOut by remember { mutableStateOf(false) }

    // ── Image / file pickers ────────────────────────────────────────────
    // Gallery pick and camera capture both feed the crop screen.
    val photoDir = context.cacheDir
    // GetContent returns null when the user backs out, and then nothing happens. Otherwise the
    // picked image is decoded at full size inside the result callback. A file that BitmapFactory
    // cannot decode is dropped without any message, and the crop dialog stays closed.
    val cropPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        if (uri != null) {
            // If openInputStream returns null the pick is ignored. The use block closes the stream
            // even if decoding throws.
            context.contentResolver.openInputStream(uri)?.use { input ->
                val bmp = BitmapFactory.decodeStream(input)
                if (bmp != null) {
                    cropBitmap = bmp
                }
            }
        }
    }
    // TakePicture writes the photo into the URI passed to launch and reports only true or false.
    // The image is therefore read back from cameraUri, which the camera button sets just before
    // launching.
    val camera = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        if (ok) {
            // The value is copied into a local so it can be smart-cast. A delegated state property
            // cannot be smart-cast to non-null.
            val uri: Uri? = cameraUri
            if (uri != null) {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val bmp = BitmapFactory.decodeStream(input)
                    if (bmp != null) {
                        cropBitmap = bmp
                    }
                }
            }
        }
    }

    // ── Lifecycle: check for updates on first auth ──────────────────────
    LaunchedEffect(authed) {
        // This runs each time authed becomes true. A failed result is ignored and leaves update as
        // it was, so no update button appears.
        if (authed) {
            val res = container.api.checkAppUpdate()
            if (res.isSuccess) {
                // A successful result may still hold null, which also means there is no update. A
                // non-null row shows the download icon and, when the row is mandatory, the
                // floating button.
                update = res.getOrNull()
            }
        }
    }

    // Keyed on Unit, so one collector lives for as long as GsSessionRoot is composed and is not
    // restarted when state changes.
    LaunchedEffect(Unit) {
        container.updater.events.collect { event ->
            downloading = false
            when (event) {
                is GsUpdater.DownloadEvent.Done -> {
                    // The file is stored and the installer opens right away. The success banner's
                    // button lets the user open the same file again later.
                    downloaded = event.file
                    container.updater.openInstaller(event.file)
                }
                is GsUpdater.DownloadEvent.Failed -> {
                    // Download failures reuse the avatar error dialog, with the updater's reason
                    // appended to the message.
                    avatarError = "فشل التحميل: ${event.reason}"
                }
                GsUpdater.DownloadEvent.Started -> Unit
            }
        }
    }

    Scaffold(
        floatingActionButton = {
            if (update != null && update!!.isMandatory) {
                // This button appears only for a mandatory update; non-mandatory updates are
                // offered only by the icon in the top bar. The non-null assertion inside onClick
                // reads update at click time.
                FloatingActionButton(
                    onClick = { downloading = true; container.updater.enqueueDownload(update!!) },
                    containerColor = GsBrand.Orange,
                    contentColor = Color.Black,
                ) {
                    Icon(Icons.Default.SystemUpdate, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text("  تحديث إلزامي")
                }
            }
        },
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Title and subtitle are worked out from the whole state by titleOf and
                        // subtitleOf, so they change with every state variant, including Loading.
                        Text(
                            titleOf(state, strings),
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = GsBrand.Cairo,
                        )
                        Text(
                            subtitleOf(state, strings),
                            style = MaterialTheme.typography.bodySmall,
                            color = GsBrand.TextSoft,
                            fontFamily = GsBrand.Cairo,
                        )
                    }
                },
                actions = {
                    // 🌈 Harmonious-mode toggle
                    Toggle(
                        label = "وضع هادئ",
                        checked = harmonious,
                        onToggle = { onToggleHarmonious(it) },
                    )
                    Row {
                        if (update != null) {
                            // The same download action as the floating button, offered for any
                            // update row whether it is mandatory or not. Tapping it again while a
                            // download runs enqueues it again, because nothing here checks
                            // downloading.
                            IconButton(onClick = { downloading = true; container.updater.enqueueDownload(update!!) }) {
                                Icon(Icons.Outlined.Download, contentDescription = "Update", tint = GsBrand.Orange)
                            }
                        }
                        // This only raises the confirmation flag; the view model's signOut is
                        // called from the dialog at the end.
                        IconButton(onClick = { confirmSignOut = true }) {
                            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "خروج", tint = GsBrand.TextSoft)
                        }
                    }
                },
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Update download banners.
                if (downloading) {
                    GsCard(
                        modifier = Modifier.fillMaxWidth(),
                        border = BorderStroke(1.dp, GsBrand.Orange.copy(alpha = 0.55f)),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(20.dp), color = GsBrand.Orange)
                            Spacer(Modifier.width(10.dp))
                            TextContent("جاري تحميل التحديث…")
                        }
                    }
                }
                // Shown once a Done event has arrived. The non-null assertion in the button relies
                // on this check, because downloaded is never reset to null.
                if (downloaded != null) {
                    GsCard(
                        modifier = Modifier.fillMaxWidth(),
                        border = BorderStroke(1.dp, GsBrand.Ok.copy(alpha = 0.55f)),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.CheckCircle, contentDescription = null, tint = GsBrand.Ok, modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(10.dp))
                            Column {
                                TextContent("تم التحميل. افتح ملف .msi لتثبيت آخر إصدار.")
                                Button(onClick = {
                                    container.updater.openInstaller(downloaded!!)
                                }) { TextContent("فتح المثبت") }
                            }
                        }
                    }
                }

                // 📸 Employee profile-photo header — visible only in employee mode.
                // Avatar + identity + a tap target to change the photo.
                if (state is AppState.EmployeeAuthed) {
                    // The explicit cast is backed by the is-check just above. It is needed because
                    // state is a delegated property and cannot be smart-cast.
                    val empState = state as AppState.EmployeeAuthed
                    // Harmonious mode picks header palette 1 and normal mode picks palette 0.
                    // Every colour in the card below comes from this header.
                    val header = GsBrand.profileHeaderOf(if (harmonious) 1 else 0)
                    // Only the exact role string "admin" gets the admin label. Any other value,
                    // including a different letter case, shows the employee label.
                    val roleLabel = if (empState.employee.role == "admin") "أدمن" else "موظف"

                    // ── Profile photo card ─────────────────────────────────────
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(header.cardContainerColor, MaterialTheme.shapes.large)
                            .border(1.dp, header.cardBorderColor, MaterialTheme.shapes.large)
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Avatar with camera button overlay.
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.size(76.dp)) {
                            AsyncImage(
                                model = empState.employee.avatarUrl,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .size(76.dp)
                                    .clip(CircleShape)
                                    .background(header.avatarContainerColor),
                            )
                            // The Box draws its children in order, so this spinner sits over the
                            // image and under the camera button.
                            if (avatarBusy) {
                                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(28.dp), color = header.accentColor)
                            }
                            // The button is pushed 28dp down inside the 76dp box so it overlaps
                            // the avatar's lower edge. It opens the source dialog even while an
                            // upload is still running.
                            FilledTonalIconButton(
                                onClick = { avatarSheet = true },
                                modifier = Modifier
                                    .size(30.dp)
                                    .offset(y = 28.dp),
                                colors = IconButtonDefaults.filledTonalIconButtonColors(
                                    containerColor = header.accentColor,
                                    contentColor = header.containerColor,
                                ),
                            ) {
                                Icon(
                                    Icons.Outlined.PhotoCamera,
                                    contentDescription = "اضف صورة",
                                    modifier = Modifier.size(16.dp),
                                )
                            }
                        }
                        Spacer(Modifier.width(4.dp))
                        // weight(1f) gives the name column the width that is left, which keeps the
                        // logout button at the end of the row.
                        Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
                            Text(
                                empState.employee.fullName,
                                fontFamily = GsBrand.Cairo,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleMedium,
                                color = header.textColor,
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "${empState.employee.employeeNo}  ·  ${empState.companyName}  ·  $roleLabel",
                                fontFamily = GsBrand.Cairo,
                                style = MaterialTheme.typography.bodySmall,
                                color = header.textColorSoft,
                            )
                            // Only null hides this line. An empty phone string still adds the
                            // spacer and an empty Text.
                            if (empState.employee.phone != null) {
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    empState.employee.phone,
                                    fontFamily = GsBrand.Cairo,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = header.textColorSoft,
                                )
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        Box(contentAlignment = Alignment.CenterEnd) {
                            LogoutIconButton(harmonious)
                        }
                    }
                }

                if (state is AppState.Loading) {
                    // The effect enters composition only while the state is Loading. It runs once
                    // each time the state enters that branch, and it is disposed once the state
                    // moves on.
                    LaunchedEffect(Unit) { model.bootstrap() }
                    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = GsBrand.Orange)
                    }
                }

                // The when with a bound subject gives a typed snapshot of state, or null. Only one
                // of the employee and admin screens can show, because state holds a single
                // variant.
                val authedEmp = when (val s = state) {
                    is AppState.EmployeeAuthed -> s
                    else -> null
                }
                if (authedEmp != null) {
                    EmployeeScreen(
                        employee = authedEmp.employee,
                        companyName = authedEmp.companyName,
                        companyTz = authedEmp.companyTz,
                        version = BuildConfig.VERSION_NAME,
                        harmonious = harmonious,
                        viewModel = model,
                    )
                }
                val authedAdmin = when (val s = state) {
                    is AppState.AdminAuthed -> s
                    else -> null
                }
                if (authedAdmin != null) {
                    AdminScreen(
                        owner = authedAdmin.owner,
                        company = authedAdmin.company,
                        version = BuildConfig.VERSION_NAME,
                        harmonious = harmonious,
                        hourlyRateMilli = authedAdmin.hourlyRateMilli,
                        viewModel = model,
                    )
                }

                // Chain completion: ignores taps while a completion is in flight.
                val chainRow: ChainRow? = authedAdmin?.pendingChain
                if (chainRow != null) {
                    // The chainBusy check means only one completeChain call runs at a time. Taps
                    // made before the coroutine finishes are ignored, not queued.
                    Button(onClick = {
                        if (!chainBusy) {
                            chainBusy = true
                            scope.launch {
                                // The returned text, or null, replaces the old message. null hides
                                // the line below the button.
                                chainMsg = model.completeChain(chainRow)
                                chainBusy = false
                            }
                        }
                    }) { TextContent("إكمال السلسلة") }
                    chainMsg?.let { TextContent(it) }
                }
            }
        }
    }

    // ── Avatar source picker ─────────────────────────────────────────
    if (avatarSheet) {
        // The three choices use the dialog slots: confirm opens the camera, dismiss opens the
        // gallery, and the text slot removes the photo. Tapping outside closes the dialog without
        // doing anything.
        AlertDialog(
            onDismissRequest = { avatarSheet = false },
            confirmButton = {
                TextButton(onClick = {
                    avatarSheet = false
                    runCatching {
                        // The same cache file name is used every time, so each capture overwrites
                        // the one before. The authority must match a FileProvider declared under
                        // that name; otherwise getUriForFile throws and the camera-unavailable
                        // message is shown.
                        val file = File(photoDir, "camera.jpg")
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                        cameraUri = uri
                        // runCatching also catches an exception thrown by launch itself, so a
                        // device without a camera app gets the same message.
                        camera.launch(uri!!)
                    }.onFailure {
                        avatarError = "الكاميرا مش متاحة على الجهاز ده"
                    }
                }) { Text("الكاميرا") }
            },
            dismissButton = {
                TextButton(onClick = {
                    avatarSheet = false
                    cropPicker.launch("image/*")
                }) { Text("المعرض") }
            },
            text = {
                TextButton(onClick = {
                    avatarSheet = false
                    avatarBusy = true
                    model.removeAvatar { err ->
                        avatarBusy = false
                        if (err != null) {
                            avatarError = err
                        }
                    }
                }) { Text("حذف الصورة") }
            },
        )
    }

    // ── Crop screen: cancel drops the bitmap, save uploads the cropped bytes ──
    cropBitmap?.let { bitmap ->
        Dialog(
            onDismissRequest = { cropBitmap = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // CropScreen gets its arguments by position: the bitmap, the cancel action, and the
            // save action that receives the cropped image bytes.
            CropScreen(
                bitmap,
                { cropBitmap = null },
                { bytes: ByteArray ->
                    cropBitmap = null
                    // The bitmap was cleared first, so the dialog closes at once and progress
                    // shows only as the spinner over the avatar. The result arrives through the
                    // callback, like the removal path.
                    avatarBusy = true
                    model.uploadAvatar(bytes) { err ->
                        avatarBusy = false
                        if (err != null) {
                            avatarError = err
                        }
                    }
                },
            )
        }
    }

    // A single dialog shows the current message. Dismissing it or tapping the button clears the
    // slot, which is what lets a later failure show again.
    avatarError?.let { message ->
        AlertDialog(
            onDismissRequest = { avatarError = null },
            confirmButton = {
                TextButton(onClick = { avatarError = null }) { Text("تمام") }
            },
            text = { Text(message) },
        )
    }

    // model.signOut runs only after confirmation. The flag is cleared first, so the dialog closes
    // whatever the call does to state.
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmSignOut = false
                    model.signOut()
                }) { Text("خروج") }
            },
            dismissButton = {
                TextButton(onClick = { confirmSignOut = false }) { Text("إلغاء") }
            },
            text = { Text("متأكد إنك عايز تخرج؟") },
        )
    }
}

/** "Manufacturer Model" with the first letter upper-cased. */
private fun deviceModelName(): String =
    "${Build.MANUFACTURER} ${Build.MODEL}".replaceFirstChar { it.uppercase() }.trim()
