/*
 * Holds a photo file with its client id, name and own flag.
 */
package com.tordato.helpdesk.ui.support

import java.io.File

internal data class ViewerPhoto(val file: File, val clientId: String, val name: String, val own: Boolean)
