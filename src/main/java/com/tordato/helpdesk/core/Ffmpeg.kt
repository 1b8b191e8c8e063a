/*
 * Runs the bundled ffmpeg.exe through BoundedProcess and wraps every failure, including timeouts,
 * in a Result. The public calls pass -y so that an existing destination is overwritten, and they
 * drop ffmpeg's text output with map, so callers learn only success or failure. In the thumbnail
 * scale filter, min keeps smaller frames unscaled, so a 1920x1080 frame with maxSide 512 comes out
 * as 512x288.
 */
package com.tordato.helpdesk.core

import java.io.File
import java.io.IOException

/** Обёртка над бандленным ffmpeg.exe (compose resources). Вызовы блокирующие. */
object Ffmpeg {

    private val exe: File = File(System.getProperty("compose.application.resources.dir"), "ffmpeg.exe")

    private fun run(args: Array<String>, timeoutSec: Long = 120): Result<String> = runCatching {
        // The timeout is given in seconds and converted to ms, so the default of 120 becomes
        // 120,000.
        val result = BoundedProcess.run(arrayOf(exe.absolutePath, *args), timeoutSec * 1000)
        // A nonzero exit turns into a failed Result whose message holds the exit code and ffmpeg's
        // captured output.
        if (result.exitCode != 0) {
            throw IOException("ffmpeg: код ${result.exitCode}\n${result.output}")
        }
        result.output
    }

    /** WAV → M4A (AAC). */
    fun encodeVoiceAac(srcWav: File, dstM4a: File): Result<Unit> = run(
        arrayOf("-y", "-i", srcWav.absolutePath, "-c:a", "aac", "-b:a", "48k", dstM4a.absolutePath),
        timeoutSec = 60,
    ).map { }

    /** Любое медиа → моно WAV 44100 Гц, PCM s16le. */
    fun decodeAudioWav(src: File, dstWav: File): Result<Unit> = run(
        arrayOf("-y", "-i", src.absolutePath, "-vn", "-acodec", "pcm_s16le", "-ar", "44100", "-ac", "1", "-f", "wav", dstWav.absolutePath),
        timeoutSec = 60,
    ).map { }

    /** Кадр из видео → JPEG-миниатюра. */
    fun thumbnail(src: File, dstJpg: File, atSec: Double = 0.5, maxSide: Int = 512): Result<Unit> = run(
        arrayOf(
            "-y", "-ss", atSec.toString(), "-i", src.absolutePath,
            "-frames:v", "1",
            "-vf", "scale='min($maxSide,iw)':'min($maxSide,ih)':force_original_aspect_ratio=decrease",
            dstJpg.absolutePath,
        ),
        timeoutSec = 30,
    ).map { }
}
