/*
 * Declares a file-private enum with three states: idle, held and locked.
 */
package com.tordato.helpdesk.ui.support

private enum class RecState { IDLE, HELD, LOCKED }
