/*
 * Records a voice note from the microphone and turns it into an m4a file with a duration and a
 * waveform for the bars. start opens a capture line and starts a daemon thread that copies each
 * read into a temporary raw file and keeps the loudest sample seen. The caller polls sample() to
 * turn that peak into a 0..100 level. stop ends capture, waits briefly for the thread, then builds
 * a WAV and has Ffmpeg encode it; cancel drops everything. line, rawFile and peak are shared with
 * the capture thread, and replacing line is what ends its loop.
 */
package com.tordato.helpdesk.ui.support

import com.tordato.helpdesk.core.Ffmpeg
import java.io.BufferedOutputStream
import java.io.File
import java.util.UUID
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread
import kotlin.io.use

/**
 * Захват голосовой заметки в чате техподдержки: микрофон через стандартный
 * [javax.sound.sampled]. Сырой PCM пишется во временный файл, а пики
 * амплитуды для волны считаются прямо во время записи.
 *
 * На «Стоп» — PCM упаковывается в WAV, ffmpeg кодирует его в .m4a, и
 * возвращается итог с waveform и длительностью. Слишком короткая запись или
 * ошибка — null.
 */
class VoiceRecorder {

    /** Текст последней ошибки записи или кодирования (null, если ошибок не было). */
    @Volatile var lastError: String? = null
        private set
    /**
     * Any exception while querying the audio system counts as no microphone.
     */
    fun available(): Boolean =
        runCatching { AudioSystem.isLineSupported(DataLine.Info(TargetDataLine::class.java, RECORD_FORMAT)) }.getOrDefault(false)

    /**
     * Only start clears this list and only sample() fills it. A peak of 16384 gives
     * 16384*100/32767 = 50.
     */
    val levels = mutableListOf<Int>()   // уровни записи, по одному на вызов sample()

    @Volatile private var line: TargetDataLine? = null
    @Volatile private var rawFile: File? = null
    @Volatile private var peak: Int = 0
    private var pump: Thread? = null
    private var startedAt: Long = 0
    private var dir: File? = null

    /** Открыть линию и начать писать во временный .PCM; вернёт true если микрофон взялся. */
    fun start(cacheDir: File): Boolean {
        return try {
            // Only one recording at a time: a call while a line is held throws and is reported as
            // a failure.
            check(line == null)
            lastError = null
            check(cacheDir.isDirectory || cacheDir.mkdirs())
            levels.clear()
            peak = 0
            dir = cacheDir
            val l = AudioSystem.getLine(DataLine.Info(TargetDataLine::class.java, RECORD_FORMAT)) as TargetDataLine
            line = l
            l.open(RECORD_FORMAT)
            l.start()
            val raw = File(cacheDir, "voice_${UUID.randomUUID()}.pcm")
            line = l; rawFile = raw
            startedAt = System.currentTimeMillis()
            // The thread exits when stop or cancel swaps out line, when the line closes, or when a
            // read returns nothing or throws.
            pump = thread(name = "voice-capture", isDaemon = true) {
                try {
                    BufferedOutputStream(raw.outputStream()).use { out ->
                        val buf = ByteArray(4096)
                        while (line === l && l.isOpen) {
                            val n = runCatching { l.read(buf, 0, buf.size) }.getOrDefault(-1)
                            if (n <= 0) break
                            out.write(buf, 0, n)
                            trackPeak(buf, n)
                        }
                    }
                } catch (_: Exception) {
                    lastError = "Не удалось записать звук. Проверьте микрофон и свободное место."
                } finally {
                    // cancel has already cleared rawFile, so its file is removed here. If rawFile
                    // still points to the file, it is left for stop to encode.
                    if (rawFile != raw) raw.delete()
                }
            }
            true
        } catch (_: Throwable) {
            lastError = "Не удалось включить микрофон. Проверьте устройство и доступ к нему в Windows."
            runCatching { line?.close() }
            line = null
            false
        }
    }

    /** Отменить запись без кодирования. */
    fun cancel() {
        // rawFile is cleared before closing so that the capture thread deletes its own file.
        val l = line; rawFile = null; line = null; startedAt = 0
        runCatching { l?.stop() }
        runCatching { l?.close() }
    }

    /** Считать пик 16-бит LE по этому чанку (для волны) — лёгкая операция. */
    private fun trackPeak(buf: ByteArray, n: Int) {
        var max = 0
        var i = 0
        // A trailing odd byte in a chunk is ignored.
        while (i + 1 < n) {
            // Little-endian: the high byte is shifted and the low byte masked. toShort restores
            // the sign, so bytes 0x00,0x80 give -32768 and magnitude 32768, which sample() caps at
            // 100.
            val s = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xFF)).toShort().toInt()
            val a = if (s < 0) -s else s
            if (a > max) max = a
            i += 2
        }
        if (max > peak) peak = max
    }

    /** Вызывать периодически — фиксирует пик окна в уровни записи. */
    fun sample() {
        levels.add((peak * 100 / 32767).coerceIn(0, 100)); peak = 0
    }

    /**
     * Wall-clock time since start, and 0 when idle.
     */
    val durationMs: Long get() = if (startedAt == 0L) 0L else System.currentTimeMillis() - startedAt

    data class Result(val file: File, val durationMs: Long, val waveform: List<Int>)

    /** Закрыть запись и (если [keep]) закодировать в m4a + вернуть waveform. */
    fun stop(keep: Boolean): Result? {
        val l = line ?: return null
        val dur = durationMs
        val raw = rawFile; val d = dir
        line = null
        runCatching { l.stop() }
        runCatching { l.close() }
        /**
         * After line is nulled, the loop writes its last buffer and closes the stream. This waits
         * up to a second for that.
         */
        runCatching { pump?.join(1000) }   // даём циклу захвата дописать хвост и завершиться
        pump = null; rawFile = null; startedAt = 0
        /**
         * Recordings shorter than 700 ms, dropped ones, and ones whose capture thread reported an
         * error are deleted and give null.
         */
        if (!keep || raw == null || d == null || dur < 700 || lastError != null) { raw?.delete(); return null }
        // Сырой PCM → WAV → один проход ffmpeg в m4a.
        return runCatching {
            // Every intermediate file shares the raw file's random stem, so the failure branch can
            // find and delete each of them.
            val wav = File(d, raw.nameWithoutExtension + ".wav")
            writeWav(raw, wav)
            raw.delete()
            val m4a = File(d, raw.nameWithoutExtension + ".m4a")
            Ffmpeg.encodeVoiceAac(wav, m4a).getOrThrow()
            wav.delete()
            Result(m4a, dur, downsample(levels, 40))
        }.getOrElse {
            lastError = "Не удалось подготовить голосовое. Попробуйте записать его ещё раз."
            raw.delete()
            File(d, raw.nameWithoutExtension + ".wav").delete()
            File(d, raw.nameWithoutExtension + ".m4a").delete()
            null
        }
    }

    private fun writeWav(raw: File, wav: File) {
        raw.inputStream().use { input ->
            val frameLength = raw.length() / RECORD_FORMAT.frameSize
            AudioInputStream(input, RECORD_FORMAT, frameLength).use { audio ->
                AudioSystem.write(audio, AudioFileFormat.Type.WAVE, wav)
            }
        }
    }

    /** Выбрать ~[target] баров, берём пик каждого окна. */
    private fun downsample(source: List<Int>, target: Int): List<Int> {
        // With no levels, it returns a flat bar of 12 repeated target times.
        if (source.isEmpty()) return List(target) { 12 }
        // A copy, so the next start clearing levels leaves the result's waveform as it was.
        if (source.size <= target) return source.toList()
        // With 100 levels and 40 bars the step is 2.5. Bar 0 takes indices 0..1 and bar 1 takes
        // indices 2..4.
        val step = source.size.toFloat() / target
        return (0 until target).map { i ->
            val s = (i * step).toInt()
            val e = ((i + 1) * step).toInt().coerceAtMost(source.size)
            if (e <= s) source[s] else source.subList(s, e).max()
        }
    }
}
