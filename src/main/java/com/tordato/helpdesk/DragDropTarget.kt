/*
 * Accepts files or an image dragged onto the main window. It lies over the whole window without
 * taking clicks, reads each drop with parseClipboardAttachments and hands it on to the open chat
 * through droppedAttachments; a drop with nothing usable is refused.
 */
package com.tordato.helpdesk

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import com.tordato.helpdesk.ui.support.droppedAttachments
import com.tordato.helpdesk.ui.support.parseClipboardAttachments

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DragDropTarget() {
    val target = remember {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                val content = parseClipboardAttachments(event.awtTransferable) ?: return false
                return droppedAttachments.tryEmit(content)
            }
        }
    }
    Box(Modifier.fillMaxSize().dragAndDropTarget(shouldStartDragAndDrop = { true }, target = target))
}
