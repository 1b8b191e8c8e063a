package com.tordato.helpdesk

import com.sun.net.httpserver.HttpServer
import com.tordato.helpdesk.TestHelpdesk.waitFor
import com.tordato.helpdesk.core.Config
import com.tordato.helpdesk.core.support.Delivery
import com.tordato.helpdesk.core.support.DownloadBlobLambda
import com.tordato.helpdesk.core.support.MessageKind
import com.tordato.helpdesk.core.support.OutFile
import com.tordato.helpdesk.core.support.Sender
import com.tordato.helpdesk.core.support.SupportApi
import com.tordato.helpdesk.core.support.SupportCenter
import com.tordato.helpdesk.core.support.SupportCrypto
import com.tordato.helpdesk.core.support.SupportDeviceOrigin
import com.tordato.helpdesk.core.support.SupportRepository
import com.tordato.helpdesk.core.support.SupportVault
import com.tordato.helpdesk.core.support.TicketCategory
import com.tordato.helpdesk.core.support.TicketPriority
import com.tordato.helpdesk.core.support.TicketStatus
import com.tordato.helpdesk.core.support.encodePayload
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class HelpdeskEndToEndTest {
    private val user = TestHelpdesk.user

    @Test
    fun `texts, files, read marks and deletes go both ways end to end`() = runBlocking {
        val ticket = SupportCenter.openTicket("Нет связи", TicketPriority.HIGH, TicketCategory.BUG)!!
        val log = File.createTempFile("report", ".txt").apply { writeText("лог ошибки") }
        user.send(ticket.id, "Здравствуйте")
        user.send(ticket.id, "", listOf(OutFile(log.path)), MessageKind.FILE)

        // Three messages are expected: the device-origin text that the test finds at index 0, then
        // the two sends. runBlocking is needed because waitFor takes a plain lambda and read
        // suspends.
        waitFor(what = "three user messages") { runBlocking { TestHelpdesk.read(ticket.id).size == 3 } }
        val seen = TestHelpdesk.read(ticket.id)
        assertEquals(SupportDeviceOrigin.currentMessage(), seen[0].second!!.text)
        assertEquals("Здравствуйте", seen[1].second!!.text)
        assertEquals("лог ошибки", String(TestHelpdesk.download(seen[2].first, seen[2].second!!.attachments.single())))

        // More than one stream frame, so the operator's file crosses a frame boundary.
        val fix = File.createTempFile("fix", ".bin").apply { writeBytes(Random.nextBytes(SupportCrypto.FRAME + 4096)) }
        TestHelpdesk.reply(ticket.id, "Ответ оператора")
        val withFile = TestHelpdesk.reply(ticket.id, "", listOf(fix), MessageKind.FILE)
        assertTrue(user.sync(ticket.id))
        assertTrue(user.messagesOf(ticket.id).any { it.sender == Sender.OPERATOR && it.text == "Ответ оператора" })
        val incoming = user.messagesOf(ticket.id).first { it.id == withFile.id }
        // fetchAttachment must give back every byte of the FRAME + 4096 byte file, not only its
        // first frame.
        assertContentEquals(fix.readBytes(), user.fetchAttachment(incoming, incoming.attachments.single())!!.readBytes())

        user.refreshTickets()
        // Two are unread: the operator's text reply and its file reply.
        assertEquals(2, user.tickets.value.first { it.id == ticket.id }.unreadUser)
        // No refresh follows, so markRead itself has to update the tickets flow.
        user.markRead(ticket.id)
        assertEquals(0, user.tickets.value.first { it.id == ticket.id }.unreadUser)
        // A read receipt from the operator should turn every user message to Delivery.READ once
        // the user syncs.
        TestHelpdesk.operator.receipts(ticket.id, "read", emptyList())
        assertTrue(user.sync(ticket.id))
        assertTrue(user.messagesOf(ticket.id).filter { it.sender == Sender.USER }.all { it.delivery == Delivery.READ })

        val hello = user.messagesOf(ticket.id).first { it.text == "Здравствуйте" }
        assertTrue(user.deleteMessageForAll(hello))
        // This is checked through the operator's view, so the delete reached the server and not
        // only the local list.
        assertTrue(TestHelpdesk.read(ticket.id).first { it.first.id == hello.id }.first.deleted)
        TestHelpdesk.operator.deleteMessage(withFile.id)
        assertTrue(user.sync(ticket.id))
        // An operator delete must reach the user as a deleted message with its attachments
        // dropped.
        assertTrue(user.messagesOf(ticket.id).first { it.id == withFile.id }.let { it.deleted && it.attachments.isEmpty() })
    }

    @Test
    fun `server errors carry the server's detail to the caller and to lastError`() = runBlocking {
        // Ticket 999_999 does not exist, so the operator API throws HttpError carrying the status
        // code and the detail text from the JSON body.
        val e = assertFailsWith<SupportApi.HttpError> { TestHelpdesk.operator.setStatus(999_999, TicketStatus.OPEN) }
        assertEquals(404, e.code)
        assertEquals("тикет не найден", e.detail)
        // The user repository reports the same failure by returning false and putting a formatted
        // message in lastError. That message is cleared below because the shared user would
        // otherwise carry it into later tests.
        assertFalse(user.deleteTicketForAll(999_999))
        assertEquals("сервер ответил 404: тикет не найден", user.lastError.value)
        user.clearError()
    }

    @Test
    fun `a resumed download that the server answers in full replaces the partial file`() = runBlocking {
        val ticket = user.createTicket("Докачка")!!
        val bytes = Random.nextBytes(100_000)
        val src = File.createTempFile("blob", ".bin").apply { writeBytes(bytes) }
        val blob = TestHelpdesk.operator.createBlob(TestHelpdesk.androidId, ticket.id, src.length(), "original")
        TestHelpdesk.operator.uploadBlob(blob, src)
        // The stand-in ignores Range and replies 200 with the whole blob.
        val into = File.createTempFile("blob", ".part").apply { writeBytes(bytes.copyOf(1000)) }
        var reported = 0L
        // The part file holds the first 1000 bytes. Appending a full 200 answer would give 1000 +
        // 100000 = 101000 bytes, so both the content and the final reported count of 100000 show
        // that the part was replaced.
        DownloadBlobLambda(into, TestHelpdesk.operator, blob) { reported = it }.run()
        assertEquals(bytes.size.toLong(), reported)
        assertContentEquals(bytes, into.readBytes())
    }

    @Test
    fun `paging stops when the revision cursor does not move`() = runBlocking {
        var requests = 0
        // Port 0 takes any free loopback port. Every request gets an empty page with next_revision
        // 0 and has_more true.
        val stuck = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                requests++
                val body = """{"messages":[],"next_revision":0,"has_more":true}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val repo = SupportRepository(SupportApi("t", base = "http://127.0.0.1:${stuck.address.port}"), Sender.USER, "stuck")
            assertFalse(repo.sync(424_242))
            // Exactly one request is expected: sync has to give up and return false when a page
            // says has_more but its cursor did not advance, rather than loop.
            assertEquals(1, requests)
        } finally {
            stuck.stop(0)
        }
    }

    @Test
    fun `a message sealed under another key shows as undecryptable`() = runBlocking {
        val ticket = user.createTicket("Чужой ключ")!!
        // Sealed with seq 1 under a random 32-byte root instead of the ticket's, so the user's
        // root cannot open it.
        val cipher = SupportCrypto.encrypt(Random.nextBytes(32), ticket.id, "operator", 1, encodePayload("тайна", emptyList()))
        val sent = TestHelpdesk.operator.send(TestHelpdesk.androidId, ticket.id, UUID.randomUUID().toString(), 1,
            MessageKind.TEXT, cipher, emptyList())
        assertTrue(user.sync(ticket.id))
        val m = user.messagesOf(ticket.id).first { it.id == sent.id }
        assertTrue(m.undecryptable)
        // The message is still listed, flagged undecryptable and with empty text, rather than
        // dropped.
        assertEquals("", m.text)
    }

    @Test
    fun `a wrapped key that no longer opens is reported lost and replaced`() = runBlocking {
        val api = SupportApi("lost", base = TestHelpdesk.server.base)
        val old = SupportCrypto.generateKeyPair()
        // The private key is wrapped under random bytes that nothing else holds, so this device's
        // key on the server can never be unwrapped.
        api.registerKey("lost-device", old.publicKey, SupportCrypto.wrapPrivateKey(Random.nextBytes(32), old.privateKey),
            "other", false)
        // The shared user's keys are ensured first so that the vault file exists to back up.
        assertTrue(user.ensureKeys())
        val vault = File(Config.appDir, "support_vault")
        val saved = vault.readBytes()
        try {
            // Cleared so the new repository starts with no stored keys. It must then flag keyLost
            // and register a new pair, which the differing public key confirms.
            SupportVault.clear()
            val repo = SupportRepository(api, Sender.USER, "lost-device")
            assertTrue(repo.ensureKeys())
            assertTrue(repo.keyLost.value)
            assertNotEquals(SupportCrypto.b64(old.publicKey), SupportCrypto.b64(api.keyBundle("lost-device").chatPk!!))
        } finally {
            // Restores the user's vault so later tests keep their keys.
            vault.writeBytes(saved)
        }
    }
}
