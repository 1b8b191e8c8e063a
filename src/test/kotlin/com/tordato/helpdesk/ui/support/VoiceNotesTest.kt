/*
 * Exercises voice notes end to end through the Compose UI and TestHelpdesk. It covers four cases:
 * a held mic sends an m4a attachment with a duration and a waveform; a finished VoiceRecorder
 * result is left untouched by a later recording; a sent note plays through; and short, slid-away
 * or micless holds send nothing. The chat helper creates a ticket and opens its chat, hold drives
 * the mic on wall-clock time, and voices reads the ticket back and keeps only voice messages.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.tordato.helpdesk.TestHelpdesk
import com.tordato.helpdesk.core.Ffmpeg
import com.tordato.helpdesk.core.support.MessageKind
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class VoiceNotesTest {
    private val user = TestHelpdesk.user

    /**
     * newTicket runs first so the ticket exists before the support screen and its chat are opened;
     * also hands the ticket back to the caller.
     */
    private fun ComposeUiTest.chat(subject: String) = newTicket(subject).also {
        showSupport()
        openChat(it)
    }

    /** Holds the mic for [ms] of real time, sliding by [slide] before letting go. */
    private fun ComposeUiTest.hold(ms: Long, slide: Offset = Offset.Zero) {
        val mic = onNodeWithTag("voice-mic")
        mic.performTouchInput { down(center) }
        // The wait is real time, not the test clock, which is what the 1000..5000 duration check
        // further down relies on for a 1500 ms hold.
        Thread.sleep(ms)
        // The slide happens while the finger is still down, so it precedes up(); a zero offset
        // skips the move entirely.
        if (slide != Offset.Zero) mic.performTouchInput { moveBy(slide) }
        mic.performTouchInput { up() }
    }

    private fun voices(ticketId: Long) = runBlocking { TestHelpdesk.read(ticketId).filter { it.first.kind == MessageKind.VOICE } }

    @Test
    fun `holding the mic records the tone and sends it with its duration and waveform`() = runComposeUiTest {
        val t = chat("Голос")
        hold(1500)
        waitFor("voice note delivered") { voices(t.id).isNotEmpty() }
        // single() fails if more than one voice message or more than one attachment arrived;
        // second is nullable and asserted present.
        val note = voices(t.id).single().second!!.attachments.single()
        assertTrue(note.durationMs in 1000..5000, "${note.durationMs}")
        assertTrue(note.waveform.isNotEmpty() && note.name.endsWith(".m4a"))
        assertEquals("audio/mp4", note.mime)
    }

    @Test
    fun `a finished recording keeps its waveform when the next one starts`() {
        val dir = File("target/voice-cache").absoluteFile
        val recorder = VoiceRecorder()
        assertTrue(recorder.start(dir))
        // Four samples taken 250 ms apart must give exactly four waveform points.
        repeat(4) { Thread.sleep(250); recorder.sample() }
        val result = recorder.stop(true)!!
        // toList copies the points now, so the final assertion detects any change the second
        // start, sample or cancel makes to result.waveform.
        val waveform = result.waveform.toList()
        assertEquals(4, waveform.size)
        assertTrue(recorder.start(dir))
        recorder.sample()
        recorder.cancel()
        assertEquals(waveform, result.waveform)
    }

    @Test
    fun `a voice note plays to its end`() = runComposeUiTest {
        val t = newTicket("Прослушать")
        val wav = File.createTempFile("tone", ".wav")
        // i / 2 is the sample index, with even bytes taking the low byte and odd bytes the high
        // byte; the 22050-frame length below matches two bytes per frame for these 44100 bytes.
        val pcm = ByteArray(44100) { i -> (sin(i / 2 * 0.05) * 9000).toInt().shr(if (i % 2 == 0) 0 else 8).toByte() }
        AudioSystem.write(AudioInputStream(pcm.inputStream(), RECORD_FORMAT, 22050), AudioFileFormat.Type.WAVE, wav)
        val m4a = File(wav.parentFile, wav.nameWithoutExtension + ".m4a")
        Ffmpeg.encodeVoiceAac(wav, m4a).getOrThrow()
        val sent = runBlocking { TestHelpdesk.reply(t.id, "", listOf(m4a), MessageKind.VOICE, durationMs = 500) }
        showSupport()
        openChat(t)
        val play = "voice-play-${sent.clientId}"
        // The play tag is looked up in the unmerged tree, both here and for the click.
        waitFor("voice bubble") { onAllNodes(hasTestTag(play), true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(play, useUnmergedTree = true).performClick()
        // ■ must appear and then ▶ return, showing that playback both started and finished.
        waitFor("playing") { onAllNodes(hasTestTag(play) and hasText("■"), true).fetchSemanticsNodes().isNotEmpty() }
        waitFor("played to the end") { onAllNodes(hasTestTag(play) and hasText("▶"), true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(onAllNodes(hasText("Не удалось", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `short, cancelled and micless recordings send nothing`() = runComposeUiTest {
        val t = chat("Без голоса")
        // A 200 ms hold must be rejected with the too-short notice rather than sent.
        hold(200)
        waitForText("Голосовое слишком короткое")
        // Sliding 150 px left before release must cancel the 1200 ms recording.
        hold(1200, slide = Offset(-150f, 0f))
        val sound = File("stubs/sound.sh").absoluteFile
        // Killing PulseAudio removes the microphone; the finally block reruns stubs/sound.sh to
        // restore it and requires exit code 0, even when an assertion inside fails.
        ProcessBuilder("pulseaudio", "--kill").start().waitFor()
        try {
            TestHelpdesk.waitFor(what = "microphone gone") { !VoiceRecorder().available() }
            val mic = onNodeWithTag("voice-mic")
            mic.performTouchInput { down(center) }
            Thread.sleep(300)
            // No "● " indicator may appear while the mic is pressed without a microphone.
            assertTrue(onAllNodes(hasText("● ", substring = true)).fetchSemanticsNodes().isEmpty())
            mic.performTouchInput { up() }
        } finally {
            assertEquals(0, ProcessBuilder("sh", sound.path).inheritIO().start().waitFor())
        }
        // The pause gives any late send time to land before both the local messages and the
        // server's copy are checked.
        Thread.sleep(1500)
        assertTrue(user.messagesOf(t.id).none { it.kind == MessageKind.VOICE })
        assertTrue(voices(t.id).isEmpty())
    }
}
