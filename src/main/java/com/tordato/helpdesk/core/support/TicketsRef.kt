/*
 * Wraps SupportApi.parseTicket as a function value for mapping JSON objects to tickets.
 */
package com.tordato.helpdesk.core.support

import org.json.JSONObject

internal class TicketsRef(
    private val api: SupportApi
) : ((JSONObject) -> Ticket) {
    override fun invoke(o: JSONObject): Ticket {
        return api.parseTicket(o)
    }
}
