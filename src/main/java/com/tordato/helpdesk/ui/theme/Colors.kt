/*
 * Defines the app's fixed dark palette as opaque Compose colors (alpha FF in each ARGB literal).
 */
package com.tordato.helpdesk.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Background, surfaces and border step progressively lighter, in that order.
 */
val CrtBackground = Color(0xFF111210)
val AppSurface = Color(0xFF1A1B19)
val AppSurfaceRaised = Color(0xFF282A26)
val AppBorder = Color(0xFF3B3D38)
val AppCyan = Color(0xFF75C68F)
val PhosphorAmber = Color(0xFFF4F4EF)
val PhosphorAmberDim = Color(0xFFABB0A4)
val PhosphorGreen = Color(0xFFFDEE00)
val CrtRed = Color(0xFFED7478)
