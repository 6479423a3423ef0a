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
package com.fenbedor.employee.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.CheckCircle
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.fenbedor.employee.AppContainer
import com.fenbedor.employee.BuildConfig
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.domain.AppUpdateRow
import com.fenbedor.employee.domain.ChainRow
import com.fenbedor.employee.ui.components.CropScreen
import java.io.File
import kotlinx.coroutines.launch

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
fun GsRoot(container: AppContainer, harmonious: Boolean, onToggleHarmonious: (Boolean) -> Unit = {}) {
    // The view model comes from the factory returned by Slf for this container, so it belongs to
    // the current ViewModelStoreOwner and outlives recomposition. Each emission of its ui flow
    // recomposes this function with the new state.
    val model: AppViewModel = viewModel(factory = Slf.factory(container))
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
    // GsRoot leaves the composition.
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

    // Keyed on Unit, so one collector lives for as long as GsRoot is composed and is not restarted
    // when state changes.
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
                    contentColor = androidx.compose.ui.graphics.Color.Black,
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
                    val idx = if (harmonious) 1 else 0
                    val header = GsBrand.profileHeaderOf(idx)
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
                                empState.employee.full_name,
                                fontFamily = GsBrand.Cairo,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleMedium,
                                color = header.textColor,
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "${empState.employee.org_code}  ·  ${empState.companyName}  ·  $roleLabel",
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
                        br = authedEmp.employee,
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
