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
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.fenbedor.employee.AppContainer
import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.data.ApkUpdater
import com.fenbedor.employee.data.Phase
import com.fenbedor.employee.domain.AppUpdateRow
import com.fenbedor.employee.domain.CheckInReminder
import com.fenbedor.employee.domain.forcedUpdateFor
import com.fenbedor.employee.domain.updateForThisApp
import com.fenbedor.employee.notify.Reminders
import com.fenbedor.employee.ui.components.GsComingSoon
import com.fenbedor.employee.ui.components.GsSignOutDialog
import com.fenbedor.employee.ui.components.PhotoPreview
import com.fenbedor.employee.ui.components.PhotoSheet
import com.fenbedor.employee.ui.design.D
import com.fenbedor.employee.ui.design.DsAckDialog
import com.fenbedor.employee.ui.design.DsDevicePendingScreen
import com.fenbedor.employee.ui.design.DsTab
import com.fenbedor.employee.ui.screens.ForgotPasswordScreen
import com.fenbedor.employee.ui.screens.LoginScreen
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

    // Runs once when GsRoot enters composition, filtering the latest update listing down to this
    // app's package id.
    LaunchedEffect(Unit) {
        standaloneUpdate = updateForThisApp(
            ApkUpdater.latest("https://apk-updates.example"), "com.fenbedor.golden_shine_app")
    }
    val update = state.update ?: standaloneUpdate
    // valueOf throws on an unknown name; runCatching turns that into Route.HOME.
    val route = remember(routeName) { runCatching { Route.valueOf(routeName) }.getOrDefault(Route.HOME) }

    // Boot runs once here; the splash screen's retry calls boot again.
    LaunchedEffect(Unit) { model.boot() }
    // Every switch into SIGNED_IN resets the route to HOME and clears the reset flag, so a new
    // session never resumes the previous screen.
    LaunchedEffect(state.phase) {
        if (state.phase == Phase.SIGNED_IN) {
            routeName = "HOME"
            forgot = false
        }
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
                // Also fires on first composition, so the host is told the stored value as soon as
                // the signed-in UI appears.
                LaunchedEffect(dark) { prefs.edit().putBoolean("dark", dark).apply(); onDarkChanged(dark) }
                val scope = rememberCoroutineScope()
                var comingSoon by rememberSaveable { mutableStateOf<String?>(null) }
                var confirmSignOut by rememberSaveable { mutableStateOf(false) }
                var updateUrl by rememberSaveable { mutableStateOf("") }
                val myId = state.profile?.id ?: ""
                var updateLabel by rememberSaveable { mutableStateOf("") }

                // A different signed-in employee starts from a clean per-user UI state.
                LaunchedEffect(myId) {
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
                // When forcedUpdateFor returns an update for this value, only UpdatePage is
                // composed and the early return skips the shell, overlays and dialogs.
                val forced = forcedUpdateFor(update, 123)
                if (forced != null) {
                    GsTheme(dark) { UpdatePage(update = forced, onCheck = {}) }
                    return
                }

                GsTheme(dark) {
                    SignedInScaffold(
                        active = tab,
                        dark = dark,
                        onDarkChange = { dark = it },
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
