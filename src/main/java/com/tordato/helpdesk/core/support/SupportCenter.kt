/*
 * Keeps one process-wide support repository, published as a state flow that stays null until init
 * runs. init calls rebuild, which stops any current repository, clears the operator flag and
 * starts a fresh one built from SupportIdentity's credential and device id. openTicket uses
 * whichever repository is current at call time.
 */
package com.tordato.helpdesk.core.support

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

object SupportCenter {
    private val _repo = MutableStateFlow<SupportRepository?>(null)
    val repository: StateFlow<SupportRepository?> = _repo.asStateFlow()

    private val _operator = MutableStateFlow(false)
    val operator: StateFlow<Boolean> = _operator.asStateFlow()

    data class TrayNote(val title: String, val text: String)

    private val _notifications = Channel<TrayNote>(Channel.BUFFERED)
    val notifications: Flow<TrayNote> = _notifications.receiveAsFlow()

    fun init() = rebuild()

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
        val api = SupportApi(SupportIdentity.access)
        _repo.value = SupportRepository(api, Sender.USER, SupportIdentity.deviceId).also {
            it.start()
            it.startPresence()
        }
    }
}
