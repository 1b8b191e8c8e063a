/*
 * Serializes a message's text and attachment list to UTF-8 JSON bytes and parses them back. Each
 * attachment becomes an object with short keys (id, size, kind, name, mime, w, h, dur, wave), and
 * decoding reads the same keys, so renaming one on either side breaks round trips.
 */
package com.tordato.helpdesk.core.support

import org.json.JSONArray
import org.json.JSONObject

/** Encode the message payload (text + attachment list) as UTF-8 JSON. */
fun encodePayload(text: String, attachments: List<Attachment>): ByteArray {
    val root = JSONObject().put("text", text)
    val arr = JSONArray()
    attachments.forEach {
        // Waveform samples are written as a nested JSON array in list order.
        arr.put(JSONObject()
            .put("id", it.blobId).put("size", it.size).put("kind", it.kind)
            .put("name", it.name).put("mime", it.mime)
            .put("w", it.width).put("h", it.height).put("dur", it.durationMs)
            .put("wave", JSONArray().apply { it.waveform.forEach { v -> put(v) } }))
    }
    root.put("attachments", arr)
    return root.toString().toByteArray(Charsets.UTF_8)
}

/** Decode a payload produced by [encodePayload]; malformed JSON yields an empty payload. */
fun decodePayload(raw: ByteArray): Payload {
    // Any parse failure falls back to an empty object, so the result is empty text with no
    // attachments rather than an exception.
    val o = runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrDefault(JSONObject())
    val arr = o.optJSONArray("attachments") ?: JSONArray()
    // Non-object array entries are dropped instead of failing the whole decode; missing fields
    // default to empty strings or zero, and kind defaults to "original".
    val atts = (0 until arr.length()).map { arr.optJSONObject(it) }.mapNotNull { a ->
        a ?: return@mapNotNull null
        Attachment(
            blobId = a.optString("id"), size = a.optLong("size"),
            kind = a.optString("kind", "original"), name = a.optString("name"),
            mime = a.optString("mime"),
            width = a.optInt("w"), height = a.optInt("h"), durationMs = a.optLong("dur"),
            waveform = a.optJSONArray("wave")?.let { w ->
                (0 until w.length()).map { k -> w.optInt(k) }
            } ?: emptyList())
    }
    return Payload(o.optString("text"), atts)
}
