/*
 * Wraps SupportApi.parseTicket as a function value for mapping JSON objects to tickets.
 */
package com.tordato.helpdesk.core.support

import org.json.JSONObject

internal class TicketsRef(
    private val receiver: SupportApi
) : ((JSONObject) -> Ticket) {
    override fun invoke(p0: JSONObject): Ticket {
        return receiver.parseTicket(p0)
    }
}
