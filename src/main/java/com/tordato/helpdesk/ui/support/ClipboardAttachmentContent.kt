/*
 * Describes clipboard content offered as attachments: either a list of files or one image.
 */
package com.tordato.helpdesk.ui.support

import java.awt.image.BufferedImage
import java.io.File

sealed interface ClipboardAttachmentContent {
    data class Files(val files: List<File>) : ClipboardAttachmentContent

    data class Image(val image: BufferedImage) : ClipboardAttachmentContent
}
