/*
 * Holds seven fixed composable lambdas on one object, each built once when the object initializes
 * and reused wherever it is passed. Those with a RowScope receiver fit slots laid out in a row,
 * and the rest fit plain slots.
 */
package com.fenbedor.employee.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenbedor.employee.BuildConfig
import com.fenbedor.employee.ui.theme.Gs

internal object ShellComposableSingletons {
    val comingSoonButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "تمام",
            color = Gs.ink,
            fontWeight = FontWeight.ExtraBold,
        )
    }
    /**
     * Title of the sign-out prompt; next to signOutText, it is larger (15sp against 11sp) and
     * uses ink rather than muted.
     */
    val signOutTitle: @Composable () -> Unit = {
        Text(
            "تسجيل الخروج؟",
            color = Gs.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
    val signOutText: @Composable () -> Unit = {
        Text(
            "هتحتاج تسجل دخول تاني بباسوردك.",
            color = Gs.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    /**
     * The only label here colored by a literal ARGB value instead of a Gs color.
     */
    val signOutConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            "اخرج",
            color = Color(0xFFB3261E),
            fontWeight = FontWeight.ExtraBold,
        )
    }
    /**
     * The back label sets no size or weight of its own and is muted.
     */
    val signOutDismissLabel: @Composable RowScope.() -> Unit = {
        Text(
            "رجوع",
            color = Gs.muted,
        )
    }
    val appSectionContent: @Composable () -> Unit = {
        GsDrawerRow(
            Icons.Filled.Info,
            "إصدار التطبيق",
            BuildConfig.VERSION_NAME,
        )
    }
    val followUsContent: @Composable () -> Unit = {
        // One badge per social link, spread evenly across the row.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // Badge count and order follow SOCIAL_LINKS; an empty list leaves an empty padded row.
            SOCIAL_LINKS.forEach { link ->
                SocialBadge(link)
            }
        }
    }
}
