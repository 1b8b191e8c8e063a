/*
 * Holds one app-wide ESC callback, so assigning a new handler silently replaces the previous one.
 */
package com.tordato.helpdesk.ui

/**
 * App-wide holder for the ESC key handler. A screen that wants to react to ESC
 * stores its callback in [current] and clears it again; null means no handler.
 */
object EscRouter {
    var current: (() -> Unit)? = null
}
