/*
 * Remembers whether the user is logged in, as a marker file under Config.appDir, so a restart
 * keeps the login. Every check reads the file again.
 */
package com.tordato.helpdesk

import com.tordato.helpdesk.core.Config
import java.io.File

object AppPrefs {
    private val loginFile = File(Config.appDir, "login")

    fun isLoggedIn(): Boolean = loginFile.isFile

    /** Записывает вход; время входа — содержимое файла. */
    fun login() { loginFile.writeText(System.currentTimeMillis().toString()) }

    fun logout() { loginFile.delete() }
}
