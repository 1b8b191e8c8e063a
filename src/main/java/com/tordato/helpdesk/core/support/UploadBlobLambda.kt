/*
 * Sends a local file to the blob endpoint as sequential PUTs. Each PUT's JSON reply sets the next
 * offset, and the method returns the final offset.
 */
package com.tordato.helpdesk.core.support

import java.io.File
import java.io.RandomAccessFile

/**
 * Uploads [file] as 512 KiB PUT chunks tagged with X-Upload-Offset, advancing by the
 * byte count the server reports as received.
 */
internal class UploadBlobLambda(
    private val file: File,
    private val api: SupportApi,
    private val blobId: String,
    private val onProgress: (Long, Long) -> Unit
) {

    fun run(): Long {
        val size = file.length()
        var off = 0L
        val buf = ByteArray(CHUNK)
        while (off < size) {
            // The file is reopened for each chunk and read from off; a 1,200,000-byte file gives
            // chunks of 524,288, 524,288 and 151,424.
            val n = RandomAccessFile(file, "r").use { raf ->
                raf.seek(off)
                raf.read(buf, 0, minOf(CHUNK.toLong(), size - off).toInt())
            }
            // A read of zero or less stops the loop early, so the result can be below size.
            if (n <= 0) break
            val conn = api.open("/blobs/$blobId", "PUT")
            conn.setRequestProperty("X-Upload-Offset", off.toString())
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            conn.doOutput = true
            // Fixed-length mode sends exactly n bytes without chunked encoding.
            conn.setFixedLengthStreamingMode(n)
            conn.outputStream.use { it.write(buf, 0, n) }
            val j = with(api) { conn.readJson() }
            // Without a "received" field the offset advances by n; otherwise the server's count
            // decides what is sent next.
            off = j.optLong("received", off + n)
            onProgress(off, size)
        }
        return off
    }

    private companion object {
        const val CHUNK = 524_288
    }
}
