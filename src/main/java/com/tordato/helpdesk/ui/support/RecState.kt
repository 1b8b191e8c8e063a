/*
 * Declares a package-visible enum with three states: idle, held and locked.
 */
package com.tordato.helpdesk.ui.support

internal enum class RecState { IDLE, HELD, LOCKED }
