/*
 * Brand colours and small pieces of the admin/employee root screen (GsSessionRoot with the
 * harmonious toggle): the orange brand, the two profile-header palettes (normal and harmonious), a
 * bordered card, Cairo text, a labelled switch, and the header's logout button, which asks before it
 * signs the shared view model out.
 */
package com.fenbedor.employee.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenbedor.employee.ui.theme.cairoFamily

/** Colours of the profile header card; index 0 is the normal look, 1 the harmonious one. */
data class ProfileHeader(
    val cardContainerColor: Color,
    val cardBorderColor: Color,
    val avatarContainerColor: Color,
    val accentColor: Color,
    val containerColor: Color,
    val textColor: Color,
    val textColorSoft: Color,
)

object GsBrand {
    val Orange = Color(0xFFF28C28)
    val Ok = Color(0xFF2E7D32)
    val TextSoft = Color(0xFF8A8F98)
    val Cairo = cairoFamily

    private val headers = listOf(
        ProfileHeader(
            Color(0xFFFFF4E8), Color(0xFFF5C89A), Color(0xFFFFE0BF), Color(0xFFD9650F),
            Color.White, Color(0xFF2B1A0B), Color(0xFF75593F),
        ),
        ProfileHeader(
            Color(0xFFEEF3F6), Color(0xFFC9D6DE), Color(0xFFDCE6EC), Color(0xFF4F7A8E),
            Color.White, Color(0xFF1E2A31), Color(0xFF56666F),
        ),
    )

    fun profileHeaderOf(idx: Int): ProfileHeader = headers[idx]
}

@Composable
fun GsCard(modifier: Modifier = Modifier, border: BorderStroke? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier, shape = MaterialTheme.shapes.large, border = border) {
        Column(Modifier.padding(14.dp), content = content)
    }
}

@Composable
fun TextContent(text: String) {
    Text(text, fontFamily = cairoFamily)
}

/** A small caption with a switch; the switch reports the new value to onToggle. */
@Composable
fun Toggle(label: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = GsBrand.TextSoft)
        Switch(
            checked, onToggle, Modifier.padding(horizontal = 6.dp),
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = GsBrand.Orange),
        )
    }
}

/** Logout icon in the header's accent; confirms, then signs the screen's view model out. */
@Composable
fun LogoutIconButton(harmonious: Boolean, model: AppViewModel = viewModel()) {
    var confirm by remember { mutableStateOf(false) }
    IconButton(onClick = { confirm = true }) {
        Icon(Icons.AutoMirrored.Filled.Logout, "خروج", tint = GsBrand.profileHeaderOf(if (harmonious) 1 else 0).accentColor)
    }
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { TextButton(onClick = { confirm = false; model.signOut() }) { Text("خروج") } },
        dismissButton = { TextButton(onClick = { confirm = false }) { Text("إلغاء") } },
        text = { Text("متأكد إنك عايز تخرج؟") },
    )
}
