/*
 * Chooses what a photo preview sends: with editing on, the source is rendered into one cache file
 * with the current rotation, crop and strokes; otherwise the given files go unchanged. renderEdits
 * applies them in the order the preview shows them: rotate, then strokes, then crop. Stroke points,
 * stroke width and the crop edges are fractions of the rotated image (of its shorter side, for the
 * width, so that a turn keeps it). writeCachePng is where every picture the chat makes is written.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.toArgb
import java.awt.BasicStroke
import java.awt.RenderingHints
import java.awt.geom.Path2D
import java.awt.image.BufferedImage
import java.awt.image.RenderedImage
import java.io.File
import java.io.IOException
import java.util.UUID
import javax.imageio.ImageIO

internal suspend fun sendPhotoEdits(
    editable: Boolean,
    files: List<File>,
    source: File,
    cacheDir: File,
    strokes: SnapshotStateList<BrushStroke>,
    onSend: (List<File>, String, Boolean) -> Unit,
    rotation: MutableIntState,
    crop: MutableState<CropRect?>,
    caption: MutableState<String>,
    hd: MutableState<Boolean>,
) {
    // With edits the photo is rendered right before sending.
    val toSend = if (!editable) files else {
        // toList() copies the strokes, so the render sees a fixed list.
        listOf(renderEdits(source, cacheDir, rotation.intValue, crop.value, strokes.toList()))
    }
    // Caption is trimmed; the HD flag passes through.
    onSend(toSend, caption.value.trim(), hd.value)
}

/**
 * Writes [source] with [rotation] (degrees clockwise, in quarter turns), [strokes] and [crop]
 * applied into a new PNG in [cacheDir] and returns it.
 */
internal fun renderEdits(
    source: File,
    cacheDir: File,
    rotation: Int,
    crop: CropRect?,
    strokes: List<BrushStroke>,
): File {
    val image = ImageIO.read(source) ?: throw IOException("Не удалось открыть изображение")
    // Quarter turns clockwise: -90 and 270 give 3.
    val turns = Math.floorMod(rotation / 90, 4)
    val w = if (turns % 2 == 0) image.width else image.height
    val h = if (turns % 2 == 0) image.height else image.width
    val rotated = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    val g = rotated.createGraphics()
    try {
        g.translate(w / 2.0, h / 2.0)
        g.rotate(Math.toRadians(turns * 90.0))
        g.drawImage(image, -image.width / 2, -image.height / 2, null)
        g.rotate(-Math.toRadians(turns * 90.0))
        g.translate(-w / 2.0, -h / 2.0)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        for (stroke in strokes) {
            if (stroke.points.isEmpty()) continue
            g.color = java.awt.Color(stroke.color.toArgb(), true)
            g.stroke = BasicStroke(stroke.width * minOf(w, h), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            val path = Path2D.Float()
            path.moveTo(stroke.points[0].x * w, stroke.points[0].y * h)
            // A single point still leaves a dot: the path ends where it starts.
            stroke.points.drop(1).ifEmpty { stroke.points }.forEach { path.lineTo(it.x * w, it.y * h) }
            g.draw(path)
        }
    } finally {
        g.dispose()
    }
    val out = crop?.takeIf { !it.empty }?.let { c ->
        val x = (c.left * w).toInt().coerceIn(0, w - 1)
        val y = (c.top * h).toInt().coerceIn(0, h - 1)
        val cw = ((c.right * w).toInt() - x).coerceIn(1, w - x)
        val ch = ((c.bottom * h).toInt() - y).coerceIn(1, h - y)
        rotated.getSubimage(x, y, cw, ch)
    } ?: rotated
    return writeCachePng(out, cacheDir, "photo")
}

/** Writes [image] as a new uniquely named PNG in [cacheDir] and returns the file. */
internal fun writeCachePng(image: RenderedImage, cacheDir: File, prefix: String): File =
    File(cacheDir.apply { mkdirs() }, "${prefix}_${UUID.randomUUID()}.png").also { ImageIO.write(image, "png", it) }
