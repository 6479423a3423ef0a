/*
 * The boot screen: the logo over a spinner while the view model boots. When boot fails the state
 * carries its error, which is shown with a retry button that runs boot again.
 */
package com.fenbedor.employee.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.ui.components.AssetImage
import com.fenbedor.employee.ui.design.D
import com.fenbedor.employee.ui.design.DsPrimaryButton
import com.fenbedor.employee.ui.theme.cairoFamily

/**
 * SplashScreen decides only from state.lastError: null shows the spinner, and any error replaces
 * it with the message and a retry. It never calls boot itself; only the retry button does.
 */
@Composable
fun SplashScreen(state: AppState, boot: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(D.page).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AssetImage("images/stark_logo.png", Modifier.width(180.dp).height(72.dp))
        val error = state.lastError
        // The spinner comes back only when the state's lastError is null again. Tapping retry
        // alone does not hide the error.
        if (error == null) CircularProgressIndicator(color = D.purple)
        else {
            Text(error, color = D.redInk, fontSize = 14.sp, fontFamily = cairoFamily, textAlign = TextAlign.Center)
            DsPrimaryButton("حاول تاني", onClick = boot)
        }
    }
}
