/*
 * Plays the voice item whose id matches the shared state's playingId. It tracks loading, progress
 * and error in that state, and clears only its own markers once playback ends, fails or is
 * cancelled.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import java.io.File
import java.util.concurrent.CancellationException
import javax.sound.sampled.AudioFormat

/**
 * 44100 Hz, 16-bit, mono, signed, little-endian PCM.
 */
internal val RECORD_FORMAT = AudioFormat(44100f, 16, 1, true, false)

@Composable
fun rememberVoicePlayback(): VoicePlaybackState = remember { VoicePlaybackState() }

@Composable
fun VoicePlayer(state: VoicePlaybackState, id: String, file: File?) {
    // A change of either key cancels the running coroutine and starts a new one, so setting
    // playingId to another id stops this item.
    LaunchedEffect(state.playingId, file) {
        if (state.playingId != id || file == null) return@LaunchedEffect
        state.loadingId = id
        state.errorId = null
        state.error = null
        try {
            playVoiceAudio(
                { openVoiceAudio(file) },
                { if (state.loadingId == id) state.loadingId = null },
                { value -> if (state.playingId == id) state.progress = value }
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from a key change or leaving composition is not shown
            // as a playback error.
            throw e
        } catch (e: Exception) {
            state.errorId = id
            state.error = "Не удалось воспроизвести. Проверьте звук и нажмите ещё раз."
        } finally {
            // Reset loading/playing markers only if they still belong to this item.
            if (state.loadingId == id) state.loadingId = null
            if (state.playingId == id) {
                state.playingId = null
                state.progress = 0f
            }
        }
    }
}

internal fun formatDuration(ms: Long): String {
    val sec = ms / 1000
    // For example, 125000 ms gives 125 s, which formats as "2:05". Minutes are not wrapped into
    // hours, so 3725000 ms gives "62:05".
    return "%d:%02d".format(sec / 60, sec % 60)
}
