/*
 * Persists the chat key pair, the peer's public key and a key id in one JSON file under the app
 * directory, with only the private key encrypted through Windows DPAPI. Each store method reads
 * the whole file, changes its fields and writes the object back, so fields it does not touch are
 * kept. Read failures yield an empty object, so the getters return null instead of throwing.
 */
package com.tordato.helpdesk.core.support

import com.sun.jna.platform.win32.Crypt32Util
import com.tordato.helpdesk.core.Config
import org.json.JSONObject
import java.io.File

object SupportVault {
    private val file = File(Config.appDir, "support_vault")

    private const val MAGIC_DPAPI = "DP1\n"
    private const val K_PRIVATE = "chat_sk"
    private const val K_PUBLIC = "chat_pk"
    private const val K_PEER = "peer_pk"
    private const val K_KEK_ID = "kek_id"

    @Synchronized
    private fun read(): JSONObject = try {
        if (!file.exists()) JSONObject() else JSONObject(file.readText())
    } catch (_: Throwable) {
        JSONObject()
    }

    @Synchronized
    private fun write(o: JSONObject) {
        try { file.writeText(o.toString(2)) } catch (_: Throwable) { }
    }

    /**
     * Returns null unless both entries exist and the private key decrypts, so a half-written pair
     * is treated as absent.
     */
    fun keyPair(): SupportCrypto.ChatKeyPair? {
        val o = read()
        val sk = o.optString(K_PRIVATE).takeIf { it.isNotEmpty() }
            ?.let { decrypt(it) } ?: return null
        val pk = o.optString(K_PUBLIC).takeIf { it.isNotEmpty() }
            ?.let { SupportCrypto.unb64(it) } ?: return null
        return SupportCrypto.ChatKeyPair(sk, pk)
    }

    fun storeKeyPair(pair: SupportCrypto.ChatKeyPair, kekId: String) {
        val o = read()
        o.put(K_PRIVATE, encrypt(pair.privateKey))
        o.put(K_PUBLIC, SupportCrypto.b64(pair.publicKey))
        o.put(K_KEK_ID, kekId)
        write(o)
    }

    fun kekId(): String? = read().optString(K_KEK_ID).takeIf { it.isNotEmpty() }

    fun peerKey(): ByteArray? = read().optString(K_PEER).takeIf { it.isNotEmpty() }?.let { SupportCrypto.unb64(it) }

    fun storePeerKey(peer: ByteArray) {
        val o = read()
        o.put(K_PEER, SupportCrypto.b64(peer))
        write(o)
    }

    /**
     * Deleting the file drops every stored field at once, including the key id and the peer key.
     */
    fun clear() {
        try { file.delete() } catch (_: Throwable) { }
    }

    private fun encrypt(data: ByteArray): String {
        val prefix = MAGIC_DPAPI.toByteArray(Charsets.US_ASCII)
        val blob = Crypt32Util.cryptProtectData(data) // DPAPI, sessione utente
        return SupportCrypto.b64(prefix + blob)
    }

    /**
     * Expects Base64 of the four-byte marker written by encrypt followed by a non-empty blob; a
     * value that is too short, a different marker, or any decoding or DPAPI failure gives null.
     */
    private fun decrypt(stored: String): ByteArray? {
        return try {
            val raw = SupportCrypto.unb64(stored)
            if (raw.size <= 4) return null
            val magic = String(raw, 0, 4, Charsets.US_ASCII)
            val blob = raw.copyOfRange(4, raw.size)
            if (magic == MAGIC_DPAPI) Crypt32Util.cryptUnprotectData(blob) else null
        } catch (_: Throwable) {
            null
        }
    }
}
