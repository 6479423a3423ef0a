/*
 * Small shared pieces of the components package: the pressable touch feedback, the
 * pull-to-refresh frame that shows the error left by a refresh, the bottom-bar slots, images read
 * from assets and the zoom-track value mapping.
 */
package com.fenbedor.employee.ui.components

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.ui.design.D
import com.fenbedor.employee.ui.theme.Gs
import com.fenbedor.employee.ui.theme.cairoFamily
import kotlinx.coroutines.launch

/** The four slots of GsBottomBar. */
enum class BarItem { HOME, ACCOUNT, NOTIFICATIONS, MORE }

/**
 * Shrinks the element slightly while a finger is down. It only watches the pointer and consumes
 * nothing, so a clickable placed after it still gets the tap.
 */
fun Modifier.pressable(): Modifier = composed {
    var down by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (down) 0.96f else 1f, label = "press")
    graphicsLayer { scaleX = scale; scaleY = scale }.pointerInput(Unit) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            down = true
            waitForUpOrCancellation()
            down = false
        }
    }
}

/**
 * Pull-to-refresh around a screen. A pull awaits onRefresh, then reads the error through the
 * latest lastError lambda and, when there is one, shows it in a red strip at the bottom until it
 * is tapped or the next pull starts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GsPullRefreshScreen(
    onRefresh: suspend () -> Unit,
    lastError: () -> String? = { null },
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val refresh by rememberUpdatedState(onRefresh)
    val readError by rememberUpdatedState(lastError)
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            refreshing = true
            error = null
            scope.launch {
                try { refresh() } finally { refreshing = false }
                error = readError()
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        content()
        error?.let { msg ->
            Text(
                msg,
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)
                    .clip(RoundedCornerShape(12.dp)).background(D.redBg)
                    .clickable { error = null }.padding(horizontal = 14.dp, vertical = 10.dp),
                color = D.redInk, fontSize = 13.sp, fontFamily = cairoFamily,
            )
        }
    }
}

/** An image from the app's assets; a file that cannot be read shows as a plain gold block. */
@Composable
fun AssetImage(path: String, modifier: Modifier = Modifier) {
    val assets = LocalContext.current.assets
    val bitmap = remember(path) {
        runCatching { assets.open(path).use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
    if (bitmap != null) Image(bitmap.asImageBitmap(), null, modifier, contentScale = ContentScale.Fit)
    else Box(modifier.clip(RoundedCornerShape(4.dp)).background(Gs.gold))
}

/** Maps x across the track width to min..max; x outside the track clamps to the ends. */
internal fun zoomTrackSetFrom(onChange: (Float) -> Unit, min: Float, max: Float, width: MutableState<Float>, x: Float) {
    onChange(min + (x / width.value).coerceIn(0f, 1f) * (max - min))
}
