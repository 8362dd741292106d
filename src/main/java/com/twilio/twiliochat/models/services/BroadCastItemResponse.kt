/*
 * Describes one broadcast list by numeric id, name, filter type and contact count.
 */
package com.twilio.twiliochat.models.services

data class BroadCastItemResponse(
    val id: Int,
    val name: String,
    val filterType: String,
    val totalContacts: Int
)
