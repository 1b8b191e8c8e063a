package com.tordato.helpdesk.core.support

/** Online state and last-seen time. */
data class Presence(val online: Boolean, val lastSeen: Long)
