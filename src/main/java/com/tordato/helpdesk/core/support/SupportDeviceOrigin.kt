/*
 * Builds the text that opens each ticket, describing the source PC. currentMessage reads the
 * computer name from the environment, the OS name and version from system properties and the app
 * version from Config. format then cleans and caps each value, and puts fallback text in place of
 * blanks.
 */
package com.tordato.helpdesk.core.support

import com.tordato.helpdesk.core.Config

/**
 * Adds the desktop identity of the source PC to an initial device ticket.
 */
object SupportDeviceOrigin {
    fun currentMessage(): String =
        format(
            SupportDeviceOriginInfo(
                computerName = System.getenv("COMPUTERNAME"),
                osName = System.getProperty("os.name"),
                osVersion = System.getProperty("os.version"),
                appVersion = Config.versionName,
            ),
        )

    fun format(info: SupportDeviceOriginInfo): String {
        val computer = display(info.computerName, maxLength = 64)
        val os = display(info.osName, maxLength = 48)
        val osVersion = display(info.osVersion, maxLength = 40)
        val appVersion = display(info.appVersion, maxLength = 32)
        // Blank parts are dropped before joining, so a missing version leaves only the OS name.
        val platform = listOf(os, osVersion).filter(String::isNotBlank).joinToString(" ")
        return buildString {
            appendLine("Обращение с ПК")
            appendLine("Компьютер: ${computer.ifBlank { "не определено" }}")
            appendLine("Система: ${platform.ifBlank { "не определена" }}")
            append("Версия VM monitoring: ${appVersion.ifBlank { "не определена" }}")
        }
    }

    /**
     * Whitespace and control characters become single spaces. Trimming again after take stops a
     * cut from ending on a space; for example, "  Win\t\n10 " gives "Win 10".
     */
    private fun display(value: String?, maxLength: Int): String =
        value.orEmpty()
            .map { character -> if (character.isWhitespace() || character.isISOControl()) ' ' else character }
            .joinToString("")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(maxLength)
            .trim()
}
