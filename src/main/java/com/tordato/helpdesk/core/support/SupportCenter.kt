/*
 * Keeps one process-wide support repository, published as a state flow that stays null until init
 * runs. init calls rebuild, which stops any current repository, clears the operator flag and
 * starts a fresh one built from SupportIdentity's credential and device id. openTicket uses
 * whichever repository is current at call time. A rise of the current repository's unread count
 * sends a TrayNote on notifications.
 */
package com.tordato.helpdesk.core.support

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

object SupportCenter {
    private val _repo = MutableStateFlow<SupportRepository?>(null)
    val repository: StateFlow<SupportRepository?> = _repo.asStateFlow()

    private val _operator = MutableStateFlow(false)
    val operator: StateFlow<Boolean> = _operator.asStateFlow()

    data class TrayNote(val title: String, val text: String)

    private val _notifications = Channel<TrayNote>(Channel.BUFFERED)
    val notifications: Flow<TrayNote> = _notifications.receiveAsFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var unreadWatch: Job? = null

    fun init() = rebuild()

    /** Main window closing: stops the current repository's background work. */
    fun onClientCloseRequest() { _repo.value?.stop() }

    /** Creates a ticket and posts the originating PC details as its first message. */
    suspend fun openTicket(
        subject: String,
        priority: TicketPriority = TicketPriority.MEDIUM,
        category: TicketCategory? = null,
    ): Ticket? {
        // Returns null when init has not run yet or when ticket creation fails.
        val repository = _repo.value ?: return null
        val ticket = repository.createTicket(subject, priority, category) ?: return null
        repository.send(ticket.id, SupportDeviceOrigin.currentMessage())
        return ticket
    }

    /**
     * Serialized so two rebuilds cannot interleave stopping one repository with publishing
     * another.
     */
    @Synchronized
    private fun rebuild() {
        _repo.value?.stop()
        _operator.value = false
        // tordato.helpdesk.base points the client at another server, such as the stand-in.
        val api = SupportApi(SupportIdentity.access,
            base = System.getProperty("tordato.helpdesk.base", SupportApi.DEFAULT_BASE))
        val repository = SupportRepository(api, Sender.USER, SupportIdentity.deviceId).also {
            it.start()
            it.startPresence()
        }
        _repo.value = repository
        unreadWatch?.cancel()
        unreadWatch = scope.launch {
            var last = repository.unread.value
            repository.unread.collect { count ->
                if (count > last) _notifications.trySend(TrayNote("Поддержка", "Новый ответ оператора. Непрочитанных: $count"))
                last = count
            }
        }
    }
}
