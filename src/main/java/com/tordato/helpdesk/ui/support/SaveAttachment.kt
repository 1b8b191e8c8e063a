/*
 * Copies an attachment to a user-picked location, overwriting it.
 */
package com.tordato.helpdesk.ui.support

import java.io.File

internal suspend fun saveAttachment(name: String, source: File) {
    // An empty name falls back to the source name; a null pick aborts.
    val target = FilePick.save("Сохранить вложение", name.ifEmpty { source.name })
        ?: return
    runCatching { source.copyTo(target, overwrite = true) }
}
