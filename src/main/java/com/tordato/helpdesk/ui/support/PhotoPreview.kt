/*
 * The preview over the chat before photos are sent. One image can be edited: EditMode.CROP drags
 * a frame, EditMode.DRAW drags a line, «Повернуть» turns it a quarter clockwise, carrying the
 * frame and the lines along. The canvas shows the convention that renderEdits writes: rotate, then
 * strokes, then crop, all in fractions of the rotated image. Several images go unedited. A caption
 * and an HD switch go with «Отправить», which hands everything to sendPhotoEdits; ESC closes it.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onSend receives the files, the caption and the HD flag, and is called by sendPhotoEdits.
 * cacheDir is where edited output can be written. onCancel runs for «Отмена» and ESC.
 */
@Composable
internal fun PhotoPreview(
    files: List<File>,
    cacheDir: File,
    onSend: (List<File>, String, Boolean) -> Unit,
    onCancel: () -> Unit,
) {
    val c = LocalChatColors.current
    val scope = rememberCoroutineScope()
    // Editing is offered only when exactly one file is previewed; two or more are shown as
    // thumbnails and sent as they are.
    val editable = files.size == 1
    // Degrees clockwise, always one of 0, 90, 180 or 270.
    val rotation = remember { mutableIntStateOf(0) }
    // The crop as fractions of the rotated image; null means no crop.
    val crop = remember { mutableStateOf<CropRect?>(null) }
    // A snapshot list, so adding or replacing strokes redraws the editor. Points are fractions of
    // the rotated image.
    val strokes = remember { mutableStateListOf<BrushStroke>() }
    val caption = remember { mutableStateOf("") }
    val hd = remember { mutableStateOf(false) }
    var mode by remember { mutableStateOf(EditMode.NONE) }
    var busy by remember { mutableStateOf(false) }
    // Keyed on Unit, so the ESC handler is installed once and stays while the preview is composed.
    CloseOnEsc(Unit, onCancel)
    // The dark layer covers the chat. The empty pointerInput makes the layer a hit target, so
    // presses do not reach the chat beneath it.
    Box(Modifier.fillMaxSize().background(Color(0xE6000000)).pointerInput(Unit) {}.testTag("photo-preview")) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The editor gets the crop state and the stroke list themselves, so drags in it
                // change what Rotate, Reset and Send see.
                if (editable) PhotoEditor(files[0], mode, rotation.intValue, crop, strokes, c.accent)
                else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    files.forEach { f ->
                        val image by rememberPreview(f, 320)
                        image?.let { Image(it, f.name, Modifier.size(160.dp)) }
                    }
                }
            }
            // Each chip toggles its mode off when tapped again; choosing one mode replaces the
            // other, since mode holds a single value.
            if (editable) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(mode == EditMode.CROP, { mode = if (mode == EditMode.CROP) EditMode.NONE else EditMode.CROP },
                    label = { Text("Обрезать") })
                FilterChip(mode == EditMode.DRAW, { mode = if (mode == EditMode.DRAW) EditMode.NONE else EditMode.DRAW },
                    label = { Text("Рисовать") })
                // Rotating turns the edits with the image so they stay on the same pixels. For
                // example, crop left 0.1, top 0.2, right 0.5, bottom 0.6 becomes 0.4, 0.1, 0.8,
                // 0.5. Rotation 270 wraps to 0. The strokes are replaced through clear and addAll,
                // so the snapshot list holds the turned copies, which keep their colour and width.
                TextButton(onClick = {
                    // A quarter turn clockwise moves (x, y) to (1 - y, x).
                    rotation.intValue = (rotation.intValue + 90) % 360
                    crop.value = crop.value?.let { CropRect(1 - it.bottom, it.left, 1 - it.top, it.right) }
                    val turned = strokes.map { s -> s.copy(points = s.points.map { Offset(1 - it.y, it.x) }) }
                    strokes.clear()
                    strokes.addAll(turned)
                }) { Text("Повернуть") }
                // Reset clears the rotation, the crop and the strokes, but keeps the current mode.
                TextButton(onClick = {
                    rotation.intValue = 0
                    crop.value = null
                    strokes.clear()
                }) { Text("Сбросить") }
            } else Text("Фото: ${files.size}, отправятся без правок", color = c.textDim)
            // The caption is sent as it is typed, including when it is empty.
            OutlinedTextField(caption.value, { caption.value = it }, Modifier.fillMaxWidth().testTag("photo-caption"),
                label = { Text("Подпись") })
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The HD flag is only passed through to sendPhotoEdits.
                Switch(hd.value, { hd.value = it }, Modifier.testTag("photo-hd"))
                Text("HD", color = c.text)
                TextButton(onClick = onCancel) { Text("Отмена") }
                // busy disables the button after the first press. Edits count if the image is
                // rotated, has strokes, or has a crop whose empty is false; a null crop does not
                // count, since null == false is false.
                Button(enabled = !busy, onClick = {
                    busy = true
                    val edited = rotation.intValue != 0 || crop.value?.empty == false || strokes.isNotEmpty()
                    scope.launch {
                        // Runs on the IO dispatcher. With several files the edited flag is always
                        // false, so files are sent unedited. The state holders themselves are
                        // passed, so sendPhotoEdits reads their current values.
                        withContext(Dispatchers.IO) {
                            sendPhotoEdits(editable && edited, files, files[0], cacheDir, strokes, onSend,
                                rotation, crop, caption, hd)
                        }
                    }
                }) { Text("Отправить") }
            }
        }
    }
}

/**
 * Draws one image with its rotation, its strokes and its crop overlay, and turns drags into edits
 * according to mode.
 */
@Composable
private fun PhotoEditor(
    source: File,
    mode: EditMode,
    rotation: Int,
    crop: MutableState<CropRect?>,
    strokes: MutableList<BrushStroke>,
    ink: Color,
) {
    // Until the preview is built the editor returns early and draws nothing.
    val image by rememberPreview(source, 1600)
    val bitmap = image ?: return
    // floorMod keeps turns in 0..3 even for negative input. For example, 270 gives 3.
    val turns = Math.floorMod(rotation / 90, 4)
    // On odd turns the sides swap. For example, a 4000×3000 image turned once gives 0.75, a
    // portrait canvas.
    val ratio = if (turns % 2 == 0) bitmap.width.toFloat() / bitmap.height else bitmap.height.toFloat() / bitmap.width
    // live holds the points of the line being dragged; it is drawn but added to strokes only when
    // the drag ends.
    var live by remember { mutableStateOf<List<Offset>>(emptyList()) }
    var anchor by remember { mutableStateOf(Offset.Zero) }
    // Keyed on mode, so the gesture handler restarts when the mode changes and its lambdas see the
    // current mode. Positions are clamped to 0..1 of the canvas; on a 400px-wide canvas, x 500
    // becomes 1.0.
    Canvas(
        Modifier.aspectRatio(ratio).testTag("photo-editor").pointerInput(mode) {
            fun fraction(p: Offset) = Offset((p.x / size.width).coerceIn(0f, 1f), (p.y / size.height).coerceIn(0f, 1f))
            // Frames and lines start where the button went down, not where the drag was recognised.
            detectDragGestures(
                orientationLock = null,
                onDragStart = { down: PointerInputChange, _: PointerInputChange, _: Offset ->
                    anchor = fraction(down.position)
                    if (mode == EditMode.DRAW) live = listOf(anchor)
                },
                onDrag = { change, _ ->
                    val f = fraction(change.position)
                    when (mode) {
                        // Appending builds a new list, which is what makes the state change and
                        // redraws the line while it is dragged.
                        EditMode.DRAW -> live = live + f
                        // The rectangle is normalised whatever the drag direction. For example,
                        // anchor (0.8, 0.2) and pointer (0.3, 0.6) give left 0.3, top 0.2, right
                        // 0.8, bottom 0.6.
                        EditMode.CROP -> crop.value = CropRect(min(anchor.x, f.x), min(anchor.y, f.y),
                            max(anchor.x, f.x), max(anchor.y, f.y))
                        // Drags with no mode selected do nothing.
                        EditMode.NONE -> Unit
                    }
                },
                onDragEnd = { _: PointerInputChange ->
                    if (mode == EditMode.DRAW && live.isNotEmpty()) strokes.add(BrushStroke(live, ink, STROKE_WIDTH))
                    live = emptyList()
                },
            )
        },
    ) {
        // Everything below is drawn in canvas pixels, from fractions times w or h.
        val w = size.width
        val h = size.height
        // Only the image is rotated, about the canvas centre. Strokes and crop are drawn
        // unrotated, because they are already in the rotated image's frame.
        rotate(turns * 90f, pivot = center) {
            // On odd turns the image is drawn with swapped sides and centred so that, once turned,
            // it fills the canvas. For example, on a 300×400 canvas it is drawn 400×300 at (-50,
            // 50), and turning it 90° about (150, 200) covers 0..300 by 0..400.
            val iw = if (turns % 2 == 0) w else h
            val ih = if (turns % 2 == 0) h else w
            drawImage(bitmap, dstOffset = IntOffset(((w - iw) / 2).roundToInt(), ((h - ih) / 2).roundToInt()),
                dstSize = IntSize(iw.roundToInt(), ih.roundToInt()))
        }
        (strokes + listOfNotNull(live.takeIf { it.isNotEmpty() }?.let { BrushStroke(it, ink, STROKE_WIDTH) })).forEach { s ->
            val path = Path().apply {
                // Every stroke has at least one point, because the drag start seeds live and only
                // non-empty lines are added.
                moveTo(s.points[0].x * w, s.points[0].y * h)
                // A one-point stroke has nothing left after drop(1), so it draws a line to its own
                // point, and the round cap shows a dot.
                s.points.drop(1).ifEmpty { s.points }.forEach { lineTo(it.x * w, it.y * h) }
            }
            // Width scales with the canvas's shorter side, so strokes keep their size relative to
            // the image. On a 300×400 canvas, 0.012 gives 3.6px.
            drawPath(path, s.color, style = Stroke(s.width * min(w, h), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // The crop is shown as four dark bands around the kept area plus a white frame.
        crop.value?.let { r ->
            val shade = Color.Black.copy(alpha = 0.55f)
            // The top and bottom bands span the full width.
            drawRect(shade, Offset.Zero, Size(w, r.top * h))
            drawRect(shade, Offset(0f, r.bottom * h), Size(w, h - r.bottom * h))
            // The side bands span only between top and bottom, so no area is darkened twice.
            drawRect(shade, Offset(0f, r.top * h), Size(r.left * w, (r.bottom - r.top) * h))
            drawRect(shade, Offset(r.right * w, r.top * h), Size(w - r.right * w, (r.bottom - r.top) * h))
            // The frame is a 2px outline along the kept area's edges.
            drawRect(Color.White, Offset(r.left * w, r.top * h), Size((r.right - r.left) * w, (r.bottom - r.top) * h),
                style = Stroke(2f))
        }
    }
}

/** Line width as a fraction of the image's shorter side. */
private const val STROKE_WIDTH = 0.012f
