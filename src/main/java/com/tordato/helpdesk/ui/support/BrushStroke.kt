package com.tordato.helpdesk.ui.support

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * One freehand stroke: the points it passes through, its color and its width.
 */
data class BrushStroke(val points: List<Offset>, val color: Color, val width: Float)
