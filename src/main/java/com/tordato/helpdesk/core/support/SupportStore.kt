/*
 * Serializes a message's text and attachment list to UTF-8 JSON bytes and parses them back. Each
 * attachment becomes an object with short keys (id, size, kind, name, mime, w, h, dur, wave), and
 * decoding reads the same keys, so renaming one on either side breaks round trips. SupportStore,
 * below, keeps tickets, messages, the outbox, metadata and hidden keys in one SQLite file.
 */
package com.tordato.helpdesk.core.support

import com.tordato.helpdesk.core.Config
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import org.json.JSONArray
import org.json.JSONObject

/** Encode the message payload (text + attachment list) as UTF-8 JSON. */
fun encodePayload(text: String, attachments: List<Attachment>): ByteArray {
    val root = JSONObject().put("text", text)
    val arr = JSONArray()
    attachments.forEach {
        // Waveform samples are written as a nested JSON array in list order.
        arr.put(JSONObject()
            .put("id", it.blobId).put("size", it.size).put("kind", it.kind)
            .put("name", it.name).put("mime", it.mime)
            .put("w", it.width).put("h", it.height).put("dur", it.durationMs)
            .put("wave", JSONArray().apply { it.waveform.forEach { v -> put(v) } }))
    }
    root.put("attachments", arr)
    return root.toString().toByteArray(Charsets.UTF_8)
}

/** Decode a payload produced by [encodePayload]; malformed JSON yields an empty payload. */
fun decodePayload(raw: ByteArray): Payload {
    // Any parse failure falls back to an empty object, so the result is empty text with no
    // attachments rather than an exception.
    val o = runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrDefault(JSONObject())
    val arr = o.optJSONArray("attachments") ?: JSONArray()
    // Non-object array entries are dropped instead of failing the whole decode; missing fields
    // default to empty strings or zero, and kind defaults to "original".
    val atts = (0 until arr.length()).map { arr.optJSONObject(it) }.mapNotNull { a ->
        a ?: return@mapNotNull null
        Attachment(
            blobId = a.optString("id"), size = a.optLong("size"),
            kind = a.optString("kind", "original"), name = a.optString("name"),
            mime = a.optString("mime"),
            width = a.optInt("w"), height = a.optInt("h"), durationMs = a.optLong("dur"),
            waveform = a.optJSONArray("wave")?.let { w ->
                (0 until w.length()).map { k -> w.optInt(k) }
            } ?: emptyList())
    }
    return Payload(o.optString("text"), atts)
}

class SupportStore(dbFile: File = File(Config.appDir, "support.db")) {
    /**
     * The one connection shared by every method of the store.
     */
    private val db: Connection

    init {
        // A failure to load the driver class is swallowed, and getConnection then relies on the
        // drivers that DriverManager discovers itself.
        runCatching { Class.forName("org.sqlite.JDBC") }
        db = DriverManager.getConnection("jdbc:sqlite:${dbFile.absolutePath}")
        db.autoCommit = true
        // user_version is 0 on a fresh database, so it serves as the schema version; queryLong
        // also yields 0 if no row comes back.
        val version = queryLong("PRAGMA user_version")
        if (version < VERSION) {
            db.autoCommit = false
            try {
                // Version 0 gets a full create, and any lower nonzero version goes through
                // onUpgrade. The schema changes and the version stamp commit together, so a failed
                // migration rolls back and runs again on the next open.
                if (version == 0L) onCreate() else onUpgrade()
                exec("PRAGMA user_version = $VERSION")
                db.commit()
            } catch (e: Exception) {
                db.rollback()
                throw e
            } finally {
                // Restored even after a rollback, so later single statements each commit on their
                // own.
                db.autoCommit = true
            }
        }
    }

    @Synchronized
    private fun onCreate() {
        // Every statement is IF NOT EXISTS and leaves existing tables as they are, which is what
        // lets onUpgrade call onCreate first.
        exec(
            """CREATE TABLE IF NOT EXISTS tickets(
                 id INTEGER PRIMARY KEY, android_id TEXT, subject TEXT, status TEXT,
                 created_at INTEGER, last_message_at INTEGER,
                 unread_user INTEGER, unread_operator INTEGER,
                 bytes_total INTEGER, purge_at INTEGER, purged INTEGER,
                 priority TEXT DEFAULT 'medium', category TEXT DEFAULT '')""".trimIndent(),
        )
        // Rows are keyed by client_id, so upsertMessage overwrites any earlier row with the same
        // client_id; the numeric id column is not unique.
        exec(
            """CREATE TABLE IF NOT EXISTS messages(
                 client_id TEXT PRIMARY KEY, id INTEGER, ticket_id INTEGER, seq INTEGER,
                 sender TEXT, kind TEXT, text TEXT, attachments TEXT,
                 sent_at INTEGER, delivery TEXT, undecryptable INTEGER,
                 deleted INTEGER DEFAULT 0)""".trimIndent(),
        )
        // The index matches the filter and sort that messages() uses, ticket_id and then sent_at.
        exec("CREATE INDEX IF NOT EXISTS messages_ticket ON messages(ticket_id, sent_at)")
        exec(
            """CREATE TABLE IF NOT EXISTS outbox(
                 client_id TEXT PRIMARY KEY, ticket_id INTEGER, seq INTEGER, kind TEXT,
                 text TEXT, local_files TEXT, created_at INTEGER, attempts INTEGER DEFAULT 0,
                 blob_ids TEXT DEFAULT '{}')""".trimIndent(),
        )
        exec("CREATE TABLE IF NOT EXISTS meta(key TEXT PRIMARY KEY, value TEXT)")
        // The composite key means hiding the same kind and key twice leaves a single row.
        exec("CREATE TABLE IF NOT EXISTS hidden(kind TEXT, key TEXT, PRIMARY KEY(kind, key))")
    }

    /**
     * Each addColumn checks table_info first, so the steps can run against any older layout. The
     * seq column must exist before the backfill below reads and writes it.
     */
    private fun onUpgrade() {
        onCreate()
        addColumn("tickets", "priority", "TEXT DEFAULT 'medium'")
        addColumn("tickets", "category", "TEXT DEFAULT ''")
        addColumn("messages", "deleted", "INTEGER DEFAULT 0")
        addColumn("outbox", "attempts", "INTEGER DEFAULT 0")
        addColumn("outbox", "blob_ids", "TEXT DEFAULT '{}'")
        addColumn("outbox", "seq", "INTEGER")
        // Сначала берём seq из закэшированного сообщения, остальным выдаём следующий по тикету.
        exec(
            "UPDATE outbox SET seq=(SELECT m.seq FROM messages m " +
                "WHERE m.client_id=outbox.client_id) WHERE seq IS NULL",
        )
        // Outbox rows whose seq is still null are numbered one at a time, oldest first, so each
        // row sees the seq already given to earlier rows of its ticket through MAX over outbox.
        // For example, if ticket 5's messages top out at seq 7 and two outbox rows lack a seq, the
        // first gets 8 and the second sees outbox max 8 and gets 9.
        val clientIds = query(
            "SELECT client_id FROM outbox WHERE seq IS NULL ORDER BY created_at,client_id",
        ) { it.getString(1) }
        clientIds.forEach { clientId ->
            update(
                """UPDATE outbox SET seq=1+MAX(
                    COALESCE((SELECT MAX(m.seq) FROM messages m WHERE m.ticket_id=outbox.ticket_id),0),
                    COALESCE((SELECT MAX(o.seq) FROM outbox o WHERE o.ticket_id=outbox.ticket_id),0))
                    WHERE client_id=?""".trimIndent(),
                clientId,
            )
        }
    }

    @Synchronized
    fun hide(kind: String, key: String) {
        // kind is HIDDEN_TICKET or HIDDEN_MESSAGE; key is the ticket id as a decimal string or the
        // message client_id, matching the filters in tickets() and messages().
        update("INSERT OR REPLACE INTO hidden(kind, key) VALUES(?, ?)", kind, key)
    }

    /**
     * Loaded fresh on each call, so a hide takes effect on the next read.
     */
    private fun hiddenKeys(kind: String): Set<String> =
        query("SELECT key FROM hidden WHERE kind=?", kind) { it.getString(1) }.toSet()

    // --- meta ---
    fun meta(key: String, default: String = ""): String =
        query("SELECT value FROM meta WHERE key=?", key) { it.getString(1) }.firstOrNull() ?: default

    @Synchronized
    fun setMeta(key: String, value: String) {
        update("INSERT OR REPLACE INTO meta(key, value) VALUES(?, ?)", key, value)
    }

    // --- tickets ---

    @Synchronized
    fun upsertTickets(tickets: List<Ticket>) {
        // An empty list returns before autoCommit is touched.
        if (tickets.isEmpty()) return
        // All rows go in one transaction, so a batch is applied in full or not at all.
        db.autoCommit = false
        try {
            for (t in tickets) {
                // INSERT OR REPLACE on the primary key id replaces the whole row, so every column
                // is written each time; a null category is stored as an empty string.
                update(
                    """INSERT OR REPLACE INTO tickets(
                         id, android_id, subject, status, created_at, last_message_at,
                         unread_user, unread_operator, bytes_total, purge_at, purged,
                         priority, category)
                       VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)""".trimIndent(),
                    t.id,
                    t.androidId,
                    t.subject,
                    t.status.code,
                    t.createdAt,
                    t.lastMessageAt,
                    t.unreadUser.toLong(),
                    t.unreadOperator.toLong(),
                    t.bytesTotal,
                    t.purgeAt,
                    if (t.purged) 1L else 0L,
                    t.priority.code,
                    t.category?.code ?: "",
                )
            }
            db.commit()
        } catch (e: Throwable) {
            // The rollback is wrapped so that an error during rollback does not hide the original
            // exception rethrown below.
            runCatching { db.rollback() }
            throw e
        } finally {
            db.autoCommit = true
        }
    }

    fun tickets(): List<Ticket> {
        val hidden = hiddenKeys(HIDDEN_TICKET)
        // Newest activity comes first, using created_at when last_message_at is NULL. Hidden
        // tickets are removed in memory after the query by comparing the id's decimal string.
        return query(
            "SELECT * FROM tickets ORDER BY COALESCE(last_message_at, created_at) DESC",
            block = ::readTicket,
        ).filterNot { it.id.toString() in hidden }
    }

    /**
     * Looks up one ticket by id without consulting the hidden table.
     */
    fun ticket(id: Long): Ticket? =
        query("SELECT * FROM tickets WHERE id=?", id, block = ::readTicket).firstOrNull()

    /**
     * Missing or NULL columns arrive as empty strings or 0 through text and readLong rather than
     * as exceptions, and the enum lookups receive those values.
     */
    private fun readTicket(c: ResultSet) =
        Ticket(
            id = readLong(c, "id"),
            androidId = text(c, "android_id"),
            subject = text(c, "subject"),
            status = TicketStatus.of(text(c, "status")),
            createdAt = readLong(c, "created_at"),
            lastMessageAt = readLong(c, "last_message_at"),
            unreadUser = readLong(c, "unread_user").toInt(),
            unreadOperator = readLong(c, "unread_operator").toInt(),
            bytesTotal = readLong(c, "bytes_total"),
            purgeAt = readLong(c, "purge_at"),
            purged = readLong(c, "purged") != 0L,
            priority = TicketPriority.of(text(c, "priority")),
            category = TicketCategory.of(text(c, "category")),
        )

    // --- messages ---

    @Synchronized
    fun dropMessages(ticketId: Long) {
        // Only cached messages are removed; outbox and hidden rows for the ticket stay.
        update("DELETE FROM messages WHERE ticket_id=?", ticketId)
    }

    @Synchronized
    fun upsertMessage(m: Message) {
        // delivery is stored by enum name, which readMessage turns back with valueOf.
        update(
            """INSERT OR REPLACE INTO messages(
                 client_id, id, ticket_id, seq, sender, kind, text, attachments,
                 sent_at, delivery, undecryptable, deleted)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?)""".trimIndent(),
            m.clientId,
            m.id,
            m.ticketId,
            m.seq,
            m.sender.code,
            m.kind.code,
            m.text,
            encodeAttachments(m.attachments),
            m.sentAt,
            m.delivery.name,
            if (m.undecryptable) 1L else 0L,
            if (m.deleted) 1L else 0L,
        )
    }

    /**
     * Returns the cached row even if its client_id has been hidden.
     */
    fun cachedMessage(clientId: String): Message? =
        query("SELECT * FROM messages WHERE client_id=?", clientId, block = ::readMessage)
            .firstOrNull()

    /**
     * Messages are ordered by sent_at, with id breaking ties, and hidden client_ids are dropped
     * after the query.
     */
    fun messages(ticketId: Long): List<Message> {
        val hidden = hiddenKeys(HIDDEN_MESSAGE)
        return query(
            "SELECT * FROM messages WHERE ticket_id=? ORDER BY sent_at, id",
            ticketId,
            block = ::readMessage,
        ).filterNot { it.clientId in hidden }
    }

    /**
     * COALESCE turns a ticket with no cached messages into 0, so the result is never null.
     */
    fun maxMessageId(ticketId: Long): Long =
        query("SELECT COALESCE(MAX(id),0) FROM messages WHERE ticket_id=?", ticketId) {
            it.getLong(1)
        }.firstOrNull() ?: 0L

    /**
     * Counts per ticket and sender: if the user's highest cached seq on a ticket is 4 it returns
     * 5, and with none it returns 1. Outbox rows are not counted here, unlike in the onUpgrade
     * backfill.
     */
    fun nextSeq(ticketId: Long, sender: Sender): Long =
        query(
            "SELECT COALESCE(MAX(seq),0)+1 FROM messages WHERE ticket_id=? AND sender=?",
            ticketId,
            sender.code,
        ) { it.getLong(1) }.firstOrNull() ?: 1L

    @Synchronized
    fun setDelivery(
        clientId: String,
        delivery: Delivery,
    ) {
        // Does nothing when no cached message has that client_id.
        update("UPDATE messages SET delivery=? WHERE client_id=?", delivery.name, clientId)
    }

    @Synchronized
    fun attachLocalPath(
        clientId: String,
        blobId: String,
        path: String,
    ) {
        // Returns without any change if no message with that client_id is cached.
        val row =
            query("SELECT attachments FROM messages WHERE client_id=?", clientId) { it.getString(1) }
                .firstOrNull() ?: return
        val updated =
            decodeAttachments(row).map {
                // Only the attachment with the matching blobId gains the path; the others are
                // re-encoded as they were.
                if (it.blobId == blobId) it.copy(localPath = path) else it
            }
        update("UPDATE messages SET attachments=? WHERE client_id=?", encodeAttachments(updated), clientId)
    }

    /**
     * A delivery value that valueOf cannot read falls back to Delivery.SENT.
     */
    private fun readMessage(c: ResultSet) =
        Message(
            id = readLong(c, "id"),
            clientId = text(c, "client_id"),
            ticketId = readLong(c, "ticket_id"),
            seq = readLong(c, "seq"),
            sender = Sender.of(text(c, "sender")),
            kind = MessageKind.of(text(c, "kind")),
            text = text(c, "text"),
            attachments = decodeAttachments(text(c, "attachments")),
            sentAt = readLong(c, "sent_at"),
            delivery = runCatching { Delivery.valueOf(text(c, "delivery")) }.getOrDefault(Delivery.SENT),
            undecryptable = readLong(c, "undecryptable") != 0L,
            deleted = readLong(c, "deleted") != 0L,
        )

    // --- outbox (pending outgoing) ---

    data class Outgoing(
        val clientId: String,
        val ticketId: Long,
        val seq: Long,
        val kind: MessageKind,
        val text: String,
        val localFiles: List<OutFile>,
        val createdAt: Long,
        val attempts: Int,
        val blobIds: Map<String, String>,
    )

    /**
     * INSERT OR REPLACE names only these columns, so enqueuing an existing client_id again resets
     * attempts to 0 and blob_ids to '{}' through their defaults.
     */
    @Synchronized
    fun enqueue(
        clientId: String,
        ticketId: Long,
        seq: Long,
        kind: MessageKind,
        text: String,
        localFiles: List<OutFile>,
        createdAt: Long,
    ) {
        // The keys path, kind, dur and wave are the ones pending() reads back.
        val files =
            JSONArray().also { arr ->
                localFiles.forEach {
                    arr.put(
                        JSONObject().apply {
                            put("path", it.path)
                            put("kind", it.kind)
                            put("dur", it.durationMs)
                            put("wave", JSONArray().apply { it.waveform.forEach { w -> put(w) } })
                        },
                    )
                }
            }.toString()
        update(
            """INSERT OR REPLACE INTO outbox(
                 client_id, ticket_id, seq, kind, text, local_files, created_at)
               VALUES(?,?,?,?,?,?,?)""".trimIndent(),
            clientId,
            ticketId,
            seq,
            kind.code,
            text,
            files,
            createdAt,
        )
    }

    /**
     * Oldest first by created_at. Unreadable local_files or blob_ids become an empty list or map
     * instead of failing the whole read, and a file entry without kind reads as "original".
     */
    fun pending(): List<Outgoing> =
        query("SELECT * FROM outbox ORDER BY created_at") { c ->
            Outgoing(
                clientId = text(c, "client_id"),
                ticketId = readLong(c, "ticket_id"),
                seq = readLong(c, "seq"),
                kind = MessageKind.of(text(c, "kind")),
                text = text(c, "text"),
                localFiles =
                    runCatching { JSONArray(text(c, "local_files").ifEmpty { "[]" }) }
                        .getOrElse { JSONArray() }
                        .let { arr ->
                            (0 until arr.length())
                                .mapNotNull { arr.optJSONObject(it) }
                                .map {
                                    val wave = it.optJSONArray("wave")
                                    OutFile(
                                        path = it.optString("path"),
                                        kind = it.optString("kind", "original"),
                                        durationMs = it.optLong("dur"),
                                        waveform = wave?.let { w -> (0 until w.length()).map { i -> w.optInt(i) } }.orEmpty(),
                                    )
                                }
                        },
                createdAt = readLong(c, "created_at"),
                attempts = readLong(c, "attempts").toInt(),
                blobIds =
                    runCatching { JSONObject(text(c, "blob_ids").ifEmpty { "{}" }) }
                        .getOrElse { JSONObject() }
                        .let { json -> json.keys().asSequence().associateWith { k -> json.optString(k) } },
            )
        }

    /**
     * A read, modify and write of the blob_ids map under the store lock, keyed by local path. If
     * no outbox row has that client_id, the UPDATE matches nothing.
     */
    @Synchronized
    fun rememberBlob(
        clientId: String,
        localPath: String,
        blobId: String,
    ) {
        val current =
            query("SELECT blob_ids FROM outbox WHERE client_id=?", clientId) { it.getString(1) }.firstOrNull() ?: "{}"
        val blobs = runCatching { JSONObject(current.ifEmpty { "{}" }) }.getOrElse { JSONObject() }
        blobs.put(localPath, blobId)
        update("UPDATE outbox SET blob_ids=? WHERE client_id=?", blobs.toString(), clientId)
    }

    @Synchronized
    fun bumpAttempts(clientId: String) {
        // Counted in SQL, so the increment does not depend on a stale Outgoing copy.
        update("UPDATE outbox SET attempts=attempts+1 WHERE client_id=?", clientId)
    }

    @Synchronized
    fun dequeue(clientId: String) {
        // Deletes only the outbox row; any cached message with the same client_id stays.
        update("DELETE FROM outbox WHERE client_id=?", clientId)
    }

    // --- driver ---

    private fun encodeAttachments(list: List<Attachment>): String =
        JSONArray().also { arr ->
            list.forEach {
                // The keys written here are the ones decodeAttachments reads, and path is written
                // only when localPath is set.
                arr.put(
                    JSONObject().apply {
                        put("id", it.blobId)
                        put("size", it.size)
                        put("kind", it.kind)
                        put("name", it.name)
                        put("mime", it.mime)
                        put("w", it.width)
                        put("h", it.height)
                        put("dur", it.durationMs)
                        put("wave", JSONArray().apply { it.waveform.forEach { w -> put(w) } })
                        it.localPath?.let { p -> put("path", p) }
                    },
                )
            }
        }.toString()

    /**
     * Entries that are not JSON objects are skipped, and an empty or missing path becomes null,
     * matching how encodeAttachments leaves it out.
     */
    private fun decodeAttachments(raw: String): List<Attachment> {
        val arr = runCatching { JSONArray(raw.ifEmpty { "[]" }) }.getOrElse { JSONArray() }
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            val wave = it.optJSONArray("wave")
            Attachment(
                blobId = it.optString("id"),
                size = it.optLong("size"),
                kind = it.optString("kind", "original"),
                name = it.optString("name"),
                mime = it.optString("mime"),
                width = it.optInt("w"),
                height = it.optInt("h"),
                durationMs = it.optLong("dur"),
                waveform = wave?.let { w -> (0 until w.length()).map { i -> w.optInt(i) } }.orEmpty(),
                localPath = it.optString("path").ifEmpty { null },
            )
        }
    }

    /**
     * Runs SQL with no bound arguments; only the schema setup, migration and addColumn code use
     * it.
     */
    private fun exec(sql: String) {
        db.createStatement().use { it.execute(sql) }
    }

    /**
     * Reads the first column of the first row, or 0 when there is no row.
     */
    private fun queryLong(sql: String): Long =
        db.createStatement().use { st -> st.executeQuery(sql).use { rs -> if (rs.next()) rs.getLong(1) else 0L } }

    /**
     * Synchronized calls from the store's other synchronized methods re-enter the same lock.
     */
    @Synchronized
    private fun update(
        sql: String,
        vararg args: Any?,
    ) {
        db.prepareStatement(sql).use { st ->
            bind(st, args)
            st.executeUpdate()
        }
    }

    @Synchronized
    private fun <T> query(
        sql: String,
        vararg args: Any?,
        block: (ResultSet) -> T,
    ): List<T> =
        db.prepareStatement(sql).use { st ->
            bind(st, args)
            // Every row is mapped before the ResultSet closes, so block must not keep the
            // ResultSet it is given.
            st.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(block(rs))
                    }
                }
            }
        }

    /**
     * JDBC parameters are 1-based, hence i + 1.
     */
    private fun bind(
        st: PreparedStatement,
        args: Array<out Any?>,
    ) {
        args.forEachIndexed { i, arg ->
            when (arg) {
                // Boolean becomes 0 or 1, and any type not matched here, such as String, is bound
                // as its toString text.
                null -> st.setNull(i + 1, Types.NULL)
                is Long -> st.setLong(i + 1, arg)
                is Int -> st.setInt(i + 1, arg)
                is Boolean -> st.setInt(i + 1, if (arg) 1 else 0)
                else -> st.setString(i + 1, arg.toString())
            }
        }
    }

    /**
     * A SQL NULL or a failed column lookup both yield an empty string.
     */
    private fun text(
        c: ResultSet,
        name: String,
    ) = runCatching { c.getString(name) }.getOrNull().orEmpty()

    /**
     * getLong gives 0 for SQL NULL, and a failed lookup also gives 0, so absent columns read as 0.
     */
    private fun readLong(
        c: ResultSet,
        name: String,
    ) = runCatching { c.getLong(name) }.getOrDefault(0L)

    private fun addColumn(
        table: String,
        name: String,
        definition: String,
    ) {
        val names = query("PRAGMA table_info($table)") { it.getString("name") }
        if (name !in names) exec("ALTER TABLE $table ADD COLUMN $name $definition")
    }

    companion object {
        /**
         * Raising this makes every database stamped with a lower version run onUpgrade once when
         * it is next opened.
         */
        private const val VERSION = 3
        /**
         * Kind values passed to hide, matching the filters in messages() and tickets().
         */
        const val HIDDEN_MESSAGE = "message"
        const val HIDDEN_TICKET = "ticket"
    }
}
