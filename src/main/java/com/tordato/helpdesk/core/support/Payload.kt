package com.tordato.helpdesk.core.support

/** A message body: text and attachments. */
data class Payload(val text: String, val attachments: List<Attachment>)
