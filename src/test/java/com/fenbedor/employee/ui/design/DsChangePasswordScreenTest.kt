/*
 * Fills the change-password screen's three fields by their Arabic labels and presses save twice.
 * While the confirmation differs by one character nothing is sent. After the missing 9 is typed,
 * the callback receives the current and new passwords once.
 */
package com.fenbedor.employee.ui.design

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
class DsChangePasswordScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun sendsOldAndNewOnlyOnceTheRepeatMatches() {
        val sent = mutableListOf<Pair<String, String>>()
        rule.setContent {
            GsTheme(false) { DsChangePasswordScreen(onChange = { old, new -> sent += old to new; null }, onForgot = {}, onBack = {}) }
        }
        rule.onNodeWithText("كلمة السر الحالية").performTextInput("pass1234")
        rule.onNodeWithText("كلمة السر الجديدة").performTextInput("newpass9")
        rule.onNodeWithText("أكد كلمة السر الجديدة").performTextInput("newpass")
        rule.onNodeWithText("حفظ").performClick()
        rule.waitForIdle()
        assertEquals(emptyList<Pair<String, String>>(), sent)
        // performTextInput appends, so "newpass" plus "9" now matches the new password.
        rule.onNodeWithText("أكد كلمة السر الجديدة").performTextInput("9")
        rule.onNodeWithText("حفظ").performClick()
        rule.waitForIdle()
        assertEquals(listOf("pass1234" to "newpass9"), sent)
    }
}
