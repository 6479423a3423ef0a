/*
 * Provides the app's persistent frame: a modal side drawer plus a four-slot bottom bar around the
 * screen content, along with the drawer's rows, sections, night-mode switch, dialogs and
 * social-link badges. GsShell owns the drawer state and passes two lambdas: one that closes the
 * drawer to the drawer content, and one that opens it to the "More" slot of GsBottomBar.
 * GsDrawerBody builds the drawer from AppState through GsDrawerSection and GsDrawerRow. The
 * colours come from Gs, and the host supplies every navigation action as a callback.
 */
package com.fenbedor.employee.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.ui.theme.Gs
import com.fenbedor.employee.ui.theme.LocalGsDark
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
//  GsShell — الإطار الدائم لكل الشاشات: درج جانبي (مشغّل من أيقونة "المزيد"
//  على الشريط السفلي) + شريط سفلي بأربع خانات (الرئيسية، حسابي،
//  الإشعارات، المزيد).
// ---------------------------------------------------------------------------

@Composable
fun GsShell(
    current: BarItem, unread: Int,
    drawerContent: @Composable (() -> Unit) -> Unit,
    onHome: () -> Unit, onAccount: () -> Unit, onNotifications: () -> Unit,
    bottomInset: Int = 0,
    content: @Composable () -> Unit,
) {
    // The drawer always starts closed; remember keeps its open/closed state across recompositions.
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // open() and close() on the drawer state are suspend functions, so they are launched in this
    // composition-bound scope rather than called directly.
    val scope = rememberCoroutineScope()
    // drawerContent receives a close lambda, so a drawer row can shut the drawer after running its
    // own action.
    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = { drawerContent { scope.launch { drawer.close() } } },
    ) {
        Column(Modifier.fillMaxWidth().background(Gs.bg)) {
            // weight(1f) gives the content all height left after the bar, which keeps the bar
            // pinned to the bottom.
            Box(Modifier.weight(1f)) { content() }
            // "More" opens the drawer instead of navigating, so it has no host callback of its
            // own.
            GsBottomBar(
                current = current, unread = unread,
                onHome = onHome, onAccount = onAccount, onNotifications = onNotifications,
                onMore = { scope.launch { drawer.open() } },
                bottomInset = bottomInset,
            )
        }
    }
}

/**
 * Lays out four equal-width slots; `current` decides which slot is styled active, and only the
 * notifications slot carries the unread badge.
 */
@Composable
fun GsBottomBar(
    current: BarItem, unread: Int,
    onHome: () -> Unit, onAccount: () -> Unit, onNotifications: () -> Unit, onMore: () -> Unit,
    bottomInset: Int = 0,
) {
    Column(Modifier.fillMaxWidth().background(Gs.surface)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Gs.line))
        // The row grows by bottomInset and pads its bottom by the same amount, so the slots always
        // get 70dp. For example, an inset of 24 gives a 94dp row with 24dp of bottom padding.
        Row(
            Modifier.fillMaxWidth()
                .height((bottomInset + 70).dp)
                .padding(bottom = bottomInset.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Active slots show the filled icon and inactive ones the outlined icon.
            BarSlot("الرئيسية", if (current == BarItem.HOME) Icons.Filled.Home else Icons.Outlined.Home, current == BarItem.HOME, Modifier.weight(1f), onHome)
            BarSlot("حسابي", if (current == BarItem.ACCOUNT) Icons.Filled.AccountCircle else Icons.Outlined.AccountCircle, current == BarItem.ACCOUNT, Modifier.weight(1f), onAccount)
            BarSlot("الإشعارات", if (current == BarItem.NOTIFICATIONS) Icons.Filled.Notifications else Icons.Outlined.Notifications, current == BarItem.NOTIFICATIONS, Modifier.weight(1f), onNotifications, badge = unread)
            // The menu icon is the same in both states; only the label weight, colour and dot show
            // that it is active.
            BarSlot("المزيد", Icons.Filled.Menu, current == BarItem.MORE, Modifier.weight(1f), onMore)
        }
    }
}

@Composable
private fun BarLabel(label: String, active: Boolean) {
    // softWrap=false with maxLines=1 keeps each label on one line inside its narrow slot.
    Text(label, color = if (active) Gs.ink else Gs.muted, fontSize = 10.5.sp, fontWeight = if (active) FontWeight.ExtraBold else FontWeight.Normal, textAlign = TextAlign.Center, lineHeight = 15.sp, softWrap = false, maxLines = 1)
}

@Composable
private fun BarSlot(label: String, icon: ImageVector, active: Boolean, modifier: Modifier, onClick: () -> Unit, badge: Int = 0) {
    // The same tint is used for the icon and, through BarLabel, for the label, so both switch
    // together.
    val ink = if (active) Gs.ink else Gs.muted
    Column(
        modifier.fillMaxHeight().clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed 24dp box lets the badge overlap the icon's top-end corner without changing the
        // slot's height.
        Box(Modifier.height(24.dp), contentAlignment = Alignment.Center) {
            Icon(icon, label, Modifier.size(24.dp), tint = ink)
            // Zero or negative counts show no badge, and counts above 9 are capped: 7 shows "7",
            // while 12 shows "9+".
            if (badge > 0) Badge(
                modifier = Modifier.align(Alignment.TopEnd).offset(x = (-8).dp, y = (-6).dp),
                containerColor = Gs.danger, contentColor = Color.White,
            ) { Text(if (badge > 9) "9+" else badge.toString(), fontSize = 9.sp, fontWeight = FontWeight.Bold) }
        }
        Spacer(Modifier.height(2.dp))
        BarLabel(label, active)
        Spacer(Modifier.height(3.dp))
        // The dot is always laid out and is only transparent when inactive, so switching slots
        // does not shift the labels.
        Box(Modifier.size(4.dp).clip(CircleShape).background(if (active) Gs.gold else Color.Transparent))
    }
}

@Composable
fun GsDrawerRow(icon: ImageVector, title: String, subtitle: String? = null, color: Color? = null,
                trailing: @Composable (() -> Unit)? = null, onClick: (() -> Unit)? = null) {
    // clip comes before clickable so the ripple follows the rounded corners; rows without onClick
    // get no click handling at all.
    val mod = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
        .let { if (onClick != null) it.clickable(onClick = onClick) else it }
    // A given colour tints both the icon and the title, while the subtitle always stays muted.
    val ink = color ?: Gs.ink
    Row(mod.padding(horizontal = 10.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        // The content description is null because the title text beside the icon already labels
        // the row.
        Icon(icon, null, Modifier.size(21.dp), tint = ink)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The subtitle and its spacer are skipped when it is null, empty or only whitespace.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = Gs.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
            }
        }
        // Because the text column takes the remaining weight, any trailing composable sits at the
        // far end of the row.
        trailing?.invoke()
    }
}

@Composable
fun GsDrawerSection(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Text(title, Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = Gs.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/** تحويل الوضع الليلي. */
@Composable
fun GsDarkSwitch(dark: Boolean, onToggle: () -> Unit) {
    // The new checked value is ignored and onToggle is called instead, so the switch only moves
    // when the caller flips `dark`.
    Switch(
        checked = dark, onCheckedChange = { onToggle() },
        colors = SwitchDefaults.colors(
            checkedThumbColor = Gs.gold, checkedTrackColor = Gs.navy,
        ),
    )
}

@Composable
fun GsComingSoon(title: String, note: String, onDismiss: () -> Unit) {
    // There is a single button, and both it and tapping outside call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss, shape = RoundedCornerShape(26.dp), containerColor = Gs.surface,
        modifier = Modifier.border(1.2.dp, Gs.gold, RoundedCornerShape(26.dp)),
        confirmButton = { TextButton({ onDismiss() }, modifier = Modifier.pressable()) { ShellComposableSingletons.comingSoonButtonLabel(this) } },
        title = { Text(title, color = Gs.ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold) },
        text = { Text(note, color = Gs.muted, fontSize = 14.sp) },
    )
}

/** تأكيد تسجيل الخروج. */
@Composable
fun GsSignOutDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Only the confirm button calls onConfirm; the dismiss button and tapping outside both call
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss, shape = RoundedCornerShape(26.dp), containerColor = Gs.surface,
        modifier = Modifier.border(1.2.dp, Gs.gold, RoundedCornerShape(26.dp)),
        confirmButton = { TextButton({ onConfirm() }, modifier = Modifier.pressable()) { ShellComposableSingletons.signOutConfirmLabel(this) } },
        dismissButton = { TextButton(onDismiss, modifier = Modifier.pressable()) { ShellComposableSingletons.signOutDismissLabel(this) } },
        title = { ShellComposableSingletons.signOutTitle() }, text = { ShellComposableSingletons.signOutText() },
    )
}

// ---------------------------------------------------------------------------
//  محتوى الدرج.
// ---------------------------------------------------------------------------

@Composable
fun GsDrawerBody(state: AppState, dark: Boolean, onToggleDark: () -> Unit, onSignOut: () -> Unit, onTeamChat: () -> Unit, onExtraShifts: () -> Unit, onEmployeeFile: () -> Unit = {}) {
    Column(Modifier.fillMaxSize()) {
        // Only this weighted inner column scrolls, so the logo footer below stays fixed at the
        // drawer's bottom.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(24.dp))
            // A missing profile shows an empty name rather than failing.
            Text(state.profile?.name.orEmpty(), Modifier.padding(horizontal = 20.dp), color = Gs.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(10.dp))

            Column(Modifier.padding(horizontal = 10.dp)) {
                GsDrawerSection("الحساب والإعدادات") {
                    GsDrawerRow(Icons.Filled.DarkMode, "الوضع الليلي", trailing = { GsDarkSwitch(dark, onToggleDark) })
                    // pendingSync decides the icon, subtitle and colour together. With 3 the
                    // subtitle reads "بانتظار الإرسال: 3"; with 0 or less it shows the all-sent
                    // text. The row has no onClick, so it is display only.
                    GsDrawerRow(
                        if (state.pendingSync > 0) Icons.Filled.CloudOff else Icons.Filled.CloudDone,
                        "المزامنة",
                        if (state.pendingSync > 0) "بانتظار الإرسال: ${state.pendingSync}" else "كل شيء مُرسل",
                        color = if (state.pendingSync > 0) Color(0xFFEF6C00) else Color(0xFF2E7D32),
                    )
                    // onEmployeeFile defaults to an empty lambda, so this row stays clickable even
                    // when the caller gives no action.
                    GsDrawerRow(Icons.Filled.Badge, "ملف الموظف", "بياناتك الرسمية عند المكتب", onClick = onEmployeeFile)
                    GsDrawerRow(Icons.Filled.Logout, "تسجيل الخروج", color = Color(0xFFC62828), onClick = onSignOut)
                }
                GsDrawerSection("التواصل") {
                    GsDrawerRow(Icons.Filled.Forum, "محادثة الفريق", "مجموعة المشرف العام", onClick = onTeamChat)
                }
                GsDrawerSection("التطبيقات") {
                    // This row is wired to onExtraShifts.
                    GsDrawerRow(Icons.Filled.MoreTime, "التطبيقات", "تابع طلباتك", onClick = onExtraShifts)
                }
                GsDrawerSection("التطبيق") { ShellComposableSingletons.appSectionContent() }
                GsDrawerSection("تابعنا") { ShellComposableSingletons.followUsContent() }
            }
        }

        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // In dark mode the logo gets a white rounded backing; otherwise it is drawn with no
            // extra modifier.
            Box(if (LocalGsDark.current) Modifier.clip(RoundedCornerShape(8.dp)).background(Color.White).padding(horizontal = 8.dp, vertical = 4.dp) else Modifier) {
                AssetImage("images/stark_logo.png", Modifier.height(20.dp).width(64.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}

// ---------------------------------------------------------------------------
//  روابط التواصل الاجتماعي.
// ---------------------------------------------------------------------------

internal data class SocialLink(
    val title: String,
    val url: String,
    val color: Color,
    val icon: ImageVector? = null,
    val letters: String? = null,
)

/**
 * Each entry gives either an icon or fallback letters; SocialBadge draws the letters only when
 * icon is null.
 */
internal val SOCIAL_LINKS = listOf(
    SocialLink("فيسبوك", "https://www.facebook.com/example.company/", Color(0xFF1877F2), Icons.Filled.Facebook),
    SocialLink("لينكدإن", "https://www.linkedin.com/company/example-company/", Color(0xFF0A66C2), letters = "in"),
    SocialLink("تيك توك", "https://www.tiktok.com/@example.company", Color(0xFF111111), Icons.Filled.MusicNote),
    SocialLink("واتساب", "https://wa.me/15550100000", Color(0xFF25D366), Icons.Filled.Chat),
    SocialLink("الموقع", "https://company.example", Color(0xFF0D2B45), Icons.Filled.Language),
)

@Composable
internal fun SocialBadge(link: SocialLink) {
    /**
     * The context from the composition is used to start the view intent.
     */
    val context = LocalContext.current
    Column(
        Modifier
            .widthIn(min = 52.dp)
            .clickable {
                // runCatching swallows failures from startActivity, such as no installed app that
                // can open the URL, so a tap never crashes the drawer.
                runCatching {
                    // FLAG_ACTIVITY_NEW_TASK allows starting the activity when the composition's
                    // context is not an Activity.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 40dp circle filled with the link's colour holds either the white icon or the white
        // letters.
        Box(Modifier.size(40.dp).clip(CircleShape).background(link.color), contentAlignment = Alignment.Center) {
            if (link.icon != null) Icon(link.icon, link.title, Modifier.size(20.dp), tint = Color.White)
            else Text(link.letters.orEmpty(), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(4.dp))
        // maxLines=1 keeps titles of different lengths from making badges in a row uneven in
        // height.
        Text(link.title, color = Gs.muted, fontSize = 11.sp, maxLines = 1)
    }
}
