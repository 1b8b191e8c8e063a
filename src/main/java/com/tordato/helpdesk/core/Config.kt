/*
 * Holds the app data directory under LOCALAPPDATA, created on load, and the version string.
 */
package com.tordato.helpdesk.core

import java.io.File

object Config {
    val appDir: File = File(System.getenv("LOCALAPPDATA"), "VM monitoring/helpdesk").apply { mkdirs() }
    val versionName: String get() = System.getProperty("tordato.version", "2.1.31")
}
