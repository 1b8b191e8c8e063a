/*
 * Derives stable identifiers from a 32-byte random secret kept in the app directory and encrypted
 * with Windows DPAPI. The secret loads lazily on first use and creates the file if it is absent.
 * Each derived value is the hex HMAC-SHA256 of a fixed label under that secret. deviceId is the
 * SHA-256 hex of access, so both stay fixed while the file survives. identity bundles deviceId
 * with a separate wrap key.
 */
package com.tordato.helpdesk.core.support

import com.sun.jna.platform.win32.Crypt32Util
import com.tordato.helpdesk.core.Config
import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SupportIdentity {
    private val secret: ByteArray by lazy {
        val path = File(Config.appDir, "account.dpapi").toPath()
        val generated = ByteArray(32).also { SecureRandom().nextBytes(it) }
        if (!Files.exists(path)) {
            val temporary = Files.createTempFile(path.parent, "account-", ".tmp")
            try {
                Files.write(temporary, Crypt32Util.cryptProtectData(generated))
                try {
                    // Without REPLACE_EXISTING, a file another process wrote first is kept, so
                    // both processes read the same secret below.
                    Files.move(temporary, path)
                } catch (_: FileAlreadyExistsException) {
                    // Another process created the identity; use the durable one.
                }
            } finally {
                Files.deleteIfExists(temporary)
            }
        }
        Crypt32Util.cryptUnprotectData(Files.readAllBytes(path))
    }

    /** Random-looking but stable user-scoped device credential. */
    val access: String by lazy { derive("tordato-helpdesk-account") }

    /** Stable device identity that never contains the local Windows username. */
    val deviceId: String
        get() = MessageDigest.getInstance("SHA-256")
            .digest(access.toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun identity() = SupportCrypto.DeviceIdentity(
        manufacturer = "Windows",
        model = "VM monitoring",
        device = "Windows",
        hardware = "desktop",
        abi = "x64",
        androidId = deviceId,
        drmId = derive("tordato-helpdesk-wrap"),
    )

    private fun derive(label: String): String {
        // A new Mac per call avoids sharing one instance across threads.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return mac.doFinal(label.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
