/*
 * Declares a two-step contract: a presence check, then a nullable read of attachment content.
 */
package com.tordato.helpdesk.ui.support

/**
 * Access to attachments (files or an image) currently on the clipboard.
 */
interface SupportClipboard {

    fun hasAttachments(): Boolean

    fun readAttachments(): ClipboardAttachmentContent?
}
