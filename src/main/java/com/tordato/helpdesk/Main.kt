/*
 * Starts the desktop app by first storing an optional X.Y.Z argument as a system property and
 * calling SupportCenter.init, then letting Compose show one of two windows chosen by a remembered
 * loggedIn flag seeded from AppPrefs.isLoggedIn(). Logging in sets the flag to true, and logging
 * out calls AppPrefs.logout and sets it to false, so recomposition swaps the windows without
 * restarting the process.
 */
package com.tordato.helpdesk

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import com.tordato.helpdesk.core.support.SupportCenter

fun main(args: Array<String>) {
    // Единственный аргумент вида X.Y.Z задаёт версию приложения; иначе Config.versionName
    // возвращает значение по умолчанию.
    args.singleOrNull()
        ?.takeIf { it.matches(Regex("""[0-9]+\.[0-9]+\.[0-9]+""")) }
        ?.let { System.setProperty("tordato.version", it) }

    // Runs once, before application starts, so it comes before either window is composed.
    SupportCenter.init()
    application {
        var loggedIn by remember { mutableStateOf(AppPrefs.isLoggedIn()) }
        if (loggedIn) {
            // Notes that SupportCenter sends show as tray notifications.
            val tray = rememberTrayState()
            Tray(icon = Icons.trayIcon(), state = tray, tooltip = "VM monitoring")
            LaunchedEffect(tray) {
                SupportCenter.notifications.collect { tray.sendNotification(Notification(it.title, it.text)) }
            }
            Window(
                onCloseRequest = {
                    SupportCenter.onClientCloseRequest()
                    Thread({ VpnClient.handleExit(blocking = true) }, "vmm-app-exit").apply {
                        // As a daemon, this thread alone does not keep the JVM running.
                        isDaemon = true
                    }.start()
                },
                title = "VM monitoring",
                icon = Icons.trayIcon(),
                state = rememberWindowState(width = 1380.dp, height = 830.dp),
            ) {
                AppWindowFrame(window) {
                    AppTheme {
                        MainShell(onLoggedOut = {
                            AppPrefs.logout()
                            loggedIn = false
                        })
                        DragDropTarget()
                    }
                }
            }
        } else {
            // Unlike the main window, closing the auth window ends the application immediately.
            Window(
                onCloseRequest = ::exitApplication,
                title = "VM monitoring",
                icon = Icons.trayIcon(),
                state = rememberWindowState(width = 1180.dp, height = 740.dp),
            ) {
                AppTheme {
                    AuthScreen(onLoggedIn = { loggedIn = true })
                }
            }
        }
    }
}
