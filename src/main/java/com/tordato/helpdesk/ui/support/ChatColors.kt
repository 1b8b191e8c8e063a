package com.tordato.helpdesk.ui.support

import androidx.compose.ui.graphics.Color

/**
 * Color palette of the support chat.
 */
data class ChatColors(
    val background: Color,
    val surface: Color,
    val bubbleIn: Color,
    val bubbleOut: Color,
    val text: Color,
    val textDim: Color,
    val accent: Color,
    val online: Color,
    val danger: Color,
    val divider: Color,
)
