/*
 * Keeps a client-side support ticket system in sync with a server, for either the user or the
 * operator role, and exposes local state through StateFlows backed by a SupportStore. Keys come
 * first: ensureKeys loads or restores a chat key pair, and root derives a per-dialog secret.
 * Encrypt, decrypt and the stream seal and open calls all take that secret with the ticket id,
 * sender code and seq. Outgoing messages enter the store queue in send and leave it in order
 * through pumpOnce and sendOne, while sync pages incoming ones in and applyMessage merges them.
 * The loop launched by start drives pumping and polling, and every store change is republished
 * through publishLocal so the flows stay consistent.
 */
package com.tordato.helpdesk.core.support

import com.tordato.helpdesk.core.Config
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Единый репозиторий тикетной системы — общий код приложения пользователя и оператора.
 *
 * Тикеты, сообщения и вложения шифруются на устройстве ключом, выведенным для каждого диалога
 * (android_id) отдельно. Отправка идёт через локальную очередь, фон опрашивает сервер.
 */
class SupportRepository(
    private val api: SupportApi,
    private val role: Sender,
    private val selfAndroidId: String? = null,
) {
    /**
     * Local persistence for tickets, messages, the outgoing queue and cursor metadata; the flows
     * below are always refreshed from it, never edited on their own.
     */
    private val store = SupportStore()
    /**
     * SupervisorJob keeps one failed coroutine (a pump, a typing ping, a poll loop) from
     * cancelling the others; stop cancels only the children, so the scope can be used again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val keyLock = Mutex()                      // ключи создаются/загружаются по одному
    private val pumpLock = Mutex()                     // очередь отправки не качается параллельно
    private val syncLock = Mutex()                     // синхронизация сообщений идёт по одной
    /**
     * One mutex per blob id, created on the first download request, so concurrent fetches of the
     * same blob wait for each other while different blobs proceed in parallel.
     */
    private val attachmentLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * Filled by root on first success per android id and read before any vault or network lookup.
     */
    private val roots = ConcurrentHashMap<String, ByteArray>()   // кэш rootSecret по диалогу

    /**
     * Seeded synchronously from the store so the list is visible before the first refresh.
     */
    private val _tickets = MutableStateFlow(store.tickets())
    val tickets: StateFlow<List<Ticket>> = _tickets.asStateFlow()
    /**
     * Keyed by ticket id; only tickets already passed through publishLocal have an entry, so
     * messagesOf returns an empty list for the rest.
     */
    private val _messages = MutableStateFlow<Map<Long, List<Message>>>(emptyMap())
    val messages: StateFlow<Map<Long, List<Message>>> = _messages.asStateFlow()
    private val _presence = MutableStateFlow(Presence(false, 0))
    val presence: StateFlow<Presence> = _presence.asStateFlow()
    /** Обёрнутый ключ чата с сервера не открылся — создан новый ключ. */
    private val _keyLost = MutableStateFlow(false)
    val keyLost: StateFlow<Boolean> = _keyLost.asStateFlow()
    /** Идентичность устройства, из которой выведен KEK, слабая. */
    private val _weakKey = MutableStateFlow(false)
    val weakKey: StateFlow<Boolean> = _weakKey.asStateFlow()
    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread.asStateFlow()
    /** Последняя ошибка создания тикета, удаления или отправки. */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()
    /** Собеседник печатает (опрашивается в [watchTyping]). */
    private val _peerTyping = MutableStateFlow(false)
    val peerTyping: StateFlow<Boolean> = _peerTyping.asStateFlow()
    /**
     * Wall-clock millis of the last ping sent by notifyTyping; zero means none yet, so the first
     * call always passes the 3 s throttle.
     */
    private var typingPingAt = 0L

    /**
     * Reads the current snapshot only; it does not trigger a sync.
     */
    fun messagesOf(ticketId: Long): List<Message> = _messages.value[ticketId].orEmpty()

    // ──────────────────────────────── ключи ────────────────────────────────

    /** Загрузить/создать ключ чата и пир-ключ. true — можно шифровать и расшифровывать. */
    suspend fun ensureKeys(): Boolean = keyLock.withLock {
        // The identity is resolved on every call, so the KEK and its fingerprint follow the
        // current device identity, not the one used when the key was stored.
        val id = SupportIdentity.identity()
        val kek = SupportCrypto.deriveKek(id)
        val kekId = SupportCrypto.kekId(kek)
        // Set before any return, so the flag is updated even when key loading fails later.
        _weakKey.value = id.weak

        val local = SupportVault.keyPair()
        if (local != null) {
            // Ключ есть, но обёрнут другим KEK — переопубликовываем и запоминаем новый отпечаток.
            if (SupportVault.kekId() != kekId) {
                // A failed republish leaves the old fingerprint in the vault, so the mismatch is
                // seen again and publishing is retried on the next call; the local key stays
                // usable either way.
                val publish = runCatching { publishKey(local, kek, kekId, id.weak) }
                if (publish.isSuccess) SupportVault.storeKeyPair(local, kekId)
            }
            return@withLock fetchPeerKeyIfNeeded()
        }

        // Локального ключа нет — берём обёрнутый ключ с сервера.
        val bundle = runCatching {
            // The operator has a single bundle of its own, a user asks for the bundle of its
            // android id; a network failure returns false without touching local state.
            if (role == Sender.OPERATOR) api.operatorKeyBundle() else api.keyBundle(selfAndroidId.orEmpty())
        }.getOrElse { return@withLock false }

        // A found bundle with an empty wrapped key counts as no bundle and falls through to
        // generating a fresh pair.
        if (bundle.found && bundle.wrapped.isNotEmpty()) {
            val sk = SupportCrypto.unwrapPrivateKey(kek, bundle.wrapped)
            val pk = bundle.chatPk
            // Both the unwrapped private key and the public key are required; a KEK that cannot
            // unwrap the key gives null here.
            if (sk != null && pk != null) {
                SupportVault.storeKeyPair(SupportCrypto.ChatKeyPair(sk, pk), kekId)
                bundle.operatorPk?.let { SupportVault.storePeerKey(it) }
                return@withLock fetchPeerKeyIfNeeded()
            }
            // Обёрнутый ключ не открылся — ключ потерян, генерируем новый.
            _keyLost.value = true
        }

        // Reached when the server had no usable bundle or unwrapping failed. Example: the device
        // identity changes, the KEK changes with it, unwrapPrivateKey returns null, keyLost
        // becomes true and a new pair is published in place of the old one.
        val fresh = SupportCrypto.generateKeyPair()
        val published = runCatching { publishKey(fresh, kek, kekId, id.weak) }
        // Неопубликованный новый ключ не сохраняем.
        if (published.isFailure) return@withLock false
        // Stored only after a successful publish, so the device never keeps a key the server does
        // not have.
        SupportVault.storeKeyPair(fresh, kekId)
        // The operator key can arrive in the same bundle, which spares the separate request in
        // fetchPeerKeyIfNeeded.
        bundle.operatorPk?.let { SupportVault.storePeerKey(it) }
        fetchPeerKeyIfNeeded()
    }

    /**
     * Wraps the private key with the KEK before upload, so only the wrapped form leaves the
     * device; the user call also sends the weak flag, the operator call does not.
     */
    private suspend fun publishKey(pair: SupportCrypto.ChatKeyPair, kek: ByteArray,
                                   kekId: String, weak: Boolean) {
        val wrapped = SupportCrypto.wrapPrivateKey(kek, pair.privateKey)
        if (role == Sender.OPERATOR) api.publishOperatorKey(pair.publicKey, wrapped, kekId)
        else api.registerKey(selfAndroidId.orEmpty(), pair.publicKey, wrapped, kekId, weak)
    }

    /** Пользователю нужен публичный ключ оператора; оператору пир-ключ здесь не нужен. */
    private suspend fun fetchPeerKeyIfNeeded(): Boolean {
        if (role == Sender.OPERATOR) return true
        if (SupportVault.peerKey() != null) return true
        // A missing operator key returns false; ensureKeys passes that on, and pumpOnce then stops
        // before sending anything.
        val op = runCatching { api.operatorPublicKey() }.getOrNull() ?: return false
        SupportVault.storePeerKey(op)
        return true
    }

    /**
     * Returns the shared secret for one dialog from the own private key and the other side's
     * public key. An operator fetches the user's public key from the server for each android id; a
     * user always uses the stored operator key. Null means the keys are not ready, and callers
     * skip or fail instead of encrypting.
     */
    private suspend fun root(androidId: String): ByteArray? {
        roots[androidId]?.let { return it }
        val mine = SupportVault.keyPair() ?: return null
        val peer = if (role == Sender.OPERATOR) runCatching { api.keyBundle(androidId).chatPk }.getOrNull()
                   else SupportVault.peerKey()
        if (peer == null) return null
        return SupportCrypto.rootSecret(mine.privateKey, peer).also { roots[androidId] = it }
    }

    // ──────────────────────────────── тикеты ────────────────────────────────

    suspend fun refreshTickets(): Boolean {
        // The operator sends null as android id; a network failure returns false and leaves every
        // flow unchanged.
        val resp = runCatching { api.tickets(selfAndroidIdOrNull()) }.getOrNull() ?: return false
        store.upsertTickets(resp.tickets)
        // Tickets marked purged lose their local messages, while the ticket rows themselves are
        // still upserted.
        resp.tickets.filter { it.purged }.forEach { store.dropMessages(it.id) }
        _tickets.value = store.tickets()
        _presence.value = resp.presence
        // recountUnread reads _tickets, so it must run after the assignment above.
        recountUnread()
        return true
    }

    /** Сумма непрочитанного по тикетам для своей роли. */
    private fun recountUnread() {
        var sum = 0
        // Example: unreadUser 2 and 3 with unreadOperator 0 and 1 give 5 for a user and 1 for an
        // operator.
        for (t in _tickets.value) sum += if (role == Sender.OPERATOR) t.unreadOperator else t.unreadUser
        _unread.value = sum
    }

    fun clearError() { _lastError.value = null }

    suspend fun createTicket(subject: String,
                             priority: TicketPriority = TicketPriority.MEDIUM,
                             category: TicketCategory? = null): Ticket? {
        // Uses selfAndroidId directly, so an empty string is sent when it is absent, whatever the
        // role.
        val t = runCatching { api.createTicket(selfAndroidId.orEmpty(), subject, priority, category) }
            .onFailure { _lastError.value = describe(it) }
            .getOrNull() ?: return null
        // Success clears any earlier error so the screen does not keep an old message.
        _lastError.value = null
        store.upsertTickets(listOf(t))
        _tickets.value = store.tickets()
        return t
    }

    /** Текст ошибки для пользователя. */
    private fun describe(e: Throwable): String = when (e) {
        is SupportApi.HttpError -> "сервер ответил ${e.code}: ${e.detail}"
        is SocketTimeoutException -> "сервер не ответил вовремя"
        is UnknownHostException -> "нет связи с сервером"
        else -> e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
    }

    /** «Удалить у себя» — только локально, сервер не трогаем. */
    fun hideMessage(message: Message) {
        // Hides by client id, which every message has, including queued ones whose id is still 0.
        store.hide(SupportStore.HIDDEN_MESSAGE, message.clientId)
        publishLocal(message.ticketId)
    }

    /** «Удалить тикет у себя» — только локально. Удаление у всех — [deleteTicketForAll]. */
    fun hideTicket(ticketId: Long) {
        store.hide(SupportStore.HIDDEN_TICKET, ticketId.toString())
        _tickets.value = store.tickets()
    }

    /**
     * «Удалить у всех» сообщение. Сообщение, ещё не отправленное (id = 0, в очереди),
     * убирается из очереди и скрывается — удалять на сервере нечего.
     */
    suspend fun deleteMessageForAll(message: Message): Boolean {
        // A queued message has id 0 and exists only locally: dequeueing keeps pumpOnce from
        // sending it, and hiding removes it from the screen.
        if (message.id == 0L) { store.dequeue(message.clientId); hideMessage(message); return true }
        val ok = runCatching { api.deleteMessage(message.id, selfAndroidIdOrNull()) }
            .onFailure { _lastError.value = describe(it) }
            .isSuccess
        if (ok) {
            // The local copy becomes a tombstone with text and attachments cleared, the same shape
            // applyMessage builds for a server-side deletion.
            store.upsertMessage(message.copy(text = "", attachments = emptyList(), deleted = true))
            publishLocal(message.ticketId)
        }
        return ok
    }

    /** «Удалить тикет у всех». */
    suspend fun deleteTicketForAll(ticketId: Long): Boolean {
        val ok = runCatching { api.deleteTicket(ticketId, selfAndroidIdOrNull()) }
            .onFailure { _lastError.value = describe(it) }
            .isSuccess
        if (ok) {
            // Messages are dropped first, then the ticket is hidden and the list refreshed; the
            // refresh result is not checked, so ok reflects only the delete call.
            store.dropMessages(ticketId)
            hideTicket(ticketId)
            refreshTickets()
        }
        return ok
    }

    /** Оператор android_id не передаёт. */
    private fun selfAndroidIdOrNull(): String? = if (role == Sender.OPERATOR) null else selfAndroidId

    suspend fun setStatus(ticketId: Long, status: TicketStatus): Boolean {
        // Unlike createTicket, a failure here does not set lastError.
        val t = runCatching { api.setStatus(ticketId, status) }.getOrNull() ?: return false
        store.upsertTickets(listOf(t))
        _tickets.value = store.tickets()
        return true
    }

    /**
     * Any failure returns null.
     */
    suspend fun deviceCard(androidId: String): JSONObject? =
        runCatching { api.deviceCard(androidId) }.getOrNull()

    // ──────────────────────────────── сообщения ────────────────────────────────

    suspend fun sync(ticketId: Long): Boolean = withContext(Dispatchers.IO) {
        // Сначала показываем то, что уже есть локально, потом идём в сеть.
        publishLocal(ticketId)
        // Held for the whole paging loop so two syncs never interleave their cursor updates in the
        // store metadata.
        syncLock.withLock {
            val ticket = store.ticket(ticketId)
            // A ticket unknown to the store falls back to the own android id, that is, the user's
            // own dialog.
            val owner = ticket?.androidId ?: selfAndroidId.orEmpty()
            // root may be null; messages are still stored, but marked undecryptable unless a
            // readable copy already exists.
            val root = root(owner)
            // The revision cursor is kept per ticket under its own metadata key; a missing or
            // unparsable value restarts from 0.
            val revisionKey = "message_revision_$ticketId"
            var revision = store.meta(revisionKey, "0").toLongOrNull() ?: 0L
            // The highest stored message id serves as a paging cursor only when the server gives
            // no revision.
            var afterId = store.maxMessageId(ticketId)

            while (true) {
                val page = runCatching {
                    api.messages(ticketId, afterId, revision, selfAndroidIdOrNull())
                }.getOrNull() ?: return@withLock false
                for (m in page.messages) applyMessage(m, root)
                page.nextRevision?.let { next ->
                    // Курсор не продвинулся, а страницы ещё есть — прерываем, чтобы не зациклиться.
                    if (page.hasMore && next <= revision) return@withLock false
                    revision = next
                    store.setMeta(revisionKey, revision.toString())
                }
                // Without a revision the last message id becomes afterId; an empty page or an id
                // that does not grow ends with false for the same reason.
                if (page.nextRevision == null && page.hasMore) {
                    val lastId = page.messages.lastOrNull()?.id ?: return@withLock false
                    if (lastId <= afterId) return@withLock false
                    afterId = lastId
                }
                if (!page.hasMore) break
            }
            // Published again after the network work so the screen shows what the pages added.
            publishLocal(ticketId)
            true
        }
    }

    /**
     * Merges one server message into the store, preferring a fresh decryption and falling back to
     * the earlier readable copy with the same client id.
     */
    private fun applyMessage(m: SupportApi.RawMessage, root: ByteArray?) {
        // Удалённое локально сообщение не восстанавливаем неудалённой копией с сервера.
        val old = store.cachedMessage(m.clientId)
        // A message deleted locally stays deleted even when the server still returns it undeleted.
        if (old?.deleted == true && !m.deleted) return

        // Decryption binds root, ticket id, sender code and seq, the same tuple sendOne encrypts
        // with; a wrong key or altered cipher gives null and so no payload.
        val payload = when {
            m.deleted -> null
            root != null -> SupportCrypto
                .decrypt(root, m.ticketId, m.sender.code, m.seq, m.cipher)?.let(::decodePayload)
            else -> null
        }
        // Старая расшифрованная копия: из неё берём текст и локальные пути вложений.
        val keep = old?.takeIf { !m.deleted && !it.undecryptable }

        // Fresh attachments keep the local path of an old one with the same blob id, so a re-sync
        // does not force another download; without a payload the old list is reused.
        val atts = payload?.attachments?.map { fresh ->
            val have = keep?.attachments?.find { it.blobId == fresh.blobId }
            fresh.copy(localPath = have?.localPath)
        } ?: keep?.attachments.orEmpty()

        // File names match those fetchAttachment creates: in_ plus blob id plus .enc for the
        // download, att_ plus blob id plus name for the plaintext.
        if (m.deleted && old != null) {            // удалённое сообщение — чистим кэш его вложений
            val ours = old.attachments.map { it.blobId }.filter { it.isNotEmpty() }.toSet()
            if (ours.isNotEmpty()) {
                cacheDir().listFiles()
                    ?.filter { f -> ours.any { f.name == "in_$it.enc" || f.name.startsWith("att_${it}_") } }
                    ?.forEach { it.delete() }
            }
        }
        // undecryptable is set only when nothing readable exists: no payload, no earlier readable
        // copy, and no deletion. Delivery is READ once the server reports a read time.
        store.upsertMessage(
            Message(
                id = m.id, clientId = m.clientId, ticketId = m.ticketId, seq = m.seq,
                sender = m.sender, kind = m.kind, text = payload?.text ?: keep?.text.orEmpty(),
                attachments = atts,
                sentAt = m.sentAt, delivery = if (m.readAt > 0) Delivery.READ else Delivery.SENT,
                undecryptable = payload == null && keep == null && !m.deleted,
                deleted = m.deleted,
            )
        )
    }

    /** Отметить тикет прочитанным на сервере и обновить список. */
    suspend fun markRead(ticketId: Long) {
        // A failed receipt is ignored; the list is refreshed either way so unread counts come from
        // the server.
        runCatching { api.receipts(ticketId, "read", emptyList(), selfAndroidIdOrNull()) }
        refreshTickets()
    }

    /**
     * Отправка — сразу в локальную очередь и на экран, в сеть — в фоне через [pumpOnce].
     * `@Synchronized` — чтобы два потока не получили один и тот же seq от `nextSeq`.
     */
    @Synchronized
    fun send(ticketId: Long, text: String,
             files: List<OutFile> = emptyList(), kind: MessageKind = MessageKind.TEXT) {
        // Nothing is queued for blank text without files.
        if (text.isBlank() && files.isEmpty()) return

        val clientId = UUID.randomUUID().toString()
        // seq counts per ticket and role and is part of the encryption tuple, so two messages must
        // never share one.
        val seq = store.nextSeq(ticketId, role)
        // Seconds, the same unit as the server sentAt used in applyMessage.
        val now = System.currentTimeMillis() / 1000
        store.enqueue(clientId, ticketId, seq, kind, text, files, now)

        // На экран — сразу, со статусом PENDING.
        val attachments = files.map { toAttachment(it) }
        // Id 0 marks a message not sent yet; deleteMessageForAll relies on that.
        store.upsertMessage(Message(0, clientId, ticketId, seq, role, kind, text, attachments,
            now, Delivery.PENDING))
        publishLocal(ticketId)

        // If a pump is already running, this one waits on pumpLock and then picks up the new item.
        scope.launch { pumpOnce() }
    }

    /**
     * Size, name and MIME are read from the file at call time; localPath points to the original so
     * the sender can open it without a download.
     */
    private fun toAttachment(file: OutFile, blobId: String = ""): Attachment {
        val src = File(file.path)
        return Attachment(blobId, src.length(), file.kind, src.name, mimeOf(src),
            durationMs = file.durationMs, waveform = file.waveform, localPath = file.path)
    }

    /** Отправить очередь по порядку; на первой неудаче останавливаемся до следующего прохода. */
    suspend fun pumpOnce(): Unit = pumpLock.withLock {
        // Items come from the store in queue order; keys are not checked when there is nothing to
        // send.
        val items = store.pending()
        if (items.isEmpty()) return@withLock
        if (!ensureKeys()) return@withLock

        for (item in items) {
            val owner = store.ticket(item.ticketId)?.androidId ?: selfAndroidId.orEmpty()
            // A dialog whose root is not available yet is skipped, and later items still get their
            // turn.
            val root = root(owner) ?: continue
            val done = try {
                sendOne(item, root, owner)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _lastError.value = describe(e)
                false
            }
            // Stopping at the first failure keeps later messages from overtaking it; the attempt
            // count grows and the whole queue is tried again next pass.
            if (!done) { store.bumpAttempts(item.clientId); return@withLock }
            _lastError.value = null
        }
    }

    /**
     * Uploads attachments, encrypts the payload, posts the message and only then dequeues it; any
     * throw leaves the item queued for pumpOnce to handle.
     */
    private suspend fun sendOne(item: SupportStore.Outgoing, root: ByteArray, owner: String): Boolean {
        val blobs = ArrayList<Attachment>()
        for (f in item.localFiles) {
            val src = File(f.path)
            // Без файла вложения сообщение не отправляем.
            if (!src.isFile || !src.canRead())
                throw IOException("Файл вложения недоступен. Прикрепите его ещё раз.")

            // The sealed file name depends only on client id and source path, so a retry finds the
            // same encrypted file.
            val sealed = sealedFile(item.clientId, src)
            // Уже созданный блоб переиспользуем, только если зашифрованный файл на месте.
            val previous = if (sealed.isFile) item.blobIds[f.path] else null
            if (!sealed.exists()) encryptToFile(root, item, src, sealed)
            // A new blob id is remembered per source path at once, so a failure after this point
            // reuses the blob on retry.
            val blobId = previous ?: api.createBlob(owner, item.ticketId, sealed.length(), f.kind)
                .also { store.rememberBlob(item.clientId, f.path, it) }
            // Upload runs on every attempt, also for a reused blob.
            api.uploadBlob(blobId, sealed)
            // The attachment size is the plaintext length, while the blob was created with the
            // sealed length.
            blobs.add(toAttachment(f, blobId).copy(size = src.length()))
        }

        // Без новых вложений берём вложения из уже сохранённого сообщения.
        val stored = store.messages(item.ticketId).find { it.clientId == item.clientId }
        // Example: a message without files keeps the attachment list of its stored copy, which is
        // empty for a text-only message.
        val atts = if (blobs.isNotEmpty()) blobs else stored?.attachments.orEmpty()
        val cipher = SupportCrypto.encrypt(root, item.ticketId, role.code, item.seq,
            encodePayload(item.text, atts))

        val server = api.send(owner, item.ticketId, item.clientId,
            item.seq, item.kind, cipher, atts)

        store.dequeue(item.clientId)
        item.localFiles.forEach { sealedFile(item.clientId, File(it.path)).delete() }   // отдали — больше не нужны

        // The server id replaces 0, so a later delete goes to the server.
        stored?.let {
            store.upsertMessage(it.copy(id = server.id, delivery = Delivery.SENT, attachments = atts))
        }
        publishLocal(item.ticketId)
        return true
    }

    /**
     * Streams the source through sealStream with the same tuple as the message cipher, writing
     * into the partial file that publishSupportFile hands over.
     */
    private fun encryptToFile(root: ByteArray, item: SupportStore.Outgoing, src: File, dst: File) =
        publishSupportFile(dst) { partial ->
            src.inputStream().use { input -> partial.outputStream().use { output ->
                SupportCrypto.sealStream(root, item.ticketId, role.code, item.seq, input, output)
            } }
        }

    /** Детерминированный путь по clientId и источнику — рестарт не плодит вторую шифровку. */
    private fun sealedFile(clientId: String, src: File): File {
        // A name-based UUID of the absolute path, so the same client id and source file always map
        // to the same name.
        val tag = UUID.nameUUIDFromBytes(src.absolutePath.toByteArray())
        return File(cacheDir(), "out_${clientId}_${tag}.v2.enc")
    }

    // ──────────────────────────────── вложения ────────────────────────────────

    /** Скачать и расшифровать вложение. null — если не удалось. */
    suspend fun fetchAttachment(message: Message, attachment: Attachment,
                                onProgress: (done: Long, total: Long) -> Unit = { _, _ -> }): File? =
        withContext(Dispatchers.IO) {
            // Замок по blob_id: один и тот же блоб не качается параллельно.
            attachmentLocks.computeIfAbsent(attachment.blobId) { Mutex() }.withLock {
                // A known local file is returned when its length matches, or when the expected
                // size is unknown (0 or less).
                attachment.localPath?.let { p ->
                    val f = File(p)
                    if (f.isFile && (attachment.size <= 0 || f.length() == attachment.size)) return@withLock f
                }
                // An attachment without a blob id was never uploaded, so only its local path could
                // serve it.
                if (attachment.blobId.isEmpty()) return@withLock null
                val owner = store.ticket(message.ticketId)?.androidId ?: selfAndroidId.orEmpty()
                // Decryption uses the message's sender code and seq, so the message passed in must
                // be the one that carries this attachment.
                val root = root(owner) ?: return@withLock null
                val enc = File(cacheDir(), "in_${attachment.blobId}.enc")
                val out = File(cacheDir(), "att_${attachment.blobId}_${safeName(attachment.name.ifEmpty { "file" })}")
                // A plaintext file left by an earlier fetch is reused and its path recorded,
                // skipping the download.
                if (out.isFile && (attachment.size <= 0 || out.length() == attachment.size)) {
                    store.attachLocalPath(message.clientId, attachment.blobId, out.absolutePath)
                    publishLocal(message.ticketId)
                    return@withLock out
                }

                try {
                    // The progress total is the plaintext size from the attachment, not the
                    // encrypted length.
                    api.downloadBlob(attachment.blobId, enc) { done -> onProgress(done, attachment.size) }
                    publishSupportFile(out) { partial ->
                        enc.inputStream().use { input -> partial.outputStream().use { output ->
                            SupportCrypto.openStream(root, message.ticketId, message.sender.code,
                                message.seq, input, output)
                        } }
                        // Checked inside the write block, so a short result throws and is caught
                        // below.
                        if (attachment.size > 0 && partial.length() != attachment.size)
                            throw IOException("Вложение загружено не полностью")
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any failure removes the encrypted download and returns null; cancellation
                    // still propagates.
                    enc.delete()
                    return@withLock null
                }
                // The encrypted copy is not needed once the plaintext is written.
                enc.delete()
                store.attachLocalPath(message.clientId, attachment.blobId, out.absolutePath)
                publishLocal(message.ticketId)
                out
            }
        }

    /**
     * Replaces characters not allowed in Windows file names and keeps at most 120 characters.
     * Example: a/b:c.txt becomes a_b_c.txt.
     */
    private fun safeName(name: String) = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(120)

    /**
     * Created on each call; mkdirs does nothing when the folder already exists.
     */
    fun cacheDir(): File = File(Config.appDir, "support-cache").apply { mkdirs() }

    // ──────────────────────────────── фон ────────────────────────────────

    /**
     * Фоновый цикл: отправка очереди и, при [pollTickets], опрос изменений с синхронизацией
     * тикетов. При ошибках пауза растёт вдвое до 60 с.
     */
    fun start(pollTickets: Boolean = true) {
        // Keys and tickets are loaded once before the loop without checking the result; the loop
        // retries on its own.
        scope.launch {
            ensureKeys()
            refreshTickets()
            var delayMs = 1_000L
            // The poll cursor persists across restarts under its own metadata key.
            var cursor = store.meta("message_poll_v2", "0").toLongOrNull() ?: 0L
            while (isActive) {
                val ok = runCatching {
                    pumpOnce()
                    if (pollTickets) {
                        val poll = api.poll(cursor, selfAndroidIdOrNull())
                        _presence.value = poll.presence
                        // The cursor advances only after the refresh and every ticket's sync
                        // succeed, so a failed round is repeated rather than skipped.
                        if (poll.cursor > cursor) {
                            if (!refreshTickets()) return@runCatching false
                            var synced = true
                            for (ticket in _tickets.value) {
                                if (!sync(ticket.id)) synced = false
                            }
                            if (!synced) return@runCatching false
                            cursor = poll.cursor
                            store.setMeta("message_poll_v2", cursor.toString())
                        }
                    }
                    true
                }.getOrDefault(false)
                // Example: repeated failures wait 2, 4, 8, 16, 32, 60, 60 s; one success resets
                // the wait to 1 s.
                delayMs = if (ok) 1_000L else min(delayMs * 2, 60_000L)
                delay(delayMs)
            }
        }
    }

    fun startPresence() {
        if (role != Sender.OPERATOR) return              // присутствие отмечает только оператор
        scope.launch {
            while (isActive) {
                // Pinged once a minute; failures are ignored.
                runCatching { api.presence() }
                delay(60_000)
            }
        }
    }

    /**
     * Cancels every running loop and send but leaves the scope usable.
     */
    fun stop() = scope.coroutineContext.cancelChildren()

    /** Сигнал «печатает» — не чаще раза в 3 с. */
    fun notifyTyping(ticketId: Long) {
        val now = System.currentTimeMillis()
        // Example: calls at 0 s and 2 s send one ping; a call at 3.1 s sends another.
        if (now - typingPingAt < 3_000) return
        typingPingAt = now
        scope.launch { runCatching { api.typing(ticketId, selfAndroidIdOrNull()) } }
    }

    /**
     * Опрашивает «печатает» собеседника каждые 2.5 с и пишет в [peerTyping].
     * Возвращает функцию остановки, которая также сбрасывает флаг.
     */
    fun watchTyping(ticketId: Long): () -> Unit {
        val job = scope.launch {
            while (isActive) {
                // Any error reads as not typing.
                _peerTyping.value = runCatching { api.peerTyping(ticketId, selfAndroidIdOrNull()) }
                    .getOrDefault(false)
                delay(2_500)
            }
        }
        // Each call starts its own loop, so the caller must invoke the returned function to end
        // it.
        return { job.cancel(); _peerTyping.value = false }
    }

    // ──────────────────────────────── внутреннее ────────────────────────────────

    private fun publishLocal(ticketId: Long) {
        // The map is replaced in one atomic update, not mutated, so StateFlow sees a new value and
        // a ticket published at the same time keeps its list; tickets and the unread count are
        // refreshed with it.
        val list = store.messages(ticketId)
        _messages.update { it + (ticketId to list) }
        _tickets.value = store.tickets()
        recountUnread()
    }

    /** MIME по расширению: сначала своя таблица, потом системная, иначе octet-stream. */
    private fun mimeOf(src: File): String {
        // The extension is lowercased, so .JPG and .jpg hit the same entry; if probeContentType
        // gives null or throws, octet-stream is used.
        val known = EXTRA_MIME[src.extension.lowercase()]
        if (known != null) return known
        return runCatching { Files.probeContentType(src.toPath()) }.getOrNull()
            ?: "application/octet-stream"
    }
}

/**
 * MIME types for media attachments, keyed by lower-case file extension.
 */
internal val EXTRA_MIME = mapOf(
    "m4a" to "audio/mp4", "aac" to "audio/aac", "ogg" to "audio/ogg", "wav" to "audio/wav",
    "mp4" to "video/mp4", "mkv" to "video/x-matroska", "webm" to "video/webm", "mov" to "video/quicktime",
    "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
    "webp" to "image/webp", "gif" to "image/gif", "heic" to "image/heic",
)
