/*
 * Describes one broadcast entry by string id, name, people count and type.
 */
package com.twilio.twiliochat.models.services

data class BroadcastListSubItem   (
    val BroadcastId: String,
    val Name: String,
    val PeopleQty: Int,
    val Type: String
)
