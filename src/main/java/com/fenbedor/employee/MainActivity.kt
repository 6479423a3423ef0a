/*
 * The app's start: builds the AppContainer once per activity and shows GsRoot, which picks the
 * splash, sign-in or signed-in screens from the view model's state.
 */
package com.fenbedor.employee

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.fenbedor.employee.ui.GsRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = AppContainer(applicationContext)
        setContent { GsRoot(container) }
    }
}
