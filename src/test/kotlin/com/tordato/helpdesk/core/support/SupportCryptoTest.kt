/*
 * Checks the support crypto layer from several sides. Sealed file streams and one-shot text
 * encryption are both keyed by a root secret plus ticket, sender and seq. Payloads are encoded and
 * decoded as text with attachments. The desktop identity and the key vault on disk are checked,
 * and so is the device-origin message text. The vault test works on the user's real vault file and
 * puts its bytes back afterwards.
 */
package com.tordato.helpdesk.core.support

import com.tordato.helpdesk.core.Config
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull

class SupportCryptoTest {
    /**
     * A fresh random 32-byte root for each test instance. seal and open both pin ticket 7, sender
     * "user" and seq 3, so only the data changes between calls.
     */
    private val root = Random.nextBytes(32)

    private fun seal(data: ByteArray) = ByteArrayOutputStream().also {
        SupportCrypto.sealStream(root, 7, "user", 3, ByteArrayInputStream(data), it)
    }.toByteArray()

    private fun open(sealed: ByteArray, seq: Long = 3) = ByteArrayOutputStream().also {
        SupportCrypto.openStream(root, 7, "user", seq, ByteArrayInputStream(sealed), it)
    }.toByteArray()

    @Test
    fun `streams round trip across frames and refuse cut, altered, extra or foreign data`() {
        // Two full frames plus 10 bytes spread the data over three frames, the last one partial.
        val data = Random.nextBytes(SupportCrypto.FRAME * 2 + 10)
        val sealed = seal(data)
        assertContentEquals(data, open(sealed))
        // Exactly one frame of data ends with an empty last frame.
        val exact = Random.nextBytes(SupportCrypto.FRAME)
        assertContentEquals(exact, open(seal(exact)))
        // Dropping the last 100 bytes cuts the stream short, and open refuses it with
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { open(sealed.copyOf(sealed.size - 100)) }
        // Keeping only FRAME + 32 bytes leaves the later frames out, which is refused the same
        // way.
        assertFailsWith<IllegalArgumentException> { open(sealed.copyOf(SupportCrypto.FRAME + 32)) }
        // Changing a single byte inside a frame fails when the frame is opened. The test accepts
        // any exception type here.
        assertFailsWith<Exception> { open(sealed.copyOf().also { it[100] = (it[100] + 1).toByte() }) }
        // A second sealed stream added after a complete one is refused as trailing data.
        assertFailsWith<IllegalArgumentException> { open(sealed + seal(byteArrayOf(1))) }
        // Opening with seq 4 when the stream was sealed with seq 3 fails, so seq is part of what
        // opens a stream.
        assertFailsWith<Exception> { open(sealed, seq = 4) }
        val text = SupportCrypto.encrypt(root, 7, "user", 3, "привет".toByteArray())
        assertEquals("привет", String(SupportCrypto.decrypt(root, 7, "user", 3, text)!!))
        // Decrypting under the wrong sender gives null rather than throwing, and read in
        // TestHelpdesk depends on that.
        assertNull(SupportCrypto.decrypt(root, 7, "operator", 3, text))
    }

    @Test
    fun `the payload keeps text and attachments and reads garbage as empty`() {
        val att = Attachment("b1", 42, "original", "a.m4a", "audio/mp4", 0, 0, 1500, listOf(3, 90))
        assertEquals(Payload("текст", listOf(att)), decodePayload(encodePayload("текст", listOf(att))))
        // Bytes that do not parse decode to an empty payload, so one broken message cannot make a
        // whole list fail to read.
        assertEquals(Payload("", emptyList()), decodePayload("{oops".toByteArray()))
    }

    @Test
    fun `the desktop identity is strong and stable, and the vault keeps the private key sealed`() {
        val identity = SupportIdentity.identity()
        assertFalse(identity.weak)
        assertEquals(SupportIdentity.deviceId, identity.androidId)
        // Two separate identity() calls yield the same KEK, so a key sealed in one run can still
        // be opened in the next.
        assertContentEquals(SupportCrypto.deriveKek(identity), SupportCrypto.deriveKek(SupportIdentity.identity()))
        val vault = File(Config.appDir, "support_vault")
        // The vault bytes are kept before the test so that finally can put back exactly what the
        // running repository was using.
        val saved = vault.takeIf { it.isFile }?.readBytes()
        try {
            // The user's own key when the chat has one, so the running repository keeps working.
            val pair = SupportVault.keyPair() ?: SupportCrypto.generateKeyPair()
            val kekId = SupportVault.kekId() ?: "kek-1"
            SupportVault.storeKeyPair(pair, kekId)
            assertEquals(pair, SupportVault.keyPair())
            assertEquals(kekId, SupportVault.kekId())
            // The stored file must not contain the private key in plain base64.
            assertFalse(SupportCrypto.b64(pair.privateKey) in vault.readText())
            // A sealed key that does not open reads as no key.
            vault.writeText(vault.readText().replace(Regex("\"chat_sk\": \"([^\"]{10})"), "\"chat_sk\": \"AAAAAAAAAA"))
            assertNull(SupportVault.keyPair())
        } finally {
            // When there was no vault before the test, it is cleared rather than left holding the
            // test key.
            if (saved != null) vault.writeBytes(saved) else SupportVault.clear()
        }
    }

    @Test
    fun `the device origin message cleans, caps and fills in its values`() {
        // The computer name has its tab, newline and extra spaces collapsed to single spaces and
        // is trimmed. The 40-character version is cut to 32 characters.
        val text = SupportDeviceOrigin.format(SupportDeviceOriginInfo("  Desk\t\nPC ", "Windows 11", null, "x".repeat(40)))
        assertEquals(
            "Обращение с ПК\nКомпьютер: Desk PC\nСистема: Windows 11\nВерсия VM monitoring: ${"x".repeat(32)}",
            text,
        )
        // Null, blank and empty values each get that line's placeholder.
        assertEquals(
            "Обращение с ПК\nКомпьютер: не определено\nСистема: не определена\nВерсия VM monitoring: не определена",
            SupportDeviceOrigin.format(SupportDeviceOriginInfo(null, " ", "", null)),
        )
    }
}
