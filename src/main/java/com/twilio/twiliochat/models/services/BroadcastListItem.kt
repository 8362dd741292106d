/*
 * Groups BroadCastItemResponse entries under a single Type string value.
 */
package com.twilio.twiliochat.models.services

data class BroadcastListItem(val Type: String, val Lists: List<BroadCastItemResponse>)
