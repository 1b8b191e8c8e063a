/*
 * Renders the support chat's rounded input field and turns keyboard shortcuts into actions before
 * the text field sees them. Enter submits non-blank text, Shift+Enter inserts a newline at the
 * selection, and Ctrl/Cmd+V calls onPasteAttachments when the clipboard reports attachments. Each
 * shortcut sets a flag on key-down, so auto-repeats and the matching key-up are consumed too.
 * Losing focus clears both flags. The caller owns the text state through value and onValueChange.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ChatMessageField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onSubmit: () -> Unit,
    onPasteAttachments: () -> Unit,
    modifier: Modifier = Modifier,
    clipboard: SupportClipboard = SystemSupportClipboard,
) {
    val c = LocalChatColors.current
    // Set while a key press has been consumed, so repeats and the matching key-up are swallowed too.
    var enterDownHandled by remember { mutableStateOf(false) }
    // Plays the same role as enterDownHandled for a paste shortcut that was turned into an
    // attachment paste.
    var pasteDownHandled by remember { mutableStateOf(false) }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .heightIn(min = 40.dp, max = 140.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(c.background)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("support-message-input")
            .onFocusChanged { focus ->
                if (!focus.isFocused) {
                    // A key-up that arrives while the field is unfocused never reaches this
                    // handler. Without this reset, a stale flag would swallow the next Enter or
                    // paste press.
                    enterDownHandled = false
                    pasteDownHandled = false
                }
            }
            .onPreviewKeyEvent { event ->
                val keyDown = event.type == KeyEventType.KeyDown
                val keyUp = event.type == KeyEventType.KeyUp
                when {
                    // Branch order matters. A repeat check comes first, then IME composition, then
                    // Shift. Only after those does a plain Enter count as submit.
                    event.key == Key.Enter -> when {
                        keyDown && enterDownHandled -> true
                        // While an input method is composing, Enter goes to the field so the
                        // composition can be committed. It must not submit or insert a newline.
                        keyDown && value.composition != null -> {
                            enterDownHandled = false
                            false
                        }
                        keyDown && event.isShiftPressed -> {
                            // The newline replaces the selection. For example, "hello" with
                            // selection 1..3 becomes "h\nlo" with the caret at 2.
                            val start = value.selection.min
                            val end = value.selection.max
                            enterDownHandled = true
                            onValueChange(
                                value.copy(
                                    text = value.text.replaceRange(start, end, "\n"),
                                    selection = TextRange(start + 1),
                                    composition = null,
                                ),
                            )
                            true
                        }
                        // A plain Enter is always consumed, so it never inserts a newline.
                        // Whitespace-only text such as "  " is not submitted.
                        keyDown -> {
                            enterDownHandled = true
                            if (value.text.isNotBlank()) onSubmit()
                            true
                        }
                        keyUp && enterDownHandled -> {
                            enterDownHandled = false
                            true
                        }
                        else -> false
                    }
                    else -> {
                        // Shift is excluded, so Ctrl+Shift+V and Cmd+Shift+V fall through to the
                        // field's normal paste.
                        val pasteShortcut = event.key == Key.V &&
                            (event.isCtrlPressed || event.isMetaPressed) &&
                            !event.isShiftPressed
                        when {
                            keyDown && pasteShortcut && pasteDownHandled -> true
                            // When the clipboard has no attachments, this returns false and the
                            // field performs its usual text paste.
                            keyDown && pasteShortcut && clipboard.hasAttachments() -> {
                                pasteDownHandled = true
                                onPasteAttachments()
                                true
                            }
                            // Only the V key is checked here, because the modifier may already
                            // have been released before V comes up.
                            keyUp && event.key == Key.V && pasteDownHandled -> {
                                pasteDownHandled = false
                                true
                            }
                            else -> false
                        }
                    }
                }
            },
        textStyle = TextStyle(
            color = c.text,
            fontSize = 15.sp,
            fontFamily = Inter,
            lineHeight = 20.sp,
        ),
        cursorBrush = SolidColor(c.accent),
        decorationBox = { inner ->
            if (value.text.isEmpty()) {
                Text("Сообщение…", color = c.textDim, fontSize = 15.sp, fontFamily = Inter)
            }
            inner()
        },
    )
}
