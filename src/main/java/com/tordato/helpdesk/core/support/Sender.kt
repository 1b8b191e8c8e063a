/*
 * Maps the wire code of a message's author to an enum value.
 */
package com.tordato.helpdesk.core.support

/** Who wrote a message; any code other than "operator" maps to [USER]. */
enum class Sender(val code: String) {
    USER("user"), OPERATOR("operator");

    companion object {
        /**
         * Matching is exact and case-sensitive, so null or "Operator" yields USER.
         */
        fun of(code: String?): Sender = if (code == "operator") OPERATOR else USER
    }
}
