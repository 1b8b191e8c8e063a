/*
 * Chooses what a photo preview sends: with editing on, the source is rendered into one cache file
 * with the current rotation, crop and strokes; otherwise the given files go unchanged.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

internal suspend fun sendPhotoEdits(
    editable: Boolean,
    files: List<File>,
    source: File,
    cacheDir: File,
    strokes: SnapshotStateList<BrushStroke>,
    onSend: (List<File>, String, Boolean) -> Unit,
    rotationDelegate: MutableIntState,
    cropDelegate: MutableState<CropRect?>,
    captionDelegate: MutableState<String>,
    hdDelegate: MutableState<Boolean>,
) {
    // With edits the photo is rendered right before sending.
    val toSend = if (!editable) files else {
        // toList() copies the strokes, so the render sees a fixed list.
        listOf(renderEdits(source, cacheDir, rotationDelegate.intValue, cropDelegate.value, strokes.toList()))
    }
    // Caption is trimmed; the HD flag passes through.
    captionDelegate.value.also { onSend(toSend, it.trim(), hdDelegate.value) }
}
