/*
 * Wraps a helpdesk HTTP service in suspend functions for device key registration, key bundles,
 * tickets, encrypted messages, blob upload and download, polling, presence and push registration.
 * Every JSON call goes through get or post, which move onto Dispatchers.IO, open a connection that
 * carries the token headers, and pass it to checked. checked turns any non-2xx reply into
 * HttpError and returns the parsed body otherwise. The parsers read fields with opt* calls, so
 * absent fields become 0, false or empty strings instead of errors. Blob transfers stream raw
 * bytes in CHUNK-sized pieces rather than JSON.
 */
package com.tordato.helpdesk.core.support

import com.tordato.helpdesk.core.Config
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SupportApi(
    private val token: String,
    private val operatorToken: String? = null,
    private val base: String = DEFAULT_BASE,
) {
    /**
     * True only when an operator token is present and non-empty.
     */
    val isOperator: Boolean get() = !operatorToken.isNullOrEmpty()

    /**
     * The message reads "HTTP <code>: <detail>". Because it extends IOException, callers can catch
     * it together with network failures.
     */
    class HttpError(val code: Int, val detail: String) :
        IOException("HTTP $code: $detail")

    // ── Устройства ────────────────────────────────────────────────────────
    suspend fun registerKey(
        androidId: String, chatPk: ByteArray, wrapped: String,
        kekId: String, weak: Boolean,
    ) {
        // The platform value is always the literal "windows". The device model comes from the
        // COMPUTERNAME environment variable, or a fixed fallback when that variable is unset.
        post("/register", JSONObject().apply {
            put("android_id", androidId)
            put("platform", "windows")
            put("device_model", System.getenv("COMPUTERNAME") ?: "ПК" )
            put("app_version", Config.versionName)
            put("chat_pk", SupportCrypto.b64(chatPk))
            put("sk_wrapped", wrapped)
            put("kek_id", kekId)
            put("weak_kek", weak)
        })
    }

    data class KeyBundle(
        val found: Boolean, val wrapped: String, val kekId: String,
        val chatPk: ByteArray?, val operatorPk: ByteArray?,
    )

    /**
     * An empty or missing chat_pk or operator_pk becomes null instead of an empty array. found
     * defaults to false when the field is absent.
     */
    suspend fun keyBundle(androidId: String): KeyBundle {
        val r = get("/keybundle", mapOf("android_id" to androidId))
        return KeyBundle(
            r.optBoolean("found"), r.optString("sk_wrapped"),
            r.optString("kek_id"),
            r.optString("chat_pk").takeIf { it.isNotEmpty() }?.let(SupportCrypto::unb64),
            r.optString("operator_pk").takeIf { it.isNotEmpty() }?.let(SupportCrypto::unb64),
        )
    }

    suspend fun operatorPublicKey(): ByteArray? {
        val s = get("/operator-key").optString("operator_pk")
        return s.takeIf { it.isNotEmpty() }?.let(SupportCrypto::unb64)
    }

    /**
     * found is derived from a non-empty sk_wrapped, not from a server flag. Both chatPk and
     * operatorPk are decoded from the same operator_pk field.
     */
    suspend fun operatorKeyBundle(): KeyBundle {
        val r = get("/operator-key")
        val wrapped = r.optString("sk_wrapped")
        return KeyBundle(
            found = wrapped.isNotEmpty(),
            wrapped = wrapped,
            kekId = r.optString("kek_id"),
            chatPk = r.optString("operator_pk").takeIf { it.isNotEmpty() }?.let(SupportCrypto::unb64),
            operatorPk = r.optString("operator_pk").takeIf { it.isNotEmpty() }?.let(SupportCrypto::unb64),
        )
    }

    suspend fun publishOperatorKey(pk: ByteArray, wrapped: String, kekId: String) {
        post("/operator-key", JSONObject().apply {
            put("operator_pk", SupportCrypto.b64(pk))
            put("sk_wrapped", wrapped)
            put("kek_id", kekId)
        })
    }

    // ── Тикеты ────────────────────────────────────────────────────────────
    data class TicketList(val tickets: List<Ticket>, val presence: Presence)

    /**
     * Only non-null filters are added to the query, so calling with no arguments sends no
     * parameters. A missing tickets array yields an empty list.
     */
    suspend fun tickets(androidId: String? = null, status: String? = null): TicketList {
        val r = get("/tickets", buildMap {
            androidId?.let { put("android_id", it) }
            status?.let { put("status", it) }
        })
        return TicketList(map(r.optJSONArray("tickets"), ::parseTicket), parsePresence(r))
    }

    /**
     * Returns null when found is false or absent, or when the device object is missing.
     */
    suspend fun deviceCard(androidId: String): JSONObject? {
        val r = get("/device/$androidId")
        return if (r.optBoolean("found")) r.optJSONObject("device") else null
    }

    /**
     * A null category is sent as an empty string rather than omitted. getJSONObject throws if the
     * reply has no ticket object.
     */
    suspend fun createTicket(
        androidId: String, subject: String,
        priority: TicketPriority = TicketPriority.MEDIUM,
        category: TicketCategory? = null,
    ): Ticket {
        val r = post("/tickets", JSONObject().apply {
            put("android_id", androidId); put("subject", subject)
            put("priority", priority.code)
            put("category", category?.code ?: "")
        })
        return parseTicket(r.getJSONObject("ticket"))
    }

    suspend fun setStatus(ticketId: Long, status: TicketStatus): Ticket {
        val r = post("/tickets/$ticketId/status", JSONObject().apply { put("status", status.code) })
        return parseTicket(r.getJSONObject("ticket"))
    }

    // ── Сообщения / вложения ──────────────────────────────────────────────
    data class RawMessage(
        val id: Long, val clientId: String, val ticketId: Long, val seq: Long,
        val sender: Sender, val kind: MessageKind, val cipher: String,
        val blobs: List<JSONObject>, val sentAt: Long, val deliveredAt: Long,
        val readAt: Long, val deleted: Boolean = false,
    )

    /**
     * Each Attachment is reduced to its blob id, size and kind. The attachment bytes themselves go
     * through createBlob and uploadBlob.
     */
    suspend fun send(
        androidId: String, ticketId: Long, clientId: String, seq: Long,
        kind: MessageKind, cipher: String, blobs: List<Attachment>,
    ): RawMessage {
        val r = post("/messages", JSONObject().apply {
            put("android_id", androidId); put("ticket_id", ticketId)
            put("client_id", clientId); put("seq", seq)
            put("kind", kind.code); put("cipher", cipher)
            put("blobs", JSONArray().apply {
                blobs.forEach { put(JSONObject().apply {
                    put("id", it.blobId); put("size", it.size); put("kind", it.kind)
                }) }
            })
        })
        return parseMessage(r.getJSONObject("message"))
    }

    data class MessagePage(val messages: List<RawMessage>, val nextRevision: Long?, val hasMore: Boolean)

    /**
     * When the server omits has_more, the page size decides it. For example, 200 messages gives
     * true and 150 gives false. nextRevision is null unless next_revision is present.
     */
    suspend fun messages(
        ticketId: Long, afterId: Long, afterRevision: Long, androidId: String? = null,
    ): MessagePage {
        val body = get("/messages", buildMap {
            put("ticket", ticketId.toString())
            put("after_revision", afterRevision.toString())
            put("after_id", afterId.toString())
            androidId?.let { put("android_id", it) }
        })
        val r = map(body.getJSONArray("messages"), ::parseMessage)
        return MessagePage(
            messages = r,
            nextRevision = body.takeIf { it.has("next_revision") }?.getLong("next_revision"),
            hasMore = body.optBoolean("has_more", r.size == 200),
        )
    }

    suspend fun deleteMessage(messageId: Long, androidId: String? = null) {
        post("/messages/$messageId/delete", JSONObject().apply {
            androidId?.let { put("android_id", it) }
        })
    }

    suspend fun deleteTicket(ticketId: Long, androidId: String? = null) {
        post("/tickets/$ticketId/delete", JSONObject().apply {
            androidId?.let { put("android_id", it) }
        })
    }

    /**
     * ids keep their order in the JSON array. An empty list is sent as an empty array.
     */
    suspend fun receipts(ticketId: Long, kind: String, ids: List<Long>, androidId: String? = null) {
        post("/receipts", JSONObject().apply {
            put("ticket_id", ticketId); put("kind", kind)
            androidId?.let { put("android_id", it) }
            put("ids", JSONArray().apply { ids.forEach { put(it) } })
        })
    }

    /**
     * Returns the server-assigned blob id. uploadBlob needs that id to send the bytes.
     */
    suspend fun createBlob(androidId: String, ticketId: Long, size: Long, kind: String): String {
        val r = post("/blobs", JSONObject().apply {
            put("android_id", androidId); put("ticket_id", ticketId)
            put("size", size); put("kind", kind)
        })
        return r.getString("blob_id")
    }

    /**
     * CHUNK is 524288 bytes. TIMEOUT_MS covers connecting and ordinary reads, while
     * POLL_TIMEOUT_MS is only used as the read timeout for poll.
     */
    companion object {
        const val DEFAULT_BASE = "https://helpdesk-api.example/v1/helpdesk"
        private const val TIMEOUT_MS = 20_000
        private const val POLL_TIMEOUT_MS = 40_000
        private const val CHUNK = 512 * 1024
    }

    /**
     * Fixed-length streaming sends the body without buffering it all in memory, and the declared
     * length is file.length() taken before reading starts. onProgress fires after every chunk. For
     * example, a 1,200,000-byte file usually reports 524288, 1048576 and 1200000, each against a
     * total of 1200000. The return value is the size the server reports, not the count of bytes
     * sent.
     */
    suspend fun uploadBlob(blobId: String, file: File, onProgress: (Long, Long) -> Unit = { _, _ -> }): Long =
        withContext(Dispatchers.IO) {
            val total = file.length()
            val conn = open("/blobs/$blobId", "PUT")
            conn.doOutput = true
            conn.setFixedLengthStreamingMode(total)
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            var sent = 0L
            file.inputStream().use { input ->
                conn.outputStream.use { out ->
                    val buf = ByteArray(CHUNK)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        sent += n
                        onProgress(sent, total)
                    }
                }
            }
            checked(conn).getLong("size")
        }

    /**
     * The status is checked before anything is written to disk. A failed request leaves into
     * untouched and throws HttpError with the server's detail or a fallback code text. Bytes are
     * streamed into a sibling ".part" file, which replaces into only after the stream ends.
     */
    suspend fun downloadBlob(blobId: String, into: File, onProgress: (Long) -> Unit = {}) =
        withContext(Dispatchers.IO) {
            into.parentFile?.mkdirs()
            val conn = open("/blobs/$blobId", "GET")
            val code = conn.responseCode
            if (code !in 200..299) {
                val detail = runCatching { conn.errorStream?.readTextSafely() }
                    .getOrNull()?.let { body ->
                        runCatching { JSONObject(body).optString("detail") }.getOrDefault("")
                    }.orEmpty().ifEmpty { "код $code" }
                throw HttpError(code, detail)
            }
            // The temporary file sits in the same directory as into, so renameTo normally succeeds
            // without copying.
            val tmp = File(into.parentFile, into.name + ".part")
            conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(CHUNK)
                    var got = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        got += n
                        // onProgress receives only the running byte count, because no total is
                        // known here.
                        onProgress(got)
                    }
                }
            }
            // If the rename fails, for example because into already exists on some platforms, the
            // part file is copied over into and then deleted.
            if (!tmp.renameTo(into)) { tmp.copyTo(into, overwrite = true); tmp.delete() }
        }

    // ── Поллинг и присутствие ─────────────────────────────────────────────
    data class PollResult(val cursor: Long, val unread: Int, val presence: Presence)

    /**
     * Uses the 40-second read timeout so the server has longer to answer than for other calls. An
     * absent cursor or unread count reads as 0.
     */
    suspend fun poll(after: Long, androidId: String? = null): PollResult {
        val r = get("/poll", buildMap {
            put("after", after.toString())
            androidId?.let { put("android_id", it) }
        }, POLL_TIMEOUT_MS)
        return PollResult(r.optLong("cursor"), r.optInt("unread"), parsePresence(r))
    }

    /**
     * Sends an empty JSON body, so the request itself is the signal.
     */
    suspend fun presence() { post("/presence", JSONObject()) }

    suspend fun typing(ticketId: Long, androidId: String? = null) {
        post("/typing", JSONObject().apply {
            put("ticket_id", ticketId)
            androidId?.let { put("android_id", it) }
        })
    }

    /**
     * Returns false when the typing field is absent.
     */
    suspend fun peerTyping(ticketId: Long, androidId: String? = null): Boolean {
        val r = get("/typing", buildMap {
            put("ticket", ticketId.toString())
            androidId?.let { put("android_id", it) }
        })
        return r.optBoolean("typing")
    }

    /**
     * android_id is added only when non-null. The token put sits after the semicolon, outside the
     * if, so it is always sent.
     */
    suspend fun registerPush(androidId: String?, pushToken: String) {
        post("/fcm", JSONObject().apply {
            if (androidId != null) put("android_id", androidId); put("token", pushToken)
        })
    }

    // ── Парсеры ───────────────────────────────────────────────────────────
    internal fun parseTicket(o: JSONObject) = Ticket(
        id = o.optLong("ticket_id"),
        androidId = o.optString("android_id"),
        subject = o.optString("subject"),
        status = TicketStatus.of(o.optString("status")),
        createdAt = o.optLong("created_at"),
        lastMessageAt = o.optLong("last_message_at"),
        unreadUser = o.optInt("unread_user"),
        unreadOperator = o.optInt("unread_operator"),
        bytesTotal = o.optLong("bytes_total"),
        purgeAt = o.optLong("purge_at"),
        purged = o.optBoolean("purged"),
        priority = TicketPriority.of(o.optString("priority")),
        category = TicketCategory.of(o.optString("category")),
    )

    /**
     * Blob entries are kept as raw JSONObjects through the identity mapper. Non-object entries are
     * dropped by map.
     */
    internal fun parseMessage(o: JSONObject) = RawMessage(
        id = o.optLong("id"),
        clientId = o.optString("client_id"),
        ticketId = o.optLong("ticket_id"),
        seq = o.optLong("seq"),
        sender = Sender.of(o.optString("sender")),
        kind = MessageKind.of(o.optString("kind")),
        cipher = o.optString("cipher"),
        blobs = map(o.optJSONArray("blobs"), { it }),
        sentAt = o.optLong("sent_at"),
        deliveredAt = o.optLong("delivered_at"),
        readAt = o.optLong("read_at"),
        deleted = o.optBoolean("deleted"),
    )

    /**
     * A missing operator object means offline with last_seen 0.
     */
    private fun parsePresence(o: JSONObject): Presence {
        val p = o.optJSONObject("operator")
        return Presence(p?.optBoolean("online") ?: false, p?.optLong("last_seen") ?: 0)
    }

    /**
     * A null array gives an empty list. Entries that are not JSON objects are skipped silently, so
     * the result can be shorter than the array.
     */
    private fun <T> map(arr: JSONArray?, f: (JSONObject) -> T): List<T> {
        if (arr == null) return emptyList()
        val out = ArrayList<T>(arr.length())
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(f(it)) }
        return out
    }

    // ── HTTP ──────────────────────────────────────────────────────────────
    internal fun open(path: String, method: String, timeout: Int = TIMEOUT_MS): HttpURLConnection {
        // The path is appended directly to base, so it must start with a slash.
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // The connect timeout always stays at TIMEOUT_MS. Only the read timeout follows the
        // timeout argument.
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = timeout
        conn.setRequestProperty("X-Helpdesk-Token", token)
        // The operator header is attached only when operatorToken is non-null.
        operatorToken?.let { conn.setRequestProperty("X-Helpdesk-Operator", it) }
        conn.setRequestProperty("Accept", "application/json")
        return conn
    }

    /**
     * Only the values are URL-encoded, not the keys. For example, status "in progress" becomes
     * status=in+progress. buildMap keeps insertion order, so parameters appear in the order the
     * callers add them.
     */
    private suspend fun get(
        path: String, params: Map<String, String> = emptyMap(), timeout: Int = TIMEOUT_MS,
    ): JSONObject = withContext(Dispatchers.IO) {
        val qs = if (params.isEmpty()) "" else
            "?" + params.entries.joinToString("&") {
                "${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}"
            }
        checked(open(path + qs, "GET", timeout))
    }

    /**
     * The body is written as UTF-8 before checked reads the response, since reading responseCode
     * ends the request phase.
     */
    private suspend fun post(path: String, body: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            val conn = open(path, "POST")
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            checked(conn)
        }

    /**
     * The body is read before the status check so that an error reply's detail can go into
     * HttpError. Without a detail field, the message falls back to the code text.
     */
    internal fun checked(conn: HttpURLConnection): JSONObject {
        val code = conn.responseCode
        val body = conn.readJson()
        if (code !in 200..299) throw HttpError(code, body.optString("detail", "код $code"))
        return body
    }

    /**
     * Error replies are read from errorStream, which can be null. A missing, empty or non-JSON
     * body becomes an empty JSONObject, so later opt* reads return defaults instead of throwing.
     */
    internal fun HttpURLConnection.readJson(): JSONObject {
        val stream = if (responseCode in 200..299) inputStream else errorStream
        val text = stream?.readTextSafely().orEmpty()
        return runCatching { JSONObject(text) }.getOrElse { JSONObject() }
    }

    /**
     * Closes the stream after reading. Any read failure yields an empty string instead of an
     * exception.
     */
    internal fun InputStream.readTextSafely(): String =
        runCatching { use { String(it.readBytes(), Charsets.UTF_8) } }.getOrDefault("")
}
