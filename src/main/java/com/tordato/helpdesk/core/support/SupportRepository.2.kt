package com.tordato.helpdesk.core.support

/**
 * MIME types for media attachments, keyed by lower-case file extension.
 */
internal val EXTRA_MIME = mapOf(
    "m4a" to "audio/mp4", "aac" to "audio/aac", "ogg" to "audio/ogg", "wav" to "audio/wav",
    "mp4" to "video/mp4", "mkv" to "video/x-matroska", "webm" to "video/webm", "mov" to "video/quicktime",
    "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
    "webp" to "image/webp", "gif" to "image/gif", "heic" to "image/heic",
)
