/*
 * Wraps one shared encoder and decoder so callers can turn bytes into base64 text and back.
 */
package com.tordato.helpdesk.core.support

import java.util.Base64

/**
 * Unpadded base64 in the standard alphabet, via java.util.Base64.
 * Decoding trims surrounding whitespace first.
 */
object Base64Compat {
    private val enc = Base64.getEncoder().withoutPadding()
    private val dec = Base64.getDecoder()

    fun encode(data: ByteArray): String = enc.encodeToString(data)

    /**
     * Invalid characters, including inner line breaks, throw IllegalArgumentException, and
     * trailing padding is accepted but not required.
     */
    fun decode(text: String): ByteArray = dec.decode(text.trim())
}
