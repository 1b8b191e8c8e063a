/*
 * Stand-in for Windows DPAPI (jna-platform's Crypt32Util), compiled in where the build is not on
 * Windows. Like DPAPI it binds data to the current user: it seals with AES-GCM under a random
 * 256-bit key kept in a per-user file outside the app folder (~/.dpapi-stand-in/user.key, owner
 * read and write only). A blob is nonce(12) || ciphertext+tag; a foreign or altered blob throws.
 */
package com.sun.jna.platform.win32

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypt32Util {
    private val random = SecureRandom()

    private val userKey: SecretKeySpec by lazy {
        val file = File(System.getProperty("user.home"), ".dpapi-stand-in/user.key")
        if (!file.isFile) {
            file.parentFile.mkdirs()
            val fresh = ByteArray(32).also(random::nextBytes)
            val tmp = File.createTempFile("user-", ".key", file.parentFile)
            runCatching { Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------")) }
            tmp.writeBytes(fresh)
            // Another process may have created the key first; its key wins.
            if (!tmp.renameTo(file) || file.length() != 32L) tmp.delete()
        }
        SecretKeySpec(file.readBytes(), "AES")
    }

    @JvmStatic
    fun cryptProtectData(data: ByteArray): ByteArray {
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, userKey, GCMParameterSpec(128, nonce))
        return nonce + cipher.doFinal(data)
    }

    @JvmStatic
    fun cryptUnprotectData(data: ByteArray): ByteArray {
        require(data.size > 12) { "DPAPI blob too short" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, userKey, GCMParameterSpec(128, data.copyOf(12)))
        return cipher.doFinal(data, 12, data.size - 12)
    }
}
