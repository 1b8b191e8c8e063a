/*
 * Polled playback handle: start it, read microsecond duration and position, then close.
 */
package com.tordato.helpdesk.ui.support

interface VoiceAudioSession : AutoCloseable {
    val durationUs: Long
    val positionUs: Long
    val running: Boolean
    val finished: Boolean
    fun start()
}
