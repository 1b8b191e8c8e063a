/*
 * Fetches a blob from the API into a local file in 64 KiB reads, reporting the running byte total
 * after each write.
 */
package com.tordato.helpdesk.core.support

import java.io.File
import java.io.FileOutputStream

/**
 * Downloads a blob into [into], resuming from the file's current size via a Range
 * request and appending to it when the server answers with partial content.
 */
internal class DownloadBlobLambda(
    private val into: File,
    private val api: SupportApi,
    private val blobId: String,
    private val onProgress: (Long) -> Unit
) {

    fun run() {
        // A missing file starts from zero, so no Range header is sent and the file is opened for
        // overwrite rather than append.
        val from = if (into.exists()) into.length() else 0L
        val conn = api.open("/blobs/$blobId", "GET")
        if (from > 0) conn.setRequestProperty("Range", "bytes=$from-")
        val code = conn.responseCode
        // A non-2xx reply, such as 416, is raised as HttpError carrying the error body, or empty
        // text if there is none.
        if (code !in 200..299) {
            val err = conn.errorStream?.let { with(api) { it.readTextSafely() } }.orEmpty()
            throw SupportApi.HttpError(code, err)
        }
        // Only a 206 reply resumes: a server that ignores the range sends the whole blob with 200,
        // which overwrites the file from zero. On resume the total counts bytes already on disk:
        // from 1000 and a first read of 500 reports 1500.
        val resumed = from > 0 && code == 206
        var done = if (resumed) from else 0L
        conn.inputStream.use { input ->
            FileOutputStream(into, resumed).use { out ->
                val buf = ByteArray(65_536)
                var n: Int
                while (input.read(buf).also { n = it } > 0) {
                    out.write(buf, 0, n)
                    done += n
                    onProgress(done)
                }
            }
        }
    }
}
