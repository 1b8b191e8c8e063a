package com.tordato.helpdesk.core.support

/**
 * A file attached to an outgoing message: its [path], its blob [kind], and — for a voice note —
 * its [durationMs] plus [waveform] samples.
 */
data class OutFile(
    val path: String,
    val kind: String = "original",
    val durationMs: Long = 0L,
    val waveform: List<Int> = emptyList(),
)
