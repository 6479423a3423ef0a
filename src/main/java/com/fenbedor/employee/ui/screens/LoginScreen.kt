/*
 * The sign-in screen: employee number and password, with a link to the password reset. An empty
 * field is answered with a message here and never reaches onSignIn. When the state says the
 * account is on its first login, the same card asks for a new password (typed twice) and hands it
 * to onChangeFirstPassword instead. Server errors come back through the state's last error.
 * AuthField and AuthPage are shared with the reset screen.
 */
package com.fenbedor.employee.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.ui.components.AssetImage
import com.fenbedor.employee.ui.design.D
import com.fenbedor.employee.ui.design.DsCard
import com.fenbedor.employee.ui.design.DsLink
import com.fenbedor.employee.ui.design.DsPrimaryButton
import com.fenbedor.employee.ui.theme.cairoFamily

/**
 * LoginScreen keeps every field's text in remembered local state, and only the three callbacks
 * leave the screen. Which form shows is read from state.mustChangePassword on every composition,
 * so when that flag flips the change form takes the sign-in fields' place within the same card.
 */
@Composable
fun LoginScreen(
    state: AppState,
    onSignIn: (String, String) -> Unit,
    onChangeFirstPassword: (String) -> Unit,
    onOpenForgotPassword: () -> Unit,
) {
    // These remembers sit above the branch, so the sign-in values survive while the first-login
    // form is shown, and the same holds in reverse.
    var employeeNo by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    // A local check's message; it wins over the state's error until the next tap.
    var message by remember { mutableStateOf<String?>(null) }
    // This is read fresh on each recomposition and is never set here, so the mode changes only
    // when whoever owns the state changes it.
    val first = state.mustChangePassword

    // A local message hides the server error. Every edit clears message, so once the user types
    // again a still-set state.lastError comes back into view.
    AuthPage(if (first) "غيّر كلمة المرور" else "تسجيل الدخول", message ?: state.lastError) {
        if (first) {
            Text("أول دخول ليك: اختار كلمة مرور جديدة.", color = D.muted, fontSize = 13.sp, fontFamily = cairoFamily)
            // Clearing message on each keystroke removes a stale mismatch warning as soon as
            // either password field changes.
            AuthField("كلمة المرور الجديدة", newPassword, password = true) { newPassword = it; message = null }
            AuthField("أكّد كلمة المرور", repeat, password = true) { repeat = it; message = null }
            DsPrimaryButton("حفظ") {
                // The blank check comes before the comparison. Two empty fields are equal, yet
                // they get the "write the new password" message, and only a non-blank matching
                // pair leaves message null.
                message = when {
                    newPassword.isBlank() -> "اكتب كلمة المرور الجديدة"
                    newPassword != repeat -> "كلمتين المرور مش زي بعض"
                    else -> null
                }
                // The new password is passed exactly as typed, with no trim.
                if (message == null) onChangeFirstPassword(newPassword)
            }
        } else {
            // The trim runs on each keystroke, so a leading or trailing space never enters the
            // stored number. A pasted " 1001 " is kept as "1001".
            AuthField("رقم الموظف", employeeNo, KeyboardType.Number) { employeeNo = it.trim(); message = null }
            AuthField("كلمة المرور", password, password = true) { password = it; message = null }
            DsPrimaryButton("دخول") {
                // The employee number is already trimmed, so blank here means empty. A password of
                // only spaces is refused, but any other password goes to onSignIn untrimmed.
                if (employeeNo.isBlank() || password.isBlank()) message = "اكتب رقم الموظف وكلمة المرور"
                else onSignIn(employeeNo, password)
            }
            // The reset link exists only in the sign-in branch, so the first-login form offers no
            // way out to it.
            DsLink("نسيت كلمة المرور؟", onOpenForgotPassword)
        }
    }
}

/** Logo, a card titled [title] holding [content], and [error] in red under it when set. */
@Composable
internal fun AuthPage(title: String, error: String?, content: @Composable ColumnScope.() -> Unit) {
    // The scroll modifier comes before the padding, so the 24dp inset scrolls with the content,
    // and a card taller than the screen can still be reached.
    Column(
        Modifier.fillMaxSize().background(D.page).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        AssetImage("images/stark_logo.png", Modifier.width(160.dp).height(64.dp))
        Spacer(Modifier.height(28.dp))
        DsCard(contentPadding = 18.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(title, color = D.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = cairoFamily)
                // The error row sits between the title and content, so it shows above the fields.
                // A null error takes no space.
                if (error != null) Text(error, color = D.redInk, fontSize = 13.sp, fontFamily = cairoFamily)
                // The content runs inside the spaced column, so each child it emits gets the same
                // 12dp gap and centring as the title.
                content()
            }
        }
    }
}

/** One labelled single-line field; [password] hides the text. */
@Composable
internal fun AuthField(
    label: String,
    value: String,
    keyboard: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    onChange: (String) -> Unit,
) {
    // The field is fully controlled: it shows only the value the caller stores. This is why
    // LoginScreen's trim in onChange is visible at once. When password is true, the keyboard
    // argument is ignored in favour of KeyboardType.Password, and the text is masked.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text(label, fontFamily = cairoFamily) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = D.purple, unfocusedBorderColor = D.line,
            focusedTextColor = D.ink, unfocusedTextColor = D.ink,
        ),
    )
}
