/*
 * The photo viewer over the chat: the picture of a ViewerPhoto with «Сохранить», «Удалить у себя»
 * and, for own photos, «Удалить у всех». A delete closes it, and so do «Закрыть» and ESC, which
 * CloseOnEsc routes here as it does for the photo preview.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.tordato.helpdesk.core.support.Message
import com.tordato.helpdesk.core.support.SupportRepository
import com.tordato.helpdesk.ui.EscRouter
import kotlinx.coroutines.launch

@Composable
internal fun PhotoViewer(repo: SupportRepository, photo: ViewerPhoto, message: Message?, onClose: () -> Unit) {
    val c = LocalChatColors.current
    val scope = rememberCoroutineScope()
    val image by rememberPreview(photo.file, 2048)
    CloseOnEsc(photo, onClose)
    Box(Modifier.fillMaxSize().background(Color(0xF0000000)).pointerInput(Unit) {}.testTag("photo-viewer")) {
        Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                image?.let { Image(it, photo.name, Modifier.fillMaxSize()) }
            }
            Text(photo.name, color = c.text)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { scope.launch { saveAttachment(photo.name, photo.file) } }) { Text("Сохранить") }
                TextButton(onClick = {
                    message?.let(repo::hideMessage)
                    onClose()
                }) { Text("Удалить у себя") }
                if (photo.own && message != null) TextButton(onClick = {
                    scope.launch {
                        repo.deleteMessageForAll(message)
                        onClose()
                    }
                }) { Text("Удалить у всех") }
                TextButton(onClick = onClose) { Text("Закрыть") }
            }
        }
    }
}

/** Makes [onClose] the ESC handler while the caller is shown for [key], and gives it back after. */
@Composable
internal fun CloseOnEsc(key: Any?, onClose: () -> Unit) {
    DisposableEffect(key) {
        EscRouter.current = onClose
        onDispose { if (EscRouter.current === onClose) EscRouter.current = null }
    }
}
