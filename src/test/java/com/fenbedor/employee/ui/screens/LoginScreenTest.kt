/*
 * Sign-in guards its fields: with the password left empty the screen shows its message and
 * onSignIn is never called.
 */
package com.fenbedor.employee.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenbedor.employee.data.AppState
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun emptyPasswordShowsMessageAndDoesNotSignIn() {
        var signedIn = false
        compose.setContent { LoginScreen(AppState(), { _, _ -> signedIn = true }, {}, {}) }
        compose.onNodeWithText("رقم الموظف").performTextInput("1024")
        compose.onNodeWithText("دخول").performClick()
        compose.onNodeWithText("اكتب رقم الموظف وكلمة المرور").assertExists()
        assertFalse(signedIn)
    }
}
