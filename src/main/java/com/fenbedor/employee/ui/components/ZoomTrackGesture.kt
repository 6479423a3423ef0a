/*
 * Handles one press-and-drag on the track. It passes the press x position, then each drag x
 * position, to zoomTrackSetFrom along with the range and the width state.
 */
package com.fenbedor.employee.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** يضبط القيمة من موضع اللمسة الأولى ثم يتابعها أثناء السحب. */
internal suspend fun AwaitPointerEventScope.zoomTrackGesture(
    onChange: (Float) -> Unit,
    min: Float,
    max: Float,
    width: MutableState<Float>,
) {
    // With requireUnconsumed = false, a press that another handler has already consumed still
    // starts tracking.
    val down = awaitFirstDown(requireUnconsumed = false)
    zoomTrackSetFrom(onChange, min, max, width, down.position.x)
    down.consume()
    drag(down.id) { change ->
        zoomTrackSetFrom(onChange, min, max, width, change.position.x)
        change.consume()
    }
}
