/*
 * Loads an image file into a Compose bitmap on the IO dispatcher and exposes it as state that
 * starts null and reloads whenever the file's absolute path changes.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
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
