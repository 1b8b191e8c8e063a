/*
 * Decodes a voice message to signed PCM WAV and plays it on a javax.sound Clip, reporting
 * progress. openVoiceAudio gets a file from decodedVoiceWav and wraps a loaded Clip as a
 * VoiceAudioSession. decodedVoiceWav uses WAV sources in place and decodes other formats once into
 * a sibling cache file, one decode per target at a time. playVoiceAudio opens the session on the
 * IO dispatcher, polls it every 25 ms and always closes it.
 */
package com.tordato.helpdesk.ui.support

import com.tordato.helpdesk.core.Ffmpeg
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.DataLine
import javax.sound.sampled.LineEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Holds one lock per absolute cache path, so callers decoding the same source wait instead of
 * writing one target together.
 */
private val voiceDecodeLocks = ConcurrentHashMap<String, ReentrantLock>()

/** Воспроизводит открытую сессию, сообщая прогресс; сессия закрывается в любом случае. */
suspend fun playVoiceAudio(
    open: () -> VoiceAudioSession,
    onReady: () -> Unit = {},
    onProgress: (Float) -> Unit = {},
    startupTimeoutMs: Long = 3_000,
) {
    // If cancellation interrupts after open returns, the reference still holds the session, so the
    // cleanup below can close it.
    val acquired = AtomicReference<VoiceAudioSession?>()
    var failure: Throwable? = null
    try {
        val session = runInterruptible(Dispatchers.IO) { open().also(acquired::set) }
        if (session.durationUs <= 0) throw IOException("Пустое голосовое сообщение")
        session.start()
        onReady()
        // With the default 3_000 ms, the deadline is 3_000_000_000 ns past now.
        val deadline = System.nanoTime() + startupTimeoutMs * 1_000_000
        var observedRunning = false

        while (true) {
            if (session.finished) break
            val running = session.running
            val position = session.positionUs
            // Playback counts as started once the clip runs or its position moves. After that,
            // running turning false means it ended.
            observedRunning = observedRunning || running || position > 0
            // For example, 1_500_000 of 3_000_000 µs reports 0.5.
            onProgress((position.toDouble() / session.durationUs).toFloat().coerceIn(0f, 1f))
            if (observedRunning && !running) break
            // The deadline applies only until start is observed.
            if (!observedRunning && System.nanoTime() >= deadline) {
                throw IOException("Звуковое устройство не запустилось")
            }
            delay(25)
        }
    } catch (error: Throwable) {
        failure = error
    }
    // NonCancellable lets close run during cancellation. getAndSet(null) closes at most once, and
    // close errors are dropped so the first failure is the one rethrown.
    withContext(NonCancellable + Dispatchers.IO) {
        acquired.getAndSet(null)?.let { runCatching(it::close) }
    }
    failure?.let { throw it }
}

fun openVoiceAudio(source: File): VoiceAudioSession {
    val wav = decodedVoiceWav(source)
    // The stream stays open only while clip.open loads its data.
    AudioSystem.getAudioInputStream(wav).use { stream ->
        val clip = AudioSystem.getLine(DataLine.Info(Clip::class.java, stream.format)) as Clip
        try {
            val session = object : VoiceAudioSession {
                @Volatile
                private var ended = false

                init {
                    // The listener sets finished on either STOP or CLOSE.
                    clip.addLineListener { event ->
                        if (event.type == LineEvent.Type.STOP || event.type == LineEvent.Type.CLOSE) {
                            ended = true
                        }
                    }
                }

                override val durationUs get() = clip.microsecondLength
                override val positionUs get() = clip.microsecondPosition
                override val running get() = clip.isRunning
                override val finished get() = ended
                override fun start() = clip.start()

                override fun close() {
                    try {
                        clip.stop()
                    } finally {
                        clip.close()
                    }
                }
            }
            clip.open(stream)
            return session
        } catch (error: Throwable) {
            // Releases the line if opening fails.
            clip.close()
            throw error
        }
    }
}

fun decodedVoiceWav(
    source: File,
    decode: (File, File) -> Unit = { input, output ->
        Ffmpeg.decodeAudioWav(input, output).getOrThrow()
    },
): File {
    if (!(source.isFile && source.canRead())) throw IOException("Файл голосового недоступен")
    // WAV sources are never copied. They are only validated.
    if (source.extension.equals("wav", ignoreCase = true)) {
        if (!validVoiceWav(source)) throw IOException("Повреждённое голосовое сообщение")
        return source
    }
    // For example, note.ogg is cached as note.ogg.play-v2.wav.
    val target = File(source.parentFile, "${source.name}.play-v2.wav")
    val lock = voiceDecodeLocks.computeIfAbsent(target.absolutePath) { ReentrantLock() }
    // An interrupted waiter leaves instead of blocking, as happens when runInterruptible is
    // cancelled.
    lock.lockInterruptibly()
    try {
        // The check runs under the lock because another caller may have finished this decode while
        // this one waited.
        if (validVoiceWav(target)) return target
        target.delete()
        // Decoding into a uniquely named file keeps a half-written result from ever carrying the
        // target name.
        val partial = File(target.parentFile, ".${target.name}.${UUID.randomUUID()}.part.wav")
        try {
            decode(source, partial)
            if (!validVoiceWav(partial)) throw IOException("Не удалось декодировать голосовое сообщение")
            try {
                Files.move(
                    partial.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move this deletes nothing. Otherwise it removes the leftover.
            partial.delete()
        }
        return target
    } finally {
        lock.unlock()
    }
}

/** Проверяет, что WAV — PCM со знаком и содержит все заявленные кадры. */
fun validVoiceWav(file: File): Boolean = runCatching {
    if (!file.isFile) return@runCatching false
    AudioSystem.getAudioInputStream(file).use { stream ->
        if (stream.format.encoding != AudioFormat.Encoding.PCM_SIGNED) return@use false
        val frames = stream.frameLength
        if (frames <= 0 || stream.format.frameSize <= 0) return@use false
        val expected = frames * stream.format.frameSize
        var actual = 0L
        val buffer = ByteArray(8_192)
        while (true) {
            // Lets a cancelled caller stop a long read. The interruption is rethrown below rather
            // than read as an invalid file, so a valid cache is not deleted.
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            val read = stream.read(buffer)
            if (read < 0) break
            actual += read
        }
        actual == expected
    }
}.getOrElse { if (it is InterruptedException) throw it else false }
