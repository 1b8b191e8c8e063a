/*
 * Wraps SupportApi.parseMessage as a function value, so it can serve as a JSON-to-RawMessage
 * mapper.
 */
package com.tordato.helpdesk.core.support

import org.json.JSONObject

internal class MessagesRowsRef(
    private val api: SupportApi
) : ((JSONObject) -> SupportApi.RawMessage) {
    override fun invoke(o: JSONObject): SupportApi.RawMessage {
        return api.parseMessage(o)
    }
}
