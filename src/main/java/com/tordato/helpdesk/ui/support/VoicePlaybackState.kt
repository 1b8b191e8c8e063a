/*
 * Holds playback markers that Compose observes, shared by many voice items. Each id field names at
 * most one item at a time, and VoicePlayer sets and clears them.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class VoicePlaybackState {
    var playingId by mutableStateOf<String?>(null)
    var loadingId by mutableStateOf<String?>(null)
    var errorId by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    var progress by mutableStateOf(0f)
}
