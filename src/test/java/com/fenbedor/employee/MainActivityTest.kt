/*
 * The start as the program runs it: MainActivity against the stub backend (stubs/), pointed at it
 * through the gs.baseUrl setting. After sign-in the screen's text tree is printed, which is what
 * the README's run command shows.
 */
package com.fenbedor.employee

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.stub.StubServer
import java.time.YearMonth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each test launches the real MainActivity under Robolectric against a stub started just before
 * it. The empty compose rule is used because the activity comes from ActivityScenario, not from
 * the rule.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The port StubServer.start returns goes into gs.baseUrl before any activity launches, so the
     * app talks to this test's stub.
     */
    @Before fun startStub() { System.setProperty("gs.baseUrl", "http://127.0.0.1:${StubServer.start(0)}") }
    /**
     * The property is cleared so a later test never reads the address of a stopped stub.
     */
    @After fun stopStub() { StubServer.stop(); System.clearProperty("gs.baseUrl") }

    /**
     * A substring match on any node. If nothing shows within 15 seconds, waitUntil fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun startsOnTheSignInScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("رقم الموظف")
        compose.onNodeWithText("دخول").assertExists()
    }

    /**
     * Signs in with the stub's seeded 1001/pass1234 and waits for landsOn. It returns the scenario
     * so a test can recreate the activity.
     */
    private fun signIn(landsOn: String = "الأسبوع ده") = ActivityScenario.launch(MainActivity::class.java).also {
        waitFor("رقم الموظف")
        compose.onNodeWithText("رقم الموظف").performTextInput("1001")
        compose.onNodeWithText("كلمة المرور").performTextInput("pass1234")
        compose.onNodeWithText("دخول").performClick()
        waitFor(landsOn)
    }

    /**
     * single() asserts the stub lists exactly one update. The opened URL is expected to be the
     * base URL plus the APK path, and once the flag is lifted, checking again lets the user
     * through to home.
     */
    @Test fun aForcedUpdateDownloadsFromTheBackendAndLetsThroughOnceLifted() {
        StubServer.updates.single()["force_update"] = true
        signIn(landsOn = "تحديث إلزامي")
        compose.onNodeWithText("تحميل التحديث").performClick()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(System.getProperty("gs.baseUrl") + "/updates/golden-shine-124.apk", opened.dataString)
        StubServer.updates.single()["force_update"] = false
        compose.onNodeWithText("تحقق تاني").performClick()
        waitFor("الأسبوع ده")
    }

    @Test fun anInstalledBuildAtTheForcedVersionGoesOnHome() {
        val app = RuntimeEnvironment.getApplication()
        // Setting the installed version code to 124, the listed update's version, is enough for
        // the forced update to be skipped.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 124
        StubServer.updates.single()["force_update"] = true
        signIn()
        compose.onNodeWithText("تحديث إلزامي").assertDoesNotExist()
    }

    @Test fun aRecreatedActivityKeepsItsScreenAndTheLogTab() {
        val scenario = signIn()
        compose.onNodeWithContentDescription("القائمة").performClick()
        openFromDrawer("حسابي")
        openFromDrawer("بيانات الحساب")
        // The account's row, not the bottom tab: the log on its expenses tab.
        compose.onNode(hasText("المصاريف") and hasClickAction() and hasAnyAncestor(hasScrollAction()))
            .performSemanticsAction(SemanticsActions.OnClick)
        waitFor("السجل (")
        // The full label, count included, is kept, so the check after recreation compares the
        // exact text and not just the prefix.
        val count = compose.onNode(hasText("السجل (", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        scenario.recreate() // the view model is kept, and boots once more behind the splash
        compose.waitForIdle()
        waitFor(count)
        compose.waitForIdle()
        compose.onNodeWithText(count).assertExists()
    }

    /**
     * days repeats the payslip's rule: distinct days of e1's stub attendance in the previous Cairo
     * month. This makes the expected "days (n)" label exact.
     */
    @Test fun thePayslipAndTheLogCalendarLoadAnEarlierMonthAndPenaltiesKeepToThisOne() {
        signIn()
        val last = YearMonth.now(GsClock.CAIRO).minusMonths(1).toString()
        val days = StubServer.attendance.filter { it["employee_id"] == "e1" && (it["day"] as String).startsWith(last) }.map { it["day"] }.distinct().size
        compose.onNodeWithContentDescription("القائمة").performClick()
        openFromDrawer("كشف المرتب")
        compose.onNodeWithContentDescription("الشهر اللي فات").performClick()
        waitFor("أيام الحضور ($days)")

        openFromDrawer("السجل") // the bottom tab, by the same click action
        waitFor(GsClock.monthTitle(GsClock.monthKey()))
        // The first clickable sibling of the month title is taken as the previous-month arrow, so
        // this depends on the order the calendar lays out its buttons.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(GsClock.monthTitle(GsClock.monthKey()))))[0]
            .performSemanticsAction(SemanticsActions.OnClick) // the calendar's previous-month arrow
        waitFor(GsClock.monthTitle(last))

        openFromDrawer("بصمتي") // home, whose drawer has the only "الجزاءات" row
        compose.onNodeWithContentDescription("القائمة").performClick()
        openFromDrawer("الجزاءات")
        waitFor("جزاءات وخصومات")
        // After the calendar moved back a month, the penalties screen must still show the current
        // month's empty state.
        compose.onNodeWithText("مفيش جزاءات.").assertExists()
    }

    @Test fun signedInTheDrawerOpensLeavesThenPenalties() {
        signIn()
        println(textTree(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()))

        compose.onNodeWithContentDescription("القائمة").performClick()
        openFromDrawer("الإجازات والأحداث")
        waitFor("إجازتك الأسبوعية")

        compose.onNodeWithContentDescription("القائمة").performClick()
        openFromDrawer("الجزاءات")
        waitFor("مفيش جزاءات")
        compose.onNodeWithText("تلفيات", substring = true).assertExists()
    }

    private fun receiptGone() =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("تأكيد استلام المصاريف")).fetchSemanticsNodes().isEmpty() }

    @Test fun thePendingReceiptIsAcknowledgedFromItsDialog() {
        signIn()
        waitFor("تأكيد استلام المصاريف")
        compose.onNodeWithText("أكدت الاستلام").performClick()
        receiptGone()
        assertTrue((StubServer.chain.single { it["id"] == "c5" }["received_at"] as String).isNotBlank())
    }

    @Test fun darkModeIsKeptQuietModeSwapsTheViewAndSignOutAsksFirst() {
        signIn()
        compose.onNodeWithText("أكدت الاستلام").performClick()
        receiptGone()
        compose.onNodeWithContentDescription("القائمة").performClick()
        // The first toggleable node in the open drawer is taken as the dark-mode switch. The wait
        // then checks that the choice reached the "gs_ui" preferences.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        compose.waitUntil(5_000) { RuntimeEnvironment.getApplication().getSharedPreferences("gs_ui", 0).getBoolean("dark", false) }

        openFromDrawer("وضع هادئ")
        waitFor("فرع المعادي · موظف")
        compose.onNode(isToggleable()).performClick()
        waitFor("الأسبوع ده")

        compose.onNodeWithContentDescription("القائمة").performClick()
        openFromDrawer("تسجيل الخروج")
        // Backing out of the sign-out confirmation must leave the user on home, still signed in.
        compose.onNodeWithText("رجوع").performClick()
        compose.onNodeWithText("الأسبوع ده").assertExists()
        compose.onNodeWithContentDescription("القائمة").performClick()
        openFromDrawer("تسجيل الخروج")
        compose.onNodeWithText("اخرج").performClick()
        waitFor("رقم الموظف")
    }

    /** A GPS fix on the shadow location manager, 5 m accurate and taken now. */
    private fun fixAt(lat: Double, lon: Double) {
        // Setting the last known GPS location replaces any earlier fix, so each call moves the
        // device.
        val lm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        })
    }

    @Test fun homeCheckInTakesTheShadowFixTheSiteRadiusDecidesAndARefusalIsReported() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn()
        fixAt(29.9700, 31.2569) // about a kilometre north of the seeded site
        compose.onNodeWithText("تسجيل حضور").performClick()
        waitFor("أنت خارج نطاق المواقع")
        compose.onNodeWithText("بلّغ عن مشكلة في البصمة").performClick()
        waitFor("وصل البلاغ للإدارة")
        assertTrue((StubServer.issues.single()["message"] as String).startsWith("البصمة اترفضت: أنت خارج نطاق المواقع"))
        // The same longitude moved south to within the site's radius, so this check-in is
        // accepted.
        fixAt(29.9603, 31.2569)
        compose.onNodeWithText("تسجيل حضور").performClick()
        waitFor("اتسجل حضورك")
        waitFor("حضرت الساعة")
    }

    // The drawer row's own click action: a touch right after the opening swipe settles can be
    // taken by the drawer's drag handling under Robolectric's clock.
    private fun openFromDrawer(title: String) =
        compose.onNode(hasText(title) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Prints one line per node with text, indented by depth. Nodes without text add no indent: a
     * textless root whose child is "A" with child "B" prints "A" at depth 0 and "B" at depth 1.
     */
    private fun textTree(node: SemanticsNode, depth: Int = 0): String {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val line = if (text.isNullOrBlank()) "" else "  ".repeat(depth) + text + "\n"
        return line + node.children.joinToString("") { textTree(it, depth + if (line.isEmpty()) 0 else 1) }
    }
}
