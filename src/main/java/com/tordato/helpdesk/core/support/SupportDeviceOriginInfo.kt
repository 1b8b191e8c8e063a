/*
 * Raw PC details for a ticket; any field may be null.
 */
package com.tordato.helpdesk.core.support

data class SupportDeviceOriginInfo(
    val computerName: String?,
    val osName: String?,
    val osVersion: String?,
    val appVersion: String?,
)
