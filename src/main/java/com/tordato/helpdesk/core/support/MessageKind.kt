/*
 * Pairs each message kind with a lowercase string code so kinds can round-trip through text.
 */
package com.tordato.helpdesk.core.support

/** The kind of a chat message — text or a media type. */
enum class MessageKind(val code: String) {
    TEXT("text"), PHOTO("photo"), FILE("file"), VOICE("voice"), VIDEO("video");

    companion object {
        /** Looks up a kind by its code; unknown or null codes fall back to [TEXT]. */
        fun of(code: String?): MessageKind = entries.firstOrNull { it.code == code } ?: TEXT
    }
}
