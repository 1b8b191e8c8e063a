package com.tordato.helpdesk

import com.tordato.helpdesk.core.support.Attachment
import com.tordato.helpdesk.core.support.MessageKind
import com.tordato.helpdesk.core.support.Payload
import com.tordato.helpdesk.core.support.SupportApi
import com.tordato.helpdesk.core.support.SupportCenter
import com.tordato.helpdesk.core.support.SupportCrypto
import com.tordato.helpdesk.core.support.SupportIdentity
import com.tordato.helpdesk.core.support.SupportRepository
import com.tordato.helpdesk.core.support.decodePayload
import com.tordato.helpdesk.core.support.encodePayload
import com.tordato.helpdesk.stubs.HelpdeskServer
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking

/**
 * One server stand-in per test JVM, the user's side joined as SupportCenter joins it, and the
 * operator's side driven through SupportApi and SupportCrypto (the vault is the user's).
 */
object TestHelpdesk {
    val server: HelpdeskServer = HelpdeskServer(0, "test-operator").start()
    val operator = SupportApi("operator", "test-operator", server.base)
    private val operatorKeys = SupportCrypto.generateKeyPair()
    private val seq = AtomicLong(1000)

    /** The user's repository, built by SupportCenter.init against the stand-in on first use. */
    val user: SupportRepository by lazy {
        System.setProperty("tordato.helpdesk.base", server.base)
        runBlocking {
            operator.publishOperatorKey(operatorKeys.publicKey,
                SupportCrypto.wrapPrivateKey(ByteArray(32), operatorKeys.privateKey), "test")
        }
        SupportCenter.init()
        SupportCenter.repository.value!!.also { check(runBlocking { it.ensureKeys() }) }
    }

    val androidId: String get() = SupportIdentity.deviceId

    suspend fun root(): ByteArray =
        SupportCrypto.rootSecret(operatorKeys.privateKey, operator.keyBundle(androidId).chatPk!!)

    /** Every message of the ticket with its payload as the operator decrypts it. */
    suspend fun read(ticketId: Long): List<Pair<SupportApi.RawMessage, Payload?>> {
        val root = root()
        return operator.messages(ticketId, 0, 0).messages.map { m ->
            m to SupportCrypto.decrypt(root, ticketId, m.sender.code, m.seq, m.cipher)?.let(::decodePayload)
        }
    }

    /** The decrypted bytes of a file the user sent. */
    suspend fun download(m: SupportApi.RawMessage, a: Attachment): ByteArray {
        val enc = Files.createTempFile("blob", ".enc").toFile()
        operator.downloadBlob(a.blobId, enc)
        val out = java.io.ByteArrayOutputStream()
        enc.inputStream().use { SupportCrypto.openStream(root(), m.ticketId, m.sender.code, m.seq, it, out) }
        return out.toByteArray()
    }

    /** Sends an operator message with [files] sealed and uploaded as the app does it. */
    suspend fun reply(ticketId: Long, text: String, files: List<File> = emptyList(),
                      kind: MessageKind = MessageKind.TEXT, durationMs: Long = 0): SupportApi.RawMessage {
        val root = root()
        val n = seq.incrementAndGet()
        val atts = files.map { f ->
            val sealed = Files.createTempFile("sealed", ".enc").toFile()
            f.inputStream().use { input -> sealed.outputStream().use { SupportCrypto.sealStream(root, ticketId, "operator", n, input, it) } }
            val blob = operator.createBlob(androidId, ticketId, sealed.length(), "original")
            operator.uploadBlob(blob, sealed)
            Attachment(blob, f.length(), "original", f.name, Files.probeContentType(f.toPath()).orEmpty(),
                durationMs = durationMs, waveform = if (durationMs > 0) listOf(20, 80, 40) else emptyList())
        }
        val cipher = SupportCrypto.encrypt(root, ticketId, "operator", n, encodePayload(text, atts))
        return operator.send(androidId, ticketId, UUID.randomUUID().toString(), n, kind, cipher, atts)
    }

    /** Waits up to [seconds] for [condition], checking every 100 ms. */
    fun waitFor(seconds: Int = 20, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(100)
        }
    }
}
