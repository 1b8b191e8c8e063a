/*
 * Runs BoundedProcess and Ffmpeg against real commands. BoundedProcess.run returns an exit code
 * with the output, or throws IOException when its time limit passes. The Ffmpeg calls return a
 * Result, so an ffmpeg that Ffmpeg can start must be present.
 */
package com.tordato.helpdesk.core

import com.tordato.helpdesk.ui.support.validVoiceWav
import java.io.File
import java.io.IOException
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ProcessAndFfmpegTest {
    @Test
    fun `BoundedProcess gives exit code and output, and kills a command and its children on timeout`() {
        val done = BoundedProcess.run(arrayOf("sh", "-c", "echo out; echo err >&2; exit 3"))
        assertEquals(3, done.exitCode)
        // Both streams end up in one output string, with the stdout line first as the shell wrote
        // it.
        assertEquals("out\nerr\n", done.output)
        val started = System.nanoTime()
        val e = assertFailsWith<IOException> { BoundedProcess.run(arrayOf("sh", "-c", "sleep 30 & wait"), 300) }
        assertContains(e.message!!, "timeout 300ms")
        // Five seconds against a 30 s sleep means run returned soon after its 300 ms limit and did
        // not wait for the background child.
        assertTrue(System.nanoTime() - started < 5_000_000_000)
    }

    @Test
    fun `Ffmpeg encodes and decodes voice through the bundled wrapper and reports failures`() {
        val dir = Files.createTempDirectory("ff").toFile()
        val format = AudioFormat(44100f, 16, 1, true, false)
        // 44100 frames of 16-bit mono make 88200 bytes, one second. Because i / 2 gives both bytes
        // of a sample the same index, the even byte holds the low half and the odd byte the high
        // half, which matches the little-endian format above.
        val pcm = ByteArray(44100 * 2) { i -> (sin(i / 2 * 0.06) * 8000).toInt().shr(if (i % 2 == 0) 0 else 8).toByte() }
        val wav = File(dir, "in.wav")
        AudioSystem.write(AudioInputStream(pcm.inputStream(), format, 44100), AudioFileFormat.Type.WAVE, wav)
        val m4a = File(dir, "note.m4a")
        assertTrue(Ffmpeg.encodeVoiceAac(wav, m4a).isSuccess && m4a.length() > 0)
        val back = File(dir, "back.wav")
        assertTrue(Ffmpeg.decodeAudioWav(m4a, back).isSuccess)
        assertTrue(validVoiceWav(back))
        val failed = Ffmpeg.decodeAudioWav(File(dir, "missing.m4a"), File(dir, "x.wav"))
        // A missing input gives a failed Result carrying ffmpeg's code, not a thrown exception.
        assertContains(failed.exceptionOrNull()!!.message!!, "ffmpeg: код")
    }
}
