/*
 * Tests SupportStore against a SQLite file in a fresh temp directory. One test builds an older
 * schema with plain JDBC and checks what opening SupportStore does to it. The others cover the
 * outbox life cycle (enqueue, remembered blobs, attempts, dequeue) and hiding tickets and
 * messages, which removes them from lists while lookups by key still find them.
 */
package com.tordato.helpdesk.core.support

import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class SupportStoreTest {
    /**
     * Each test instance gets its own directory, so no database is shared between tests.
     */
    private val file = File(Files.createTempDirectory("store").toFile(), "support.db")

    private fun ticket(id: Long, at: Long) = Ticket(id, "dev", "t$id", TicketStatus.OPEN, at, at, 0, 0, 0, 0, false)

    /**
     * The message id and its sent time are both set to seq, which keeps the ordering in the
     * assertions easy to predict.
     */
    private fun message(clientId: String, ticketId: Long, seq: Long, sender: Sender = Sender.USER) =
        Message(seq, clientId, ticketId, seq, sender, MessageKind.TEXT, "x", emptyList(), seq, Delivery.SENT)

    @Test
    fun `an older database gains the new columns and numbers its queued messages`() {
        // These tables have no priority or deleted column, and user_version is set to 2, so
        // opening SupportStore has to migrate.
        DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}").use { db ->
            db.createStatement().use { st ->
                st.execute("CREATE TABLE tickets(id INTEGER PRIMARY KEY, android_id TEXT, subject TEXT, status TEXT, " +
                    "created_at INTEGER, last_message_at INTEGER, unread_user INTEGER, unread_operator INTEGER, " +
                    "bytes_total INTEGER, purge_at INTEGER, purged INTEGER)")
                st.execute("CREATE TABLE messages(client_id TEXT PRIMARY KEY, id INTEGER, ticket_id INTEGER, seq INTEGER, " +
                    "sender TEXT, kind TEXT, text TEXT, attachments TEXT, sent_at INTEGER, delivery TEXT, undecryptable INTEGER)")
                st.execute("CREATE TABLE outbox(client_id TEXT PRIMARY KEY, ticket_id INTEGER, kind TEXT, text TEXT, " +
                    "local_files TEXT, created_at INTEGER)")
                st.execute("INSERT INTO tickets(id, subject, status) VALUES(5, 'old', 'open')")
                st.execute("INSERT INTO messages(client_id, id, ticket_id, seq, sender) VALUES('m1', 1, 5, 7, 'user')")
                // m1 matches a message already stored at seq 7 on ticket 5. o2 and o3 are queued
                // on ticket 5 as well, and o4 is queued on ticket 6, which has no messages.
                st.execute("INSERT INTO outbox VALUES('m1', 5, 'text', 'a', '[]', 1), ('o2', 5, 'text', 'b', '[]', 2), " +
                    "('o3', 5, 'text', 'c', '[]', 3), ('o4', 6, 'text', 'd', '[]', 4)")
                st.execute("PRAGMA user_version = 2")
            }
        }
        val store = SupportStore(file)
        // The migration numbers queued messages in creation order. m1 keeps its stored seq 7, o2
        // and o3 continue at 8 and 9, and o4 starts its own ticket at 1.
        assertEquals(listOf(7L, 8L, 9L, 1L), store.pending().map { it.seq })
        // A ticket row from before the migration reads back with the default MEDIUM priority.
        assertEquals(TicketPriority.MEDIUM, store.ticket(5)!!.priority)
        store.upsertMessage(message("m2", 5, 8).copy(deleted = true))
        // The new deleted column is written and read back.
        assertEquals(true, store.cachedMessage("m2")!!.deleted)
    }

    @Test
    fun `the outbox keeps files, blobs and attempts until a message is dequeued`() {
        val store = SupportStore(file)
        store.enqueue("c1", 3, 1, MessageKind.VOICE, "", listOf(OutFile("/a.m4a", durationMs = 900, waveform = listOf(1, 2))), 10)
        store.rememberBlob("c1", "/a.m4a", "blob-1")
        store.bumpAttempts("c1")
        val item = store.pending().single()
        // The OutFile comes back whole, and its kind reads as "original" even though it was never
        // passed.
        assertEquals(OutFile("/a.m4a", "original", 900, listOf(1, 2)), item.localFiles.single())
        assertEquals(mapOf("/a.m4a" to "blob-1"), item.blobIds)
        assertEquals(1, item.attempts)
        // Queued again under the same client id, it starts over.
        store.enqueue("c1", 3, 1, MessageKind.VOICE, "", item.localFiles, 11)
        // Enqueuing the same client id again resets attempts to zero and forgets the remembered
        // blobs, so a retried upload begins from scratch.
        assertEquals(0 to emptyMap<String, String>(), store.pending().single().let { it.attempts to it.blobIds })
        store.dequeue("c1")
        assertEquals(emptyList(), store.pending())
    }

    @Test
    fun `hidden tickets and messages leave the lists but stay readable by key`() {
        val store = SupportStore(file)
        store.upsertTickets(listOf(ticket(1, 100), ticket(2, 200)))
        store.upsertMessage(message("a", 1, 1))
        store.upsertMessage(message("b", 1, 2))
        store.upsertMessage(message("c", 1, 1, Sender.OPERATOR))
        // Tickets are listed with the latest last_message_at first: 200 before 100.
        assertEquals(listOf(2L, 1L), store.tickets().map { it.id })
        store.hide(SupportStore.HIDDEN_TICKET, "1")
        store.hide(SupportStore.HIDDEN_MESSAGE, "a")
        assertEquals(listOf(2L), store.tickets().map { it.id })
        assertNotNull(store.ticket(1))
        // Hiding a removes it from the list. Operator message c shares seq 1 with a because each
        // sender has its own numbering.
        assertEquals(listOf("c", "b"), store.messages(1).map { it.clientId })
        assertNotNull(store.cachedMessage("a"))
        // The hidden message still counts, so the user's next seq is 3 (after 1 and 2) and the
        // operator's next is 2.
        assertEquals(3L, store.nextSeq(1, Sender.USER))
        assertEquals(2L, store.nextSeq(1, Sender.OPERATOR))
    }
}
