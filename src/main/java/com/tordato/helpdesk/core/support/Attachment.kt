package com.tordato.helpdesk.core.support

/** A chat attachment: an image, file, voice note, or video attached to a ticket message. */
data class Attachment(
    val blobId: String,
    val size: Long,
    val kind: String,
    val name: String = "",
    val mime: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val durationMs: Long = 0,
    val waveform: List<Int> = emptyList(),
    val localPath: String? = null,
)
