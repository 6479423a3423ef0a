/*
 * Walks the devices screen's logout-elsewhere flow with recording callbacks. The request button
 * calls onLogoutElsewhere, and the code typed in Arabic-Indic digits reaches onVerifyLogout. A
 * confirmation text is then shown, and onResendLogoutOtp is never called.
 */
package com.fenbedor.employee.ui.design

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenbedor.employee.ui.theme.GsTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DsDevicesScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun logoutElsewhereSendsTheTypedOtpToVerify() {
        val calls = mutableListOf<String>()
        rule.setContent {
            GsTheme(false) {
                DsDevicesScreen(
                    deviceId = "this-phone",
                    onLogoutElsewhere = { calls += "request"; null },
                    onVerifyLogout = { otp -> calls += "verify $otp"; null },
                    onResendLogoutOtp = { calls += "resend"; null },
                    onBack = {},
                )
            }
        }
        rule.onNodeWithText("تسجيل الخروج من الأجهزة التانية").performClick()
        rule.waitForIdle()
        // These digits must arrive as 482915, so the screen converts them before calling
        // onVerifyLogout.
        rule.onNodeWithText("كود التأكيد").performTextInput("٤٨٢٩١٥")
        rule.onNodeWithText("تأكيد").performClick()
        rule.waitForIdle()
        assertEquals(listOf("request", "verify 482915"), calls)
        rule.onNodeWithText("اتقفل حسابك على الأجهزة التانية").assertIsDisplayed()
    }
}
