/*
 * The app's dark Material 3 colour scheme, built from the palette in ui/theme/Colors.kt, with a
 * background surface under the content.
 */
package com.tordato.helpdesk

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.tordato.helpdesk.ui.theme.AppBorder
import com.tordato.helpdesk.ui.theme.AppCyan
import com.tordato.helpdesk.ui.theme.AppSurface
import com.tordato.helpdesk.ui.theme.AppSurfaceRaised
import com.tordato.helpdesk.ui.theme.CrtBackground
import com.tordato.helpdesk.ui.theme.CrtRed
import com.tordato.helpdesk.ui.theme.PhosphorAmber
import com.tordato.helpdesk.ui.theme.PhosphorAmberDim
import com.tordato.helpdesk.ui.theme.PhosphorGreen

/**
 * Built once at file level and used both as the Material scheme and as the Surface colour below,
 * so the window background and the theme's background always match.
 */
private val AppColors = darkColorScheme(
    primary = AppCyan,
    onPrimary = CrtBackground,
    secondary = PhosphorGreen,
    onSecondary = CrtBackground,
    secondaryContainer = AppBorder,
    onSecondaryContainer = PhosphorAmber,
    background = CrtBackground,
    onBackground = PhosphorAmber,
    surface = AppSurface,
    onSurface = PhosphorAmber,
    surfaceVariant = AppSurfaceRaised,
    onSurfaceVariant = PhosphorAmberDim,
    outline = AppBorder,
    error = CrtRed,
)

/**
 * Wraps the whole UI; anything read from MaterialTheme.colorScheme inside content comes from
 * AppColors.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Only the colour scheme is replaced here, so typography and shapes stay at the Material 3
    // defaults.
    MaterialTheme(colorScheme = AppColors) {
        // The Surface fills the window and paints the background colour; it also sets the content
        // colour matching that colour, here onBackground, so plain Text inside is PhosphorAmber
        // unless told otherwise.
        Surface(Modifier.fillMaxSize(), color = AppColors.background, content = content)
    }
}
