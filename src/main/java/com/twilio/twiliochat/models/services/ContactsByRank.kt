/*
 * Groups a named broadcast list's contacts under that list's identifier.
 */
package com.twilio.twiliochat.models.services

data class ContactsByRank(val broadcastListId: String, val name : String, val contacts: ArrayList<Contact>)
