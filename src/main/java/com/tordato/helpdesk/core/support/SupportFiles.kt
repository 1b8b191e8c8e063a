/*
 * Writes a file through a uniquely named hidden partial file in the same directory, then moves it
 * over the target. The move is atomic where the file system supports it. The finally block removes
 * the partial file if writing or moving throws.
 */
package com.tordato.helpdesk.core.support

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

internal fun publishSupportFile(target: File, write: (File) -> Unit) {
    check(target.parentFile.isDirectory || target.parentFile.mkdirs())
    val partial = File(target.parentFile, ".${target.name}.${UUID.randomUUID()}.part")
    try {
        write(partial)
        try {
            Files.move(
                partial.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        partial.delete()
    }
}
