/*
 * Ranks ticket priorities by level and resolves stored codes to entries.
 */
package com.tordato.helpdesk.core.support

enum class TicketPriority(val code: String, val title: String, val level: Int) {
    LOW("low", "НИЗКИЙ", 1),
    MEDIUM("medium", "СРЕДНИЙ", 2),
    HIGH("high", "ВЫСОКИЙ", 3),
    CRITICAL("critical", "КРИТИЧЕСКИЙ", 4),
    UFO("ufo", "НЛО", 5);

    companion object {
        /**
         * The match is case-sensitive, so null or unknown codes, even "HIGH", fall back to MEDIUM.
         */
        fun of(code: String?): TicketPriority = entries.firstOrNull { it.code == code } ?: MEDIUM
    }
}
