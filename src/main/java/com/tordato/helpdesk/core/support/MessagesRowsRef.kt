/*
 * Wraps SupportApi.parseMessage as a function value, so it can serve as a JSON-to-RawMessage
 * mapper.
 */
package com.tordato.helpdesk.core.support

import org.json.JSONObject

internal class MessagesRowsRef(
    private val receiver: SupportApi
) : ((JSONObject) -> SupportApi.RawMessage) {
    override fun invoke(p0: JSONObject): SupportApi.RawMessage {
        return receiver.parseMessage(p0)
    }
}
