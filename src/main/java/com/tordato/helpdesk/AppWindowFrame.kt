/*
 * Frames the main window's content: ESC pressed anywhere in that window, whatever holds the
 * focus, calls the handler that EscRouter holds. Key events of other windows are left alone.
 */
package com.tordato.helpdesk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.awt.ComposeWindow
import com.tordato.helpdesk.ui.EscRouter
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import javax.swing.SwingUtilities

@Composable
fun AppWindowFrame(window: ComposeWindow, content: @Composable () -> Unit) {
    DisposableEffect(window) {
        val dispatcher = KeyEventDispatcher { e ->
            val ours = e.component === window || SwingUtilities.getWindowAncestor(e.component) === window
            val handler = EscRouter.current
            // Consumed only when a handler took it.
            if (ours && e.id == KeyEvent.KEY_PRESSED && e.keyCode == KeyEvent.VK_ESCAPE && handler != null) {
                handler()
                true
            } else false
        }
        val manager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        manager.addKeyEventDispatcher(dispatcher)
        onDispose { manager.removeKeyEventDispatcher(dispatcher) }
    }
    content()
}
