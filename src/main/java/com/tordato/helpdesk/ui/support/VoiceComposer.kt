/*
 * The composer's voice note: the mic button that micButtonGesture drives and the bar that shows
 * the recording in its place of the message field. Holding the mic records (RecState.HELD),
 * sliding left past the hint cancels, sliding up locks (RecState.LOCKED, then «Отправить» or
 * «Отмена»), letting go sends. A kept note goes out as MessageKind.VOICE with its duration and
 * waveform; a failure or a note too short to keep leaves a word in error.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.tordato.helpdesk.core.support.MessageKind
import com.tordato.helpdesk.core.support.OutFile
import com.tordato.helpdesk.core.support.SupportRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class VoiceComposer(val recorder: VoiceRecorder = VoiceRecorder()) {
    var state by mutableStateOf(RecState.IDLE)
    var cancelHint by mutableStateOf(false)
    var lockHint by mutableStateOf(false)
    var level by mutableIntStateOf(0)
    var durationMs by mutableLongStateOf(0L)
    var error by mutableStateOf<String?>(null)

    fun start(cacheDir: File) {
        error = null
        cancelHint = false
        lockHint = false
        if (recorder.start(cacheDir)) state = RecState.HELD else error = recorder.lastError
    }

    /** Takes the level of the last window and the time so far; called while recording. */
    fun sample() {
        recorder.sample()
        level = recorder.levels.lastOrNull() ?: 0
        durationMs = recorder.durationMs
    }

    fun finish(keep: Boolean, repo: SupportRepository, ticketId: Long, scope: CoroutineScope) {
        if (state == RecState.IDLE) return
        state = RecState.IDLE
        scope.launch {
            val result = withContext(Dispatchers.IO) { recorder.stop(keep) }
            when {
                result != null -> repo.send(ticketId, "", listOf(OutFile(result.file.absolutePath,
                    durationMs = result.durationMs, waveform = result.waveform)), MessageKind.VOICE)
                recorder.lastError != null -> error = recorder.lastError
                keep -> error = "Голосовое слишком короткое: удерживайте кнопку дольше."
            }
        }
    }
}

@Composable
internal fun MicButton(voice: VoiceComposer, repo: SupportRepository, ticketId: Long) {
    val c = LocalChatColors.current
    val scope = rememberCoroutineScope()
    val pressed = remember { mutableStateOf(false) }
    Box(
        Modifier.clip(RoundedCornerShape(20.dp))
            .background(if (pressed.value || voice.state != RecState.IDLE) c.danger else c.accent)
            .pointerInput(voice, ticketId) {
                awaitEachGesture {
                    micButtonGesture(
                        canRecord = { voice.state == RecState.IDLE && voice.recorder.available() },
                        onStart = { voice.start(repo.cacheDir()) },
                        onHint = { cancel, lock -> voice.cancelHint = cancel; voice.lockHint = lock },
                        onLock = { if (voice.state == RecState.HELD) voice.state = RecState.LOCKED },
                        onRelease = { keep -> voice.finish(keep, repo, ticketId, scope) },
                        pressed = pressed,
                    )
                }
            }
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("voice-mic"),
        contentAlignment = Alignment.Center,
    ) {
        Text("Голос", color = c.background)
    }
}

@Composable
internal fun RecordingBar(voice: VoiceComposer, modifier: Modifier, onFinish: (Boolean) -> Unit) {
    val c = LocalChatColors.current
    LaunchedEffect(voice) {
        while (true) {
            voice.sample()
            delay(100)
        }
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("● " + formatDuration(voice.durationMs), color = c.danger)
        Box(Modifier.width(80.dp).height(6.dp).background(c.divider)) {
            Box(Modifier.fillMaxHeight().fillMaxWidth(voice.level / 100f).background(c.accent))
        }
        if (voice.state == RecState.LOCKED) {
            TextButton(onClick = { onFinish(true) }) { Text("Отправить") }
            TextButton(onClick = { onFinish(false) }) { Text("Отмена") }
        } else {
            Text(
                when {
                    voice.cancelHint -> "отпустите — запись отменится"
                    voice.lockHint -> "выше — запись закрепится"
                    else -> "← влево — отмена, ↑ вверх — закрепить"
                },
                color = if (voice.cancelHint) c.danger else c.textDim,
            )
        }
    }
}
