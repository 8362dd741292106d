/*
 * Holds one message's text, its user and broadcast list ids, and its sent date, kept as a raw
 * string; it is Java-serializable.
 */
package com.twilio.twiliochat.models.services

import java.io.Serializable

data class MessageItem(
    val id: String,
    val userId: String,
    val sentDate: String,
    val text: String,
    val broadcastListId: String
) : Serializable
