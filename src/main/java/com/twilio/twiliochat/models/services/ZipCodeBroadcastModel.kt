/*
 * Describes a named list of postal codes with an owner; only userId can be reassigned after
 * construction.
 */
package com.twilio.twiliochat.models.services

data class ZipCodeBroadcastModel(val id: String, val name: String,var userId: String, val postalCodes: List<String>)
