/*
 * The signed-in frame of the Ds screens: a modal side drawer around a scaffold whose bottom bar
 * holds the four DsTab entries. DsShell owns the drawer state and hands out two lambdas: close to
 * the drawer content (so a row can shut it before navigating) and open to the screen content (its
 * menu button). DsDrawerBody fills the drawer: the employee header, an expandable account section
 * (account data, password) and the penalties, events, payroll and support rows, built from the
 * shared GsDrawerRow/GsDrawerSection.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.BeachAccess
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.ui.components.AssetImage
import com.fenbedor.employee.ui.components.GsDrawerRow
import com.fenbedor.employee.ui.components.GsDrawerSection
import com.fenbedor.employee.ui.theme.cairoFamily
import kotlinx.coroutines.launch

/** Drawer + bottom tabs around [content]; [content] gets the open-drawer action. */
@Composable
fun DsShell(
    activeTab: DsTab,
    onSelectTab: (DsTab) -> Unit,
    drawerContent: @Composable (closeDrawer: () -> Unit) -> Unit,
    content: @Composable (openDrawer: () -> Unit) -> Unit,
) {
    // The drawer starts closed whenever DsShell enters composition; remember keeps its open or
    // closed state across recompositions.
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // open() and close() suspend, so they run in this composition-bound scope.
    val scope = rememberCoroutineScope()
    // Both lambdas launch on the same scope and act on the same drawer state, so a close from the
    // drawer content and an open from the screen content always act on this one drawer.
    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = { drawerContent { scope.launch { drawer.close() } } },
    ) {
        // The inner padding includes the bottom bar's height; applying it to the Box keeps the
        // screen content from being drawn under the tabs.
        Scaffold(containerColor = D.page, bottomBar = { DsBottomBar(activeTab, onSelectTab) }) { pad ->
            Box(Modifier.padding(pad).fillMaxSize()) { content { scope.launch { drawer.open() } } }
        }
    }
}

/** The four tabs in enum order; the active one is drawn in the deep purple. */
@Composable
private fun DsBottomBar(active: DsTab, onSelect: (DsTab) -> Unit) {
    // The hairline is drawn first, so it marks the top edge between the content and the bar.
    Column(Modifier.fillMaxWidth().background(D.appBar)) {
        DsHairline()
        Row(Modifier.fillMaxWidth().height(64.dp), verticalAlignment = Alignment.CenterVertically) {
            // Tabs appear in DsTab's declaration order, so reordering the enum reorders the bar.
            // The when below has no else branch, so a new tab will not compile until it gets a
            // label and an icon here.
            DsTab.entries.forEach { t ->
                val ink = if (t == active) D.purpleDeep else D.muted
                val (label, icon) = when (t) {
                    DsTab.FINGER -> "بصمتي" to Icons.Filled.Fingerprint
                    DsTab.LOG -> "السجل" to Icons.Outlined.CalendarMonth
                    DsTab.LEAVES -> "الإجازات" to Icons.Outlined.BeachAccess
                    DsTab.EXPENSE -> "المصاريف" to Icons.Outlined.Payments
                }
                // Every cell has weight 1f, so all four share the width equally. Tapping the tab
                // that is already active still calls onSelect.
                Column(
                    Modifier.weight(1f).fillMaxHeight().clickable { onSelect(t) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon uses the label as its content description, so screen readers
                    // announce the tab name.
                    Icon(icon, label, Modifier.size(24.dp), tint = ink)
                    Text(
                        label, color = ink, fontSize = 11.sp, fontFamily = cairoFamily,
                        fontWeight = if (t == active) FontWeight.Bold else FontWeight.Normal, maxLines = 1,
                    )
                }
            }
        }
    }
}

/** Drawer content: who is signed in, then the navigation rows. */
@Composable
fun DsDrawerBody(
    state: AppState,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenPassword: () -> Unit,
    onOpenPenalties: () -> Unit,
    onOpenEvents: () -> Unit,
    onOpenPayroll: () -> Unit,
    onOpenSupport: () -> Unit,
) {
    // A null profile shows an empty name and number in the header.
    val profile = state.profile
    // The body scrolls, so the logo and the last rows stay reachable on short screens or with the
    // account section open.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 10.dp)) {
        Spacer(Modifier.height(24.dp))
        Row(Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar here gets no bitmap, only the name, a 52dp size and the purple colour.
            DsAvatar(profile?.name.orEmpty(), 52.dp, D.purple, null)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(profile?.name.orEmpty(), color = D.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                Text(profile?.employeeNo.orEmpty(), color = D.muted, fontSize = 12.sp, fontFamily = cairoFamily)
            }
        }
        // None of the rows in this body closes the drawer; any closing has to happen in the
        // callbacks passed in, for example with the closeDrawer lambda that DsShell hands to
        // drawerContent.
        GsDrawerSection("الحساب") {
            // The header row only folds the section; its two entries navigate.
            GsDrawerRow(
                Icons.Outlined.AccountCircle, "حسابي", onClick = onToggleExpand,
                trailing = { Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = D.muted) },
            )
            // The two sub-rows are composed only while expanded is true. That flag belongs to the
            // caller and changes only through onToggleExpand, so the fold state lasts as long as
            // the caller keeps it.
            if (expanded) Column(Modifier.padding(start = 18.dp)) {
                GsDrawerRow(Icons.Outlined.Person, "بيانات الحساب", onClick = onOpenAccount)
                GsDrawerRow(Icons.Outlined.Lock, "تغيير كلمة المرور", onClick = onOpenPassword)
            }
        }
        // Each row only calls its callback; the destinations are the caller's choice.
        GsDrawerSection("الشغل") {
            GsDrawerRow(Icons.Outlined.Gavel, "الجزاءات", onClick = onOpenPenalties)
            GsDrawerRow(Icons.Outlined.Event, "الإجازات والأحداث", onClick = onOpenEvents)
            GsDrawerRow(Icons.AutoMirrored.Outlined.ReceiptLong, "كشف المرتب", onClick = onOpenPayroll)
        }
        GsDrawerSection("المساعدة") {
            GsDrawerRow(Icons.Outlined.SupportAgent, "الدعم الفني", onClick = onOpenSupport)
        }
        Spacer(Modifier.height(20.dp))
        // align works here because the image sits directly in a Column, so it centres the fixed 64
        // by 20dp logo.
        AssetImage("images/stark_logo.png", Modifier.align(Alignment.CenterHorizontally).height(20.dp).width(64.dp))
        Spacer(Modifier.height(12.dp))
    }
}
