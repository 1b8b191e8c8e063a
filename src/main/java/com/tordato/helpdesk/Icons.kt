/*
 * The windows' and the tray's icon, a placeholder image loaded once from resources.
 */
package com.tordato.helpdesk

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import javax.imageio.ImageIO

object Icons {
    private val tray: Painter by lazy {
        val image = Icons::class.java.getResourceAsStream("/tray.png")!!.use(ImageIO::read)
        BitmapPainter(image.toComposeImageBitmap())
    }

    fun trayIcon(): Painter = tray
}
