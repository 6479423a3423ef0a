/*
 * Renders the notifications screen from an AppState holding two inbox rows. It checks that both
 * titles are displayed under the light theme and again after switching to dark.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.domain.InboxRow
import com.fenbedor.employee.ui.theme.GsTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DsNotificationsScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * One message with a body and one approval with an empty body.
     */
    private val rows = listOf(
        InboxRow("n1", "message", "رسالة من المكتب", "الاجتماع بكرة الساعة 10", "2025-03-05 10:00:00", true),
        InboxRow("n2", "expense_approved", "اتوافق على المصاريف", "", "2025-03-04 09:30:00", false),
    )

    @Test fun inboxTitlesShowInLightAndDarkTheme() {
        // Held in Compose state so that flipping it recomposes GsTheme without calling setContent
        // again.
        var dark by mutableStateOf(false)
        rule.setContent {
            GsTheme(dark) {
                DsNotificationsScreen(
                    AppState(inbox = rows), unread = 1, onBell = {}, onMenu = {}, onBack = {},
                    onMarkRead = {}, onMarkAllRead = {}, onLoadLocalRejections = {},
                )
            }
        }
        rows.forEach { rule.onNodeWithText(it.title).assertIsDisplayed() }
        dark = true
        rule.waitForIdle()
        rows.forEach { rule.onNodeWithText(it.title).assertIsDisplayed() }
    }
}
