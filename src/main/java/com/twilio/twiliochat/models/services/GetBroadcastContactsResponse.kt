/*
 * Pairs message items with contacts in one value that is Java-serializable along with its
 * elements.
 */
package com.twilio.twiliochat.models.services

import java.io.Serializable

data class GetBroadcastContactsResponse(val messages: ArrayList<MessageItem>, val contacts : ArrayList<Contact>) : Serializable
