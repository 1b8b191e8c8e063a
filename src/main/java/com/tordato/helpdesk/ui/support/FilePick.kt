/*
 * Shows native AWT open and save dialogs from suspend functions, running them on the IO dispatcher
 * so the calling thread is not held while the modal dialog is open. pick returns any number of
 * chosen files, optionally narrowed to images via MediaTools.isImage. save joins the chosen
 * directory and name into one File. Any exception inside either dialog becomes an empty list or
 * null.
 */
package com.tordato.helpdesk.ui.support

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Native file pickers using AWT's FileDialog, invoked on the IO dispatcher.
 * Every call is guarded so a failure returns null/empty instead of throwing.
 */
object FilePick {

    /** Opens a multi-select file chooser. Empty list on cancel/failure. */
    suspend fun pick(title: String, imagesOnly: Boolean = false): List<File> =
        withContext(Dispatchers.IO) {
            runCatching {
                val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
                dialog.isMultipleMode = true
                // Some platforms ignore the filename filter, so the result is filtered again
                // below.
                if (imagesOnly) dialog.filenameFilter =
                    FilenameFilter { _, name -> MediaTools.isImage(name) }
                // Blocks until the user closes the modal dialog. The choice stays readable after
                // dispose, which frees the native window.
                dialog.isVisible = true
                dialog.dispose()
                // Cancelling leaves nothing selected, giving an empty list.
                val files = dialog.files?.toList() ?: emptyList()
                if (imagesOnly) files.filter { MediaTools.isImage(it.name) } else files
            }.getOrElse { emptyList() }
        }

    /** Opens a save dialog. Returns the chosen file, or null on cancel/failure. */
    suspend fun save(title: String, suggestedName: String): File? =
        withContext(Dispatchers.IO) {
            runCatching {
                val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
                // Pre-fills the name field with the suggestion.
                dialog.file = suggestedName
                dialog.isVisible = true
                dialog.dispose()
                // On cancel, directory or file stays null, so null is returned.
                val dir = dialog.directory ?: return@runCatching null
                val f = dialog.file ?: return@runCatching null
                File(dir, f)
            }.getOrNull()
        }
}
