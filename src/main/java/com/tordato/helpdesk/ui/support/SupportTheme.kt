/*
 * Builds the support chat's color palette and text styles and provides them to composed content.
 * chatColors fills a ChatColors from shared theme colors, making one translucent green fully
 * opaque through compositeOverDark. LocalChatColors defaults to the same palette, so reads outside
 * SupportTheme still resolve. SupportTheme provides a palette through LocalChatColors, then wraps
 * content in MaterialTheme with ChatTypography.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tordato.helpdesk.ui.theme.AppBorder
import com.tordato.helpdesk.ui.theme.AppCyan
import com.tordato.helpdesk.ui.theme.AppSurface
import com.tordato.helpdesk.ui.theme.AppSurfaceRaised
import com.tordato.helpdesk.ui.theme.CrtBackground
import com.tordato.helpdesk.ui.theme.CrtRed
import com.tordato.helpdesk.ui.theme.PhosphorAmber
import com.tordato.helpdesk.ui.theme.PhosphorAmberDim
import com.tordato.helpdesk.ui.theme.PhosphorGreen

val Inter: GenericFontFamily = FontFamily.SansSerif

@Composable
fun chatColors(): ChatColors {
    // Arguments are positional, so their order must match the ChatColors constructor; the fourth
    // is PhosphorGreen at 12% alpha, flattened onto AppSurface.
    return ChatColors(
        CrtBackground,
        AppSurface,
        AppSurfaceRaised,
        compositeOverDark(PhosphorGreen.copy(alpha = 0.12f)),
        PhosphorAmber,
        PhosphorAmberDim,
        PhosphorGreen,
        AppCyan,
        CrtRed,
        AppBorder
    )
}

/**
 * Flattens a translucent color onto the app surface so the result is fully opaque.
 */
private fun compositeOverDark(overlay: Color): Color {
    // Each channel is blended as overlay*alpha + surface*(1 - alpha); with alpha 0.12, an overlay
    // channel of 1.0 and a surface channel of 0.1 give 0.12 + 0.088 = 0.208.
    val bg = AppSurface
    val a = overlay.alpha
    return Color(
        red = (overlay.red * a + bg.red * (1f - a)),
        green = (overlay.green * a + bg.green * (1f - a)),
        blue = (overlay.blue * a + bg.blue * (1f - a)),
        alpha = 1f
    )
}

/**
 * This default repeats the list in chatColors, so a change to one must be made in both. Being
 * static, a new provided value recomposes the whole subtree.
 */
val LocalChatColors = staticCompositionLocalOf {
    ChatColors(
        CrtBackground,
        AppSurface,
        AppSurfaceRaised,
        compositeOverDark(PhosphorGreen.copy(alpha = 0.12f)),
        PhosphorAmber,
        PhosphorAmberDim,
        PhosphorGreen,
        AppCyan,
        CrtRed,
        AppBorder
    )
}

/** Standard bubble corner radius; the "tail" corner gets a smaller radius. */
val BubbleRadius = 16.dp
val BubbleTailRadius = 6.dp

/**
 * Only these six styles are set; every other Typography slot keeps the Material defaults.
 */
private val ChatTypography = Typography(
    bodyLarge = TextStyle(fontFamily = Inter, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 21.sp),
    bodyMedium = TextStyle(fontFamily = Inter, fontSize = 14.sp, lineHeight = 19.sp),
    bodySmall = TextStyle(fontFamily = Inter, fontSize = 12.sp, lineHeight = 15.sp),
    titleSmall = TextStyle(fontFamily = Inter, fontWeight = FontWeight.Medium, fontSize = 13.sp),
    titleMedium = TextStyle(fontFamily = Inter, fontWeight = FontWeight.SemiBold, fontSize = 16.sp),
    labelSmall = TextStyle(fontFamily = Inter, fontWeight = FontWeight.Medium, fontSize = 11.sp, letterSpacing = 0.2.sp)
)

@Composable
fun SupportTheme(
    colors: ChatColors = chatColors(),
    content: @Composable () -> Unit
) {
    // The provider sits outside MaterialTheme, so content can read both the chat palette and
    // ChatTypography.
    CompositionLocalProvider(LocalChatColors provides colors) {
        // Only typography is replaced; MaterialTheme keeps its default color scheme.
        MaterialTheme(typography = ChatTypography, content = content)
    }
}
