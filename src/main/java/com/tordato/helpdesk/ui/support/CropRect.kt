/*
 * Describes a crop region as four edge fractions of an image.
 */
package com.tordato.helpdesk.ui.support

/** Normalised crop rect; edges are fractions in 0..1. */
data class CropRect(val left: Float = 0f, val top: Float = 0f,
                    val right: Float = 1f, val bottom: Float = 1f) {
    /**
     * True only for the full-frame defaults.
     */
    val empty get() = left == 0f && top == 0f && right == 1f && bottom == 1f
}
