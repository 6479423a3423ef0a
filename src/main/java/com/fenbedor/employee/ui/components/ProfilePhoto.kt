/*
 * Builds the profile-photo flow in Compose: an avatar with an optional camera badge, a bottom
 * sheet offering camera, gallery and two-step removal, and a square crop editor with a circular
 * guide. The avatar and sheet only raise callbacks, so the caller decides what each choice does.
 * decodePicked turns picked image bytes into a Bitmap whose sides are reduced by powers of two,
 * which suits CropScreen's bitmap parameter, or null for bytes it cannot decode. CropScreen keeps
 * zoom, offset, rotation and flip as local state that drives the live graphicsLayer preview. On
 * save the same values go to squareJpeg, which applies rotation and flip to the bitmap, crops and
 * encodes JPEG bytes.
 */
package com.fenbedor.employee.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbedor.employee.ui.design.D
import com.fenbedor.employee.ui.design.DsAvatar
import com.fenbedor.employee.ui.design.DsCard
import java.io.ByteArrayOutputStream

/**
 * صورة الملف الشخصي + شيت الإدخال + شاشة القص.
 *
 * الإزالة تتطلّب تأكيداً بنص مخيف ("ترجع حرف اسمك الأول").
 */

/** صورة (DsAvatar) + زر كاميرا عائم عند تمرير onTap. */
@Composable
fun ProfileAvatar(
    name: String,
    bitmap: Bitmap?,
    size: Dp = 70.dp,
    ring: Color = D.purple,
    onTap: (() -> Unit)? = null,
) {
    // Box stacks its children in order, so the badge declared after the avatar is drawn over its
    // bottom-start corner.
    Box {
        DsAvatar(name, size, ring, bitmap)
        // With no onTap the avatar is shown alone, with no badge and nothing clickable.
        if (onTap != null) {
            Box(
                Modifier
                    .align(Alignment.BottomStart).size(24.dp)
                    .clip(CircleShape).background(D.green)
                    .border(2.dp, Color.White, CircleShape)
                    .pressable().clickable(onClick = onTap),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.PhotoCamera, contentDescription = "تغيير الصورة",
                    modifier = Modifier.size(13.dp), tint = Color.White,
                )
            }
        }
    }
}

/** شيت الإدخال: كاميرا / معرض / إزالة (بتأكيد مخيف). */
@Composable
fun PhotoSheet(
    hasPhoto: Boolean,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered per sheet instance; the first tap on the remove row only sets this flag, and
    // onRemove fires only from the confirm button that appears afterwards.
    var confirmRemove by remember { mutableStateOf(false) }
    // The dimmed full-screen backdrop is itself clickable and calls onDismiss, the same as the
    // cancel button at the bottom.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))
            .pressable().clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        DsCard(Modifier.fillMaxWidth().padding(10.dp), 16.dp) {
            Column {
                Text("صورة الملف الشخصي", color = D.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(3.dp))
                Text("اختار صورتك من الكاميرا أو من صور الموبايل", color = D.muted, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                SheetRow(Icons.Filled.PhotoCamera, "التقاط صورة", "افتح الكاميرا وصوّر نفسك دلوقتي", D.purple, onCamera)
                SheetRow(Icons.Filled.PhotoLibrary, "الاختيار من المعرض", "اختار صورة موجودة على الموبايل", D.purple, onGallery)
                // With no photo the remove option and its confirmation are never shown, so
                // onRemove cannot fire.
                if (hasPhoto) {
                    if (!confirmRemove) {
                        SheetRow(Icons.Filled.Delete, "إزالة الصورة", "هترجع لحرف اسمك الأول", D.redInk) { confirmRemove = true }
                    } else {
                        Spacer(Modifier.height(6.dp))
                        Text("هترجع لحرف اسمك الأول. متأكد؟", color = D.redInk, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                "أيوة، شيلها", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(D.redInk)
                                    .pressable().clickable(onClick = onRemove).padding(vertical = 10.dp),
                            )
                            // The "no" button only clears the flag, which brings the single remove
                            // row back without closing the sheet.
                            Text(
                                "لا، سيبها", color = D.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(D.pill)
                                    .pressable().clickable { confirmRemove = false }.padding(vertical = 10.dp),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "إلغاء", color = D.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(D.pill)
                        .pressable().clickable(onClick = onDismiss).padding(vertical = 12.dp),
                )
            }
        }
    }
}

/**
 * One tappable option row: a tinted icon tile, then a title and subtitle. The row's title is drawn
 * in D.redInk only when the tint passed in equals D.redInk; any other tint leaves the title in
 * D.ink.
 */
@Composable
private fun SheetRow(icon: ImageVector, title: String, subtitle: String, tint: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().pressable().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, modifier = Modifier.size(18.dp), tint = tint) }
        Spacer(Modifier.size(10.dp))
        Column {
            Text(title, color = if (tint == D.redInk) D.redInk else D.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = D.muted, fontSize = 11.5.sp)
        }
    }
}

/**
 * شاشة قص دائرية: تكبير (1×–4×)، سحب لتحريك الصورة، تدوير، عكس، توسيط، ثم حفظ → JPEG مربّع 512.
 */
@Composable
fun CropScreen(bitmap: Bitmap, onCancel: () -> Unit, onSave: (ByteArray) -> Unit) {
    // Zoom factor, kept between 1 and 4 by the pinch handler and by ZoomTrack's mapping.
    var zoom by remember { mutableStateOf(1f) }                       // 1 .. 4
    // Horizontal shift as a fraction of the frame width, so the value stays valid when the frame's
    // pixel size changes.
    var dx by remember { mutableStateOf(0f) }                         // إزاحة كنسبة من الحجم
    var dy by remember { mutableStateOf(0f) }
    // Rotation in degrees; the rotate tool keeps it at 0, 90, 180 or 270.
    var rot by remember { mutableStateOf(0) }
    var flip by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.62f))
        .clickable(interactionSource = MutableInteractionSource(), indication = null) {}, // يمنع لمس الخلفية
        contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp)
                .clip(RoundedCornerShape(24.dp)).background(D.page).padding(bottom = 16.dp),
        ) {
            // شريط علوي: إلغاء | عنوان | حفظ
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Save reads the current state and builds the JPEG synchronously inside the click
                // handler, passing the finished bytes to onSave.
                Text("حفظ", color = D.green, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.pressable().clickable { onSave(squareJpeg(bitmap, zoom, dx, dy, rot, flip)) })
                Spacer(Modifier.weight(1f))
                Text("تعديل الصورة", color = D.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Text("إلغاء", color = D.muted, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.pressable().clickable(onClick = onCancel))
            }

            // إطار القص: مربّع ثابت + الصورة تحته تتحرّك/تُكبَّر بإيماءات
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp).aspectRatio(1f)
                    .clip(RoundedCornerShape(18.dp)).background(Color(0xFF12101B)),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    bitmap = bitmap.asImageBitmap(), contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                        .graphicsLayer {
                            // A negative horizontal scale mirrors the image, and zoom is applied
                            // to both axes, so the flip never distorts the aspect ratio.
                            val zs = if (flip) -zoom else zoom
                            scaleX = zs; scaleY = zoom; rotationZ = rot.toFloat()
                            translationX = dx * size.width; translationY = dy * size.height
                        }
                        .pointerInput(Unit) {
                            // Each pinch multiplies zoom first, so the pan limits computed next
                            // already use the new zoom within the same event.
                            detectTransformGestures { _, pan, gZoom, _ ->
                                zoom = (zoom * gZoom).coerceIn(1f, 4f)
                                // Example: at zoom 2, maxX = (1 − 0.5) / 2 = 0.25, so the image
                                // may move a quarter of the frame each way; at zoom 1 the limit is
                                // 0 and dragging cannot shift it.
                                val maxX = (1f - 1f / zoom) / 2f; val maxY = (1f - 1f / zoom) / 2f
                                // The pan arrives in pixels and is divided by the element width to
                                // match the fractional dx used by the layer translation.
                                dx = (dx + pan.x / size.width).coerceIn(-maxX, maxX)
                                dy = (dy + pan.y / size.height).coerceIn(-maxY, maxY)
                            }
                        },
                )
                // الدائرة + تعتيم خارجها
                Canvas(Modifier.fillMaxSize()) {
                    // The radius is half the shorter side, so the guide circle touches the edges
                    // of the square frame.
                    val r = size.minDimension / 2f; val c = Offset(size.width / 2f, size.height / 2f)
                    // Even-odd filling makes the area inside both the rectangle and the oval count
                    // as outside the path, so only the corners outside the circle are darkened.
                    val scrim = Path().apply { addRect(Rect(0f, 0f, size.width, size.height))
                        addOval(Rect(c, r)); fillType = PathFillType.EvenOdd }
                    drawPath(scrim, Color.Black.copy(alpha = 0.55f))
                    drawCircle(Color.White.copy(alpha = 0.9f), radius = r, center = c, style = Stroke(width = 1.5.dp.toPx()))
                }
            }

            // تدوير / عكس / توسيط
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally)) {
                // The modulo wraps 270 + 90 back to 0.
                CropTool(Icons.Filled.RotateRight, "تدوير") { rot = (rot + 90) % 360 }
                CropTool(Icons.Filled.Flip, "عكس") { flip = !flip }
                // Centering also resets zoom, returning the image to its initial 1× fit.
                CropTool(Icons.Filled.Refresh, "توسيط") { dx = 0f; dy = 0f; zoom = 1f }
            }

            // مسار التكبير (لا يعرض أرقاماً)
            Spacer(Modifier.height(14.dp))
            // The track writes zoom directly; dx and dy are not recalculated here and are only
            // clamped again on the next drag gesture.
            ZoomTrack(zoom, { zoom = it }, Modifier.fillMaxWidth().padding(horizontal = 24.dp))
        }
    }
}

/** مسار تكبير مخصّص (track + knob) — القيمة بين 1× و4×. */
@Composable
private fun ZoomTrack(value: Float, onChange: (Float) -> Unit, modifier: Modifier = Modifier) {
    // Starts at 1 and is kept at least 1 by onSizeChanged, so setFrom never divides by zero, even
    // before layout.
    val widthPx = remember { mutableStateOf(1f) }
    // Maps a touch x position across the whole box width to 1×–4×. Example: x = 150 on a 300 px
    // box gives 0.5, so zoom becomes 1 + 0.5 × 3 = 2.5. Positions outside the box clamp to the
    // ends.
    fun setFrom(px: Float) {
        onChange(1f + ((px / widthPx.value).coerceIn(0f, 1f) * 3f))
    }
    Box(modifier.height(36.dp).onSizeChanged { widthPx.value = it.width.coerceAtLeast(1).toFloat() }
        .pointerInput(Unit) {
            awaitEachGesture {
                // Accepting an already consumed down lets the track respond even if another
                // handler saw the touch first.
                val d = awaitFirstDown(requireUnconsumed = false)
                // The press itself sets the value, so a tap without dragging jumps the knob to the
                // touch point.
                d.consume(); setFrom(d.position.x)
                // drag follows only the first finger until it lifts, and each pressed move is
                // consumed so enclosing handlers do not also act on it.
                drag(d.id) { c -> if (c.pressed) { c.consume(); setFrom(c.position.x) } }
            }
        }) {
        Canvas(Modifier.fillMaxSize()) {
            // The track is inset by the knob radius on both sides so the knob circle stays inside
            // the box at either end.
            val pad = 10.dp.toPx(); val h = 6.dp.toPx(); val y = (size.height - h) / 2f
            // Example: value 2.5 gives frac 0.5, so the knob sits at the track's middle and the
            // filled part runs from pad to kx.
            val w = size.width - pad * 2; val frac = ((value - 1f) / 3f).coerceIn(0f, 1f); val kx = pad + w * frac
            drawRoundRect(Color(0xFFE4DFD3), topLeft = Offset(pad, y), size = Size(w, h), cornerRadius = CornerRadius(h / 2, h / 2))
            drawRoundRect(Color(0xFF2DB35C), topLeft = Offset(pad, y), size = Size((kx - pad).coerceAtLeast(0f), h), cornerRadius = CornerRadius(h / 2, h / 2))
            drawCircle(Color.White, radius = pad, center = Offset(kx, size.height / 2f))
            drawCircle(Color(0xFF2DB35C), radius = pad, center = Offset(kx, size.height / 2f), style = Stroke(width = 2.dp.toPx()))
        }
    }
}

/**
 * One square icon button with a caption underneath; the label also serves as the icon's content
 * description.
 */
@Composable
private fun CropTool(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(46.dp).clip(RoundedCornerShape(14.dp)).background(Color.White)
                .pressable().clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, label, modifier = Modifier.size(20.dp), tint = D.ink) }
        Spacer(Modifier.height(4.dp))
        Text(label, color = D.muted, fontSize = 11.sp)
    }
}

// ───────────────────────── القص والتحويل (JPEG مربّع) ─────────────────────────

/**
 * يقصّ من الصورة المحوّلة (تدوير/عكس) مربّعاً مكبّراً `zoom` بإزاحة (offsetX,offsetY كنسبة),
 * ويُرجع JPEG مربّع بحجم [out].
 */
fun squareJpeg(
    source: Bitmap, zoom: Float, offsetX: Float, offsetY: Float, rotationDegrees: Int, flipped: Boolean, out: Int = 512,
): ByteArray {
    // 1) حوّل الصورة (تدوير + عكس)
    val m = Matrix().apply { postRotate(rotationDegrees.toFloat()); if (flipped) preScale(-1f, 1f) }
    // The matrix mirrors and then rotates, as the preview's layer does. The filtered copy has
    // swapped width and height after 90 or 270 degrees, so the crop below measures the transformed
    // bitmap, not the source.
    val t = Bitmap.createBitmap(source, 0, 0, source.width, source.height, m, true)
    // 2) منطقة القص: مربّع ضمن الأبعاد القصرى، مُصغّر بالتكبير، ومُزاح (offsetX,offsetY نسبة من الجانب)
    val base = minOf(t.width, t.height)
    // Zoom is floored at 1, so the crop side never exceeds the shorter edge. Example: a 1200×800
    // bitmap at zoom 2 gives base 800 and side 400.
    val side = base / zoom.coerceAtLeast(1f)
    // Continuing the example, the centered left edge is (1200 − 400) / 2 = 400. The offset is the
    // preview's shift of the image, in frames, and a frame shows one side of the bitmap: the image
    // moved right by 0.1 moves the window left by 40 to 360. The result is clamped to 0..800 so the
    // square stays inside the bitmap.
    val left = ((t.width - side) / 2f - offsetX * side).coerceIn(0f, (t.width - side))
    val top = ((t.height - side) / 2f - offsetY * side).coerceIn(0f, (t.height - side))
    // Truncating both left and side can only shrink them, so left plus side still fits within the
    // width, as createBitmap requires.
    val cropped = Bitmap.createBitmap(t, left.toInt(), top.toInt(), side.toInt(), side.toInt())
    // The crop is resampled with filtering to out × out pixels, so the result has a fixed size
    // whether it started larger or smaller.
    val square = Bitmap.createScaledBitmap(cropped, out, out, true)
    val bos = ByteArrayOutputStream()
    // Encoded as JPEG at quality 85 into memory; only the bytes are returned, not the intermediate
    // bitmaps.
    square.compress(Bitmap.CompressFormat.JPEG, 85, bos)
    return bos.toByteArray()
}

/** يفكّ ترميز صورة مختارة مع خفضٍ لأخذ العيّنات حتى لا تنفجر الذاكرة (≤ maxSide); null لصورة تالفة. */
fun decodePicked(bytes: ByteArray, maxSide: Int = 2048): Bitmap? {
    // The first pass only reads the image size into bounds, so no pixel memory is allocated for
    // it.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    var sample = 1
    // Doubles the sample size until both sides fit. Example: 4000×3000 with maxSide 2048 stops at
    // 2, because 4000 is too big at 1 but 2000 and 1500 both fit.
    while (bounds.outWidth / sample > maxSide || bounds.outHeight / sample > maxSide) sample *= 2
    // The second decode reads the pixels, downsampled by the chosen power-of-two factor.
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
}

/** Shows a picked photo as it will be uploaded: confirm (حفظ) or cancel (إلغاء). */
@Composable
fun PhotoPreview(bitmap: Bitmap, onCancel: () -> Unit, onConfirm: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Center) {
        Image(bitmap.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(CircleShape))
        Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("حفظ", color = D.green, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.pressable().clickable(onClick = onConfirm))
            Spacer(Modifier.weight(1f))
            Text("إلغاء", color = D.muted, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.pressable().clickable(onClick = onCancel))
        }
    }
}
