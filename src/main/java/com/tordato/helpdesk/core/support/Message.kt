package com.tordato.helpdesk.core.support

/** One message in a ticket conversation. */
data class Message(
    val id: Long,
    val clientId: String,
    val ticketId: Long,
    val seq: Long,
    val sender: Sender,
    val kind: MessageKind,
    val text: String,
    val attachments: List<Attachment>,
    val sentAt: Long,
    val delivery: Delivery,
    val undecryptable: Boolean = false,
    val deleted: Boolean = false,
)
