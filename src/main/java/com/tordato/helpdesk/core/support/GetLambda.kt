/*
 * Builds a query string, opens a GET through SupportApi with the given timeout, and returns the
 * JSON that checked yields.
 */
package com.tordato.helpdesk.core.support

import java.net.URLEncoder

import org.json.JSONObject

/** Performs a GET on [path] with [params] as a URL-encoded query string. */
internal class GetLambda(
    private val params: Map<String, String>,
    private val api: SupportApi,
    private val path: String,
    private val timeout: Int
) {

    fun run(): JSONObject {
        // Only values are encoded and keys go in raw, so {"q": "a b"} becomes "q=a+b"; an empty
        // map adds no "?".
        val query = params.entries
            .joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        val conn = api.open(
            if (query.isEmpty()) path else "$path?$query", "GET", timeout
        )
        return api.checked(conn)
    }
}
