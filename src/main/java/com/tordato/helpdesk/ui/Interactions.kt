/*
 * Wraps Compose's clickable and combinedClickable and always passes a null indication, so taps
 * register with no ripple or highlight while the enabled flag, role and handlers pass straight
 * through. By default each call remembers its own MutableInteractionSource, so callers who need to
 * observe press state must supply a shared one.
 */
package com.tordato.helpdesk.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/**
 * Replacements for [Modifier.clickable] / [Modifier.combinedClickable] that draw
 * no indication on the clicked surface.
 */
@Composable
fun Modifier.inkClickable(
    enabled: Boolean = true,
    role: Role? = null,
    interactionSource: MutableInteractionSource? = remember { MutableInteractionSource() },
    onClick: () -> Unit,
): Modifier = clickable(
    interactionSource = interactionSource,
    indication = null,
    enabled = enabled,
    onClick = onClick,
    role = role,
)

/**
 * The opt-in is there because combinedClickable is marked ExperimentalFoundationApi; when
 * onLongClick is null, long presses get no separate handler.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Modifier.inkCombinedClickable(
    enabled: Boolean = true,
    role: Role? = null,
    interactionSource: MutableInteractionSource? = remember { MutableInteractionSource() },
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = combinedClickable(
    interactionSource = interactionSource,
    indication = null,
    enabled = enabled,
    onClick = onClick,
    onLongClick = onLongClick,
    role = role,
)
