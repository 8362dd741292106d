/*
 * Bundles a user id, a list of Contact entries and the broadcast text.
 */
package com.twilio.twiliochat.models.services

data class BroadcastMessageModel
    (val userId: String,
     val broadcastUsers: List<Contact>,
     val text: String)
