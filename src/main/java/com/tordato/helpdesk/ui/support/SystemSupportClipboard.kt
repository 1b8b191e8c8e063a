/*
 * Reads the system clipboard through AWT. hasAttachments checks only the advertised data flavors,
 * while readAttachments passes the full contents to parseClipboardAttachments.
 */
package com.tordato.helpdesk.ui.support

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

/** Real AWT clipboard binding for compose clipboard/file decisions. */
internal object SystemSupportClipboard : SupportClipboard {
    override fun hasAttachments(): Boolean {
        // Any exception while reading the clipboard yields false.
        return runCatching {
            val transferable = Toolkit.getDefaultToolkit().systemClipboard
            val flavors = transferable.availableDataFlavors
            DataFlavor.javaFileListFlavor in flavors || DataFlavor.imageFlavor in flavors
        }.getOrDefault(false)
    }

    override fun readAttachments(): ClipboardAttachmentContent? {
        return parseClipboardAttachments(Toolkit.getDefaultToolkit().systemClipboard.getContents(null))
    }
}
