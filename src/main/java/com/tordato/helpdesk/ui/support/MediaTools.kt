/*
 * Loads an image file into a Compose bitmap on the IO dispatcher and exposes it as state that
 * starts null and reloads whenever the file's absolute path changes. MediaTools tells images by
 * extension and reads them scaled down through ImageIO.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberPreview(file: File?, maxSide: Int = 1024): State<ImageBitmap?> =
    produceState<ImageBitmap?>(initialValue = null, file?.absolutePath) {
        // A null or missing file gives null, not an error.
        value = if (file != null && file.exists()) {
            withContext(Dispatchers.IO) {
                // Any failure while reading or converting, or a null read, leaves the state null.
                runCatching { MediaTools.readScaled(file, maxSide)?.toComposeImageBitmap() }.getOrNull()
            }
        } else null
    }

object MediaTools {
    /** Images the app can show: the extensions that ImageIO reads, in any letter case. */
    fun isImage(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in ImageIO.getReaderFileSuffixes()

    /**
     * The image with its longer side at most [maxSide]; a smaller one comes back as read. null
     * when the file can't be read as an image. For example, 4000x3000 with 1280 gives 1280x960.
     */
    fun readScaled(file: File, maxSide: Int): BufferedImage? = runCatching {
        val image = ImageIO.read(file) ?: return null
        val longer = maxOf(image.width, image.height)
        if (longer <= maxSide) return image
        val w = maxOf(1, image.width * maxSide / longer)
        val h = maxOf(1, image.height * maxSide / longer)
        BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).also { out ->
            val g = out.createGraphics()
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                g.drawImage(image, 0, 0, w, h, null)
            } finally {
                g.dispose()
            }
        }
    }.getOrNull()
}
