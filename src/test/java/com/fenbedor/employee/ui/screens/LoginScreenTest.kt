/*
 * Sign-in guards its fields: with the password left empty the screen shows its message and
 * onSignIn is never called. The first-login card starts with empty fields of its own.
 */
package com.fenbedor.employee.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenbedor.employee.data.AppState
import org.junit.Assert.assertEquals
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
        // Only the sign-in lambda is observed; it would flip signedIn if the screen let the empty
        // password through.
        compose.setContent { LoginScreen(AppState(), { _, _ -> signedIn = true }, {}, {}) }
        compose.onNodeWithText("رقم الموظف").performTextInput("1024")
        // Only the employee number was typed, so pressing sign-in shows the validation message
        // instead of calling back.
        compose.onNodeWithText("دخول").performClick()
        compose.onNodeWithText("اكتب رقم الموظف وكلمة المرور").assertExists()
        assertFalse(signedIn)
    }

    @Test
    fun theFirstLoginCardHandsOnTheNewPasswordTypedTwice() {
        // State the test can replace: the sign-in callback swaps in an AppState with
        // mustChangePassword set, which recomposes the screen into the first-login card.
        var state by mutableStateOf(AppState())
        var changed: String? = null
        compose.setContent { LoginScreen(state, { _, _ -> state = AppState(mustChangePassword = true) }, { changed = it }, {}) }
        compose.onNodeWithText("رقم الموظف").performTextInput("1002")
        compose.onNodeWithText("كلمة المرور").performTextInput("1002")
        compose.onNodeWithText("دخول").performClick()
        compose.onNodeWithText("كلمة المرور الجديدة").performTextInput("new-pass-1")
        // Both new fields match, so save hands the new password to the third callback; the old
        // 1002 typed above is not what arrives.
        compose.onNodeWithText("أكّد كلمة المرور").performTextInput("new-pass-1")
        compose.onNodeWithText("حفظ").performClick()
        assertEquals("new-pass-1", changed)
    }
}
