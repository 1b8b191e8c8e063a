/*
 * Immutable support-ticket record; priority defaults to MEDIUM and category may be null when none
 * is set.
 */
package com.tordato.helpdesk.core.support

data class Ticket(
    val id: Long,
    val androidId: String,
    val subject: String,
    val status: TicketStatus,
    val createdAt: Long,
    val lastMessageAt: Long,
    val unreadUser: Int,
    val unreadOperator: Int,
    val bytesTotal: Long,
    val purgeAt: Long,
    val purged: Boolean,
    val priority: TicketPriority = TicketPriority.MEDIUM,
    val category: TicketCategory? = null,
) {
    /**
     * Strict comparison: exactly 1073741824 bytes is not heavy.
     */
    val heavy: Boolean get() = bytesTotal > 1024L * 1024L * 1024L   // > 1 ГБ
}
