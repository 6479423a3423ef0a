/*
 * The crop editor saves what its preview shows: the image dragged right keeps its left side in the
 * frame, by the preview's own amount, and a flip is mirrored before the turn, as the layer does. A
 * picked file that is no image decodes to null.
 */
package com.fenbedor.employee.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfilePhotoTest {
    /** A blue bitmap with one red rectangle. */
    private fun picture(w: Int, h: Int, redRight: Float, redBottom: Float) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLUE)
            Canvas(this).drawRect(0f, 0f, redRight, redBottom, Paint().apply { color = Color.RED })
        }

    private fun Bitmap.redAt(x: Int, y: Int) = Color.red(getPixel(x, y)) > 128

    private fun saved(source: Bitmap, zoom: Float, dx: Float, rot: Int, flip: Boolean): Bitmap =
        squareJpeg(source, zoom, dx, 0f, rot, flip).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    @Test fun theSavedSquareIsWhatThePreviewFrames() {
        // Red left half of 200×100; at zoom 2 the frame shows 50 px, and the image dragged right by
        // a quarter frame shows x 62.5..112.5, whose red part ends near 389 of 512.
        val dragged = saved(picture(200, 100, 100f, 100f), 2f, 0.25f, 0, false)
        assertEquals(listOf(true, true, false), listOf(10, 370, 410).map { dragged.redAt(it, 256) })

        // Red top-left quarter: mirrored it stands top-right, turned a quarter clockwise bottom-right.
        val turned = saved(picture(100, 100, 50f, 50f), 1f, 0f, 90, true)
        assertEquals(listOf(true, false, false), listOf(384 to 384, 128 to 128, 384 to 128).map { (x, y) -> turned.redAt(x, y) })
    }

    @Test fun aPickThatIsNoImageDecodesToNull() {
        assertNull(decodePicked("not an image".toByteArray()))
    }
}
