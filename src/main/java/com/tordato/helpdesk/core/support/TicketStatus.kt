/*
 * Resolves stored status codes to ticket statuses with display titles.
 */
package com.tordato.helpdesk.core.support

enum class TicketStatus(val code: String, val title: String) {
    NEW("new", "НОВЫЙ"),
    OPEN("open", "В РАБОТЕ"),
    WAITING_USER("waiting_user", "ЖДЁТ ВАС"),
    WAITING_OPERATOR("waiting_operator", "ЖДЁТ ОТВЕТА"),
    CLOSED("closed", "ЗАКРЫТ");

    companion object {
        /**
         * The match is case-sensitive; null or unrecognised codes fall back to NEW rather than
         * failing.
         */
        fun of(code: String?): TicketStatus = entries.firstOrNull { it.code == code } ?: NEW
    }
}
