/*
 * Runs the image and clipboard helpers without any UI. renderEdits turns an image, then draws
 * brush strokes and crops using fractions of the turned frame. MediaTools recognises images by
 * file name and scales large ones down. parseClipboardAttachments picks usable files or an image
 * out of an AWT Transferable.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MediaAndClipboardTest {
    private val dir = Files.createTempDirectory("media").toFile()

    /**
     * The file is named after its size, so two images of the same size overwrite each other.
     */
    private fun image(w: Int, h: Int, paint: (Int, Int) -> Int): File {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, paint(x, y))
        return File(dir, "src_${w}x$h.png").also { ImageIO.write(img, "png", it) }
    }

    @Test
    fun `renderEdits turns, then draws and crops in fractions of the turned image`() {
        // Left half red, right half blue: a quarter turn clockwise puts red on top.
        val src = image(40, 20) { x, _ -> if (x < 20) 0xFF0000 else 0x0000FF }
        // A stroke that repeats one point draws a dot at half the width and a quarter of the
        // height.
        val stroke = BrushStroke(listOf(Offset(0.5f, 0.25f), Offset(0.5f, 0.25f)), Color.Green, 0.25f)
        val out = ImageIO.read(renderEdits(src, dir, 90, CropRect(0f, 0f, 1f, 0.5f), listOf(stroke)))
        assertEquals(20 to 20, out.width to out.height)
        assertEquals(0xFF0000, out.getRGB(1, 1) and 0xFFFFFF)
        // The stroke uses fractions of the turned 20x40 image, not of the crop: 0.5 × 20 = 10 and
        // 0.25 × 40 = 10. Had it used the 20x20 crop, the dot would be at (10, 5).
        assertEquals(0x00FF00, out.getRGB(10, 10) and 0xFFFFFF)
        // -90 is three quarter turns: blue on top, and no crop keeps the whole frame.
        val back = ImageIO.read(renderEdits(src, dir, -90, null, emptyList()))
        assertEquals(20 to 40, back.width to back.height)
        assertEquals(0x0000FF, back.getRGB(10, 5) and 0xFFFFFF)
    }

    @Test
    fun `MediaTools tells images by extension and scales the longer side down`() {
        assertTrue(MediaTools.isImage("Screen.PNG") && MediaTools.isImage("a.jpeg"))
        // The extension check ignores case, and a bare "png" with no dot does not count.
        assertFalse(MediaTools.isImage("notes.txt") || MediaTools.isImage("png"))
        val wide = MediaTools.readScaled(image(400, 200) { _, _ -> 0 }, 100)!!
        assertEquals(100 to 50, wide.width to wide.height)
        // An image already smaller than the limit is never enlarged.
        assertEquals(30, MediaTools.readScaled(image(30, 10) { _, _ -> 0 }, 100)!!.width)
        // A file that does not decode as an image gives null, not an exception.
        assertNull(MediaTools.readScaled(File(dir, "x.png").apply { writeText("not an image") }, 100))
    }

    /**
     * A minimal Transferable that serves exactly the given flavor and value pairs.
     */
    private fun transferable(vararg data: Pair<DataFlavor, Any>) = object : Transferable {
        override fun getTransferDataFlavors() = data.map { it.first }.toTypedArray()
        override fun isDataFlavorSupported(flavor: DataFlavor) = data.any { it.first == flavor }
        override fun getTransferData(flavor: DataFlavor) = data.first { it.first == flavor }.second
    }

    @Test
    fun `clipboard files win over an image, unreadable and repeated files are dropped`() {
        val a = File(dir, "a.txt").apply { writeText("a") }
        val img = BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB)
        // The list holds a, the same file again through a ".." path, a missing file and a
        // directory. Only a is expected back, so paths are compared after normalising and
        // directories are dropped.
        val files = parseClipboardAttachments(transferable(
            DataFlavor.javaFileListFlavor to listOf(a, File(dir, "../${dir.name}/a.txt"), File(dir, "missing"), dir),
            DataFlavor.imageFlavor to img,
        ))
        assertEquals(listOf(a), assertIs<ClipboardAttachmentContent.Files>(files).files)
        // With no usable file the image is taken.
        val image = parseClipboardAttachments(transferable(
            DataFlavor.javaFileListFlavor to listOf(File(dir, "missing")), DataFlavor.imageFlavor to img))
        assertEquals(3, assertIs<ClipboardAttachmentContent.Image>(image).image.width)
        // Text alone is not an attachment, and neither is a missing clipboard.
        assertNull(parseClipboardAttachments(transferable(DataFlavor.stringFlavor to "text")))
        assertNull(parseClipboardAttachments(null))
    }
}
