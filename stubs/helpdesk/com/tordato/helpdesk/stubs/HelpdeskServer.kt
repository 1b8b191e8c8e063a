/*
 * Stand-in for the helpdesk HTTP server, which can't be had here. It serves every call that
 * SupportApi makes under http://127.0.0.1:PORT/v1/helpdesk, on loopback only, keeping its state in
 * memory and blob bodies in a temporary folder, for any number of users and one operator.
 * Operator calls carry X-Helpdesk-Operator equal to the token the server was started with and see
 * every ticket; user calls carry their android_id and see their own. Every change (ticket,
 * message, read mark, delete) takes the next value of one counter, which is both the poll cursor
 * and the message revision. Errors answer {"detail": ...} with a 4xx code.
 */
package com.tordato.helpdesk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class HelpdeskServer(port: Int = 0, private val operatorToken: String = "operator") {
    private class Fail(val code: Int, val detail: String) : Exception(detail)

    private class TicketRow(val id: Long, val androidId: String, val subject: String, val priority: String,
                            val category: String, val createdAt: Long) {
        var status = "new"
        var lastMessageAt = 0L
        var deleted = false
    }

    private class MessageRow(val id: Long, val body: JSONObject, var revision: Long)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val blobDir: File = Files.createTempDirectory("helpdesk-blobs").toFile().apply { deleteOnExit() }

    private val devices = HashMap<String, JSONObject>()
    private var operatorKey = JSONObject()
    private val tickets = LinkedHashMap<Long, TicketRow>()
    private val messages = ArrayList<MessageRow>()
    private val blobs = HashMap<String, JSONObject>()
    private val typingUntil = HashMap<String, Long>()
    private val pushTokens = HashMap<String, String>()
    private var lastPresence = 0L
    private var counter = 0L

    val base: String get() = "http://127.0.0.1:${http.address.port}/v1/helpdesk"

    init {
        http.executor = Executors.newCachedThreadPool { Thread(it, "helpdesk-stand-in").apply { isDaemon = true } }
        http.createContext("/v1/helpdesk") { ex ->
            try {
                handle(ex)
            } catch (e: Fail) {
                reply(ex, e.code, JSONObject().put("detail", e.detail))
            } catch (e: Exception) {
                reply(ex, 400, JSONObject().put("detail", e.message ?: e.javaClass.simpleName))
            } finally {
                ex.close()
            }
        }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun now() = System.currentTimeMillis() / 1000

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/v1/helpdesk")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val operatorHeader = ex.requestHeaders.getFirst("X-Helpdesk-Operator")
        if (operatorHeader != null && operatorHeader != operatorToken) throw Fail(403, "неверный токен оператора")
        val operator = operatorHeader != null
        val segments = path.trim('/').split('/')
        // Blob bodies are raw bytes, everything else is JSON.
        if (segments[0] == "blobs" && segments.size == 2) {
            val blob = synchronized(this) { blobs[segments[1]] } ?: throw Fail(404, "блоб не найден")
            val file = File(blobDir, segments[1])
            when (ex.requestMethod) {
                "PUT" -> {
                    ex.requestBody.use { input -> file.outputStream().use { input.copyTo(it) } }
                    synchronized(this) { blob.put("size", file.length()); change() }
                    return reply(ex, 200, JSONObject().put("size", file.length()))
                }
                "GET" -> {
                    if (!file.isFile) throw Fail(404, "блоб ещё не загружен")
                    ex.responseHeaders.add("Content-Type", "application/octet-stream")
                    ex.sendResponseHeaders(200, file.length())
                    ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
                    return
                }
            }
        }
        val body = if (ex.requestMethod == "POST") {
            val text = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } else JSONObject()
        val androidId = body.optString("android_id").ifEmpty { query["android_id"].orEmpty() }
        val answer = synchronized(this) { route(ex.requestMethod, segments, query, body, operator, androidId) }
        reply(ex, 200, answer)
    }

    private fun route(method: String, s: List<String>, q: Map<String, String>, b: JSONObject,
                      operator: Boolean, androidId: String): JSONObject = when {
        method == "POST" && s == listOf("register") -> {
            devices[androidId.ifEmpty { throw Fail(400, "нет android_id") }] = JSONObject(b.toString())
                .put("registered_at", now())
            JSONObject()
        }
        method == "GET" && s == listOf("keybundle") -> {
            val d = devices[q["android_id"].orEmpty()]
            JSONObject().put("found", d != null)
                .put("sk_wrapped", d?.optString("sk_wrapped").orEmpty())
                .put("kek_id", d?.optString("kek_id").orEmpty())
                .put("chat_pk", d?.optString("chat_pk").orEmpty())
                .put("operator_pk", operatorKey.optString("operator_pk"))
        }
        s == listOf("operator-key") -> when {
            method == "POST" -> {
                requireOperator(operator)
                operatorKey = JSONObject(b.toString())
                JSONObject()
            }
            // Only the operator gets its wrapped private key back.
            operator -> JSONObject(operatorKey.toString())
            else -> JSONObject().put("operator_pk", operatorKey.optString("operator_pk"))
        }
        method == "GET" && s.size == 2 && s[0] == "device" -> {
            requireOperator(operator)
            val d = devices[s[1]]
            JSONObject().put("found", d != null).put("device", d?.let {
                JSONObject(it.toString()).apply { remove("sk_wrapped") }
            } ?: JSONObject.NULL)
        }
        method == "POST" && s == listOf("tickets") -> {
            val id = (tickets.keys.maxOrNull() ?: 0L) + 1
            val t = TicketRow(id, androidId.ifEmpty { throw Fail(400, "нет android_id") }, b.optString("subject"),
                b.optString("priority", "medium"), b.optString("category"), now())
            tickets[id] = t
            change()
            JSONObject().put("ticket", ticketJson(t))
        }
        method == "GET" && s == listOf("tickets") -> JSONObject()
            .put("tickets", JSONArray(tickets.values
                .filter { !it.deleted && (operator || it.androidId == androidId) }
                .filter { q["status"] == null || it.status == q["status"] }
                .sortedByDescending { if (it.lastMessageAt > 0) it.lastMessageAt else it.createdAt }
                .map(::ticketJson)))
            .put("operator", presenceJson())
        method == "POST" && s.size == 3 && s[0] == "tickets" && s[2] == "status" -> {
            requireOperator(operator)
            val t = ticket(s[1].toLong(), true, "")
            t.status = b.getString("status")
            change()
            JSONObject().put("ticket", ticketJson(t))
        }
        method == "POST" && s.size == 3 && s[0] == "tickets" && s[2] == "delete" -> {
            ticket(s[1].toLong(), operator, androidId).deleted = true
            change()
            JSONObject()
        }
        method == "POST" && s == listOf("messages") -> postMessage(b, operator, androidId)
        method == "GET" && s == listOf("messages") -> {
            val t = ticket(q.getValue("ticket").toLong(), operator, androidId)
            val after = q["after_revision"]?.toLongOrNull() ?: 0L
            val newer = messages.filter { it.body.getLong("ticket_id") == t.id && it.revision > after }
                .sortedBy { it.revision }
            val page = newer.take(PAGE)
            JSONObject().put("messages", JSONArray(page.map { it.body }))
                .put("next_revision", page.lastOrNull()?.revision ?: after)
                .put("has_more", newer.size > PAGE)
        }
        method == "POST" && s.size == 3 && s[0] == "messages" && s[2] == "delete" -> {
            val m = messages.find { it.id == s[1].toLong() } ?: throw Fail(404, "сообщение не найдено")
            ticket(m.body.getLong("ticket_id"), operator, androidId)
            m.body.put("deleted", true).put("cipher", "").put("blobs", JSONArray())
            m.revision = change()
            JSONObject()
        }
        method == "POST" && s == listOf("receipts") -> {
            ticket(b.getLong("ticket_id"), operator, androidId)
            if (b.optString("kind") == "read") {
                // The reader's unread count is derived from the other side's unread messages.
                val other = if (operator) "user" else "operator"
                messages.filter { it.body.getLong("ticket_id") == b.getLong("ticket_id") &&
                    it.body.getString("sender") == other && it.body.getLong("read_at") == 0L }
                    .forEach { it.body.put("read_at", now()); it.revision = change() }
            }
            JSONObject()
        }
        method == "POST" && s == listOf("blobs") -> {
            ticket(b.getLong("ticket_id"), operator, androidId)
            val id = UUID.randomUUID().toString()
            blobs[id] = JSONObject().put("ticket_id", b.getLong("ticket_id")).put("size", 0L)
            JSONObject().put("blob_id", id)
        }
        method == "GET" && s == listOf("poll") -> JSONObject()
            .put("cursor", counter)
            .put("unread", tickets.values.filter { !it.deleted && (operator || it.androidId == androidId) }
                .sumOf { unread(it.id, if (operator) "user" else "operator") })
            .put("operator", presenceJson())
        method == "POST" && s == listOf("presence") -> {
            requireOperator(operator)
            lastPresence = now()
            JSONObject()
        }
        s == listOf("typing") -> {
            val ticketId = if (method == "POST") b.getLong("ticket_id") else q.getValue("ticket").toLong()
            ticket(ticketId, operator, androidId)
            val side = if (operator) "operator" else "user"
            val other = if (operator) "user" else "operator"
            if (method == "POST") {
                typingUntil["$ticketId|$side"] = System.currentTimeMillis() + TYPING_MS
                JSONObject()
            } else JSONObject().put("typing", (typingUntil["$ticketId|$other"] ?: 0L) > System.currentTimeMillis())
        }
        method == "POST" && s == listOf("fcm") -> {
            pushTokens[if (operator) "operator" else androidId] = b.getString("token")
            JSONObject()
        }
        else -> throw Fail(404, "нет такого пути: $method /${s.joinToString("/")}")
    }

    private fun postMessage(b: JSONObject, operator: Boolean, androidId: String): JSONObject {
        val t = ticket(b.getLong("ticket_id"), operator, androidId)
        // A retried send with the same client_id gets the stored message back.
        messages.find { it.body.getString("client_id") == b.getString("client_id") }
            ?.let { return JSONObject().put("message", it.body) }
        val id = (messages.maxOfOrNull { it.id } ?: 0L) + 1
        val sentAt = now()
        val message = JSONObject()
            .put("id", id).put("client_id", b.getString("client_id")).put("ticket_id", t.id)
            .put("seq", b.getLong("seq")).put("sender", if (operator) "operator" else "user")
            .put("kind", b.optString("kind", "text")).put("cipher", b.getString("cipher"))
            .put("blobs", b.optJSONArray("blobs") ?: JSONArray())
            .put("sent_at", sentAt).put("delivered_at", sentAt).put("read_at", 0L).put("deleted", false)
        messages.add(MessageRow(id, message, change()))
        t.lastMessageAt = sentAt
        return JSONObject().put("message", message)
    }

    private fun change(): Long = ++counter

    private fun requireOperator(operator: Boolean) {
        if (!operator) throw Fail(403, "только для оператора")
    }

    private fun ticket(id: Long, operator: Boolean, androidId: String): TicketRow {
        val t = tickets[id]?.takeIf { !it.deleted } ?: throw Fail(404, "тикет не найден")
        if (!operator && t.androidId != androidId) throw Fail(403, "чужой тикет")
        return t
    }

    /** Messages of [from] in the ticket that the other side has not read. */
    private fun unread(ticketId: Long, from: String) = messages.count {
        it.body.getLong("ticket_id") == ticketId && it.body.getString("sender") == from &&
            !it.body.getBoolean("deleted") && it.body.getLong("read_at") == 0L
    }

    private fun ticketJson(t: TicketRow) = JSONObject()
        .put("ticket_id", t.id).put("android_id", t.androidId).put("subject", t.subject)
        .put("status", t.status).put("priority", t.priority).put("category", t.category)
        .put("created_at", t.createdAt).put("last_message_at", t.lastMessageAt)
        .put("unread_user", unread(t.id, "operator")).put("unread_operator", unread(t.id, "user"))
        .put("bytes_total", blobs.values.filter { it.getLong("ticket_id") == t.id }.sumOf { it.getLong("size") })
        .put("purge_at", 0L).put("purged", false)

    /** The operator reads online while its last ping is under [PRESENCE_SEC] old. */
    private fun presenceJson() = JSONObject()
        .put("online", lastPresence > 0 && now() - lastPresence < PRESENCE_SEC)
        .put("last_seen", lastPresence)

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val PAGE = 200
        const val TYPING_MS = 5_000L
        const val PRESENCE_SEC = 90L
    }
}

/** Starts the stand-in: `[port] [operator token]`, 8765 and "operator" by default. */
fun main(args: Array<String>) {
    val server = HelpdeskServer(args.getOrNull(0)?.toInt() ?: 8765, args.getOrNull(1) ?: "operator").start()
    println("Сервер поддержки (заменитель): ${server.base}")
}
