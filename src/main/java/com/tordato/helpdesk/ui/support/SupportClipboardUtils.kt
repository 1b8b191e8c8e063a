/*
 * Turns an AWT clipboard Transferable into attachment content, preferring readable files and
 * falling back to one image. Files are kept only if they are readable regular files, and
 * duplicates are dropped. An image is redrawn into an ARGB BufferedImage. Each AWT call sits
 * inside runCatching, so failures give null or an empty list rather than an exception.
 */
@file:JvmName("SupportClipboardKt")

package com.tordato.helpdesk.ui.support

import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File

fun parseClipboardAttachments(transferable: Transferable?): ClipboardAttachmentContent? {
    if (transferable == null) return null

    val files = runCatching {
        if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            emptyList()
        } else {
            val raw = transferable.getTransferData(DataFlavor.javaFileListFlavor)
            (raw as? List<*>)
                ?.filterIsInstance<File>()
                ?.filter { runCatching { it.isFile && it.canRead() }.getOrDefault(false) }
                // Deduplicate by canonical path, falling back to the absolute path.
                ?.distinctBy { runCatching { it.canonicalPath }.getOrElse { _ -> it.absolutePath } }
                .orEmpty()
        }
    }.getOrDefault(emptyList())

    // Files take priority: the image flavor is only checked when no usable file remains.
    if (files.isNotEmpty()) return ClipboardAttachmentContent.Files(files)

    val image = runCatching {
        if (!transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            null
        } else {
            transferable.getTransferData(DataFlavor.imageFlavor) as? Image
        }
    }.getOrNull() ?: return null

    val bufferedImage = image.toBufferedImageOrNull() ?: return null
    return ClipboardAttachmentContent.Image(bufferedImage)
}

private fun Image.toBufferedImageOrNull(): BufferedImage? = runCatching {
    val width = getWidth(null)
    val height = getHeight(null)
    // A non-positive size yields null, including the -1 AWT reports when the size is not yet
    // known.
    if (width <= 0 || height <= 0) return null

    BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { image ->
        val graphics = image.createGraphics()
        try {
            // drawImage returns false if the image is not fully available, so a partial copy is
            // rejected; finally still disposes the graphics.
            if (!graphics.drawImage(this, 0, 0, null)) return null
        } finally {
            graphics.dispose()
        }
    }
}.getOrNull()
