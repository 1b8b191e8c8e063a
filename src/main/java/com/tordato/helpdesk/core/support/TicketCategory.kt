/*
 * Maps category codes to enum entries with display titles.
 */
package com.tordato.helpdesk.core.support

enum class TicketCategory(val code: String, val title: String) {
    CRASH("crash", "КРАШ"),
    BUG("bug", "БАГ"),
    SUGGESTION("suggestion", "ПРЕДЛОЖЕНИЕ"),
    QUESTION("question", "ВОПРОС"),
    ALIEN("alien", "ИНОПРИШЕЛЕЦ");

    companion object {
        /**
         * A null or unknown code yields null, unlike the priority and status lookups, which fall
         * back to a default.
         */
        fun of(code: String?): TicketCategory? = entries.firstOrNull { it.code == code }
    }
}
