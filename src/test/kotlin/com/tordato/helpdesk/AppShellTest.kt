/*
 * Drives the login and logout swap through Compose UI by clicking the visible button labels. It
 * also checks that a login is kept as a login file in Config.appDir that AppPrefs reads back, and
 * that logout clears it.
 */
package com.tordato.helpdesk

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.tordato.helpdesk.core.Config
import java.io.File
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class AppShellTest {
    @Test
    fun `login swaps the auth screen for the shell, is kept on disk, and logout swaps back`() = runComposeUiTest {
        // Starts logged out, so isLoggedIn() reads false and the first click finds the auth
        // screen's button.
        AppPrefs.logout()
        // The swap that main() makes between its two windows.
        setContent {
            AppTheme {
                // The flag is seeded from AppPrefs once and then changes only through the two
                // callbacks, so a leftover login would open straight into the shell.
                var loggedIn by remember { mutableStateOf(AppPrefs.isLoggedIn()) }
                if (loggedIn) MainShell(onLoggedOut = {
                    AppPrefs.logout()
                    loggedIn = false
                }) else AuthScreen(onLoggedIn = { loggedIn = true })
            }
        }
        onNodeWithText("Войти").performClick()
        onNodeWithText("Выйти").assertExists()
        // A restart reads the same file.
        assertTrue(File(Config.appDir, "login").isFile && AppPrefs.isLoggedIn())
        onNodeWithText("Выйти").performClick()
        onNodeWithText("Войти").assertExists()
        assertFalse(AppPrefs.isLoggedIn())
    }
}
