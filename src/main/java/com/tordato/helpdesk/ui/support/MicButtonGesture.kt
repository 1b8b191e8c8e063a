/*
 * Turns one press into a voice-recording gesture: when recording is allowed it calls onStart, sums
 * the tracked pointer's drag, reports cancel and lock zones through onHint, and ends in onLock or
 * onRelease, while pressed mirrors the hold.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange

// Gesture for the one-button voice composer: press-and-hold records, slide
// left cancels, slide up locks recording on. When recording isn't possible the
// press is only tracked until every pointer is released.
internal suspend fun AwaitPointerEventScope.micButtonGesture(
    canRecord: () -> Boolean,
    onStart: () -> Unit,
    onHint: (Boolean, Boolean) -> Unit,
    onLock: () -> Unit,
    onRelease: (Boolean) -> Unit,
    pressed: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    pressed.value = true
    var dx = 0f
    var dy = 0f
    var locked = false
    if (canRecord()) onStart() else {
        // Without recording, events are drained until no pointer stays pressed, so the press ends
        // with no callback.
        do { val ev = awaitPointerEvent() } while (ev.changes.any { it.pressed })
        pressed.value = false
        return
    }
    while (true) {
        val ev = awaitPointerEvent()
        // If the tracked pointer drops out of the event, the loop ends as a plain release.
        val change = ev.changes.firstOrNull { it.id == down.id } ?: break
        dx += change.positionChange().x
        dy += change.positionChange().y
        // Upward drag past 90 locks before any hint is sent; the hint flags trip earlier, at 80
        // left and 45 up.
        if (dy < -90f) {
            locked = true
            change.consume()
            break
        }
        onHint(dx < -80f, dy < -45f)
        if (change.changedToUp()) {
            change.consume()
            break
        }
    }
    pressed.value = false
    // Example: releasing at dx -100 calls onRelease(false), a cancel.
    if (locked) onLock() else onRelease(dx >= -80f)
}
