/*
 * Names the four delivery states that a Message carries in its delivery field.
 */
package com.tordato.helpdesk.core.support

enum class Delivery { PENDING, SENT, READ, FAILED }
