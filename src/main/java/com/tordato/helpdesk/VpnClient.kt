/*
 * The exit path that closing the main window takes. No VPN code is part of this project, so there
 * is no tunnel to tear down before the process ends, blocking or not.
 */
package com.tordato.helpdesk

import kotlin.system.exitProcess

object VpnClient {
    @Suppress("UNUSED_PARAMETER")
    fun handleExit(blocking: Boolean) {
        exitProcess(0)
    }
}
