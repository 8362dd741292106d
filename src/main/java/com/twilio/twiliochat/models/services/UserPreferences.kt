/*
 * Pairs an id with a flag that says whether in-app messaging is enabled.
 */
package com.twilio.twiliochat.models.services

data class UserPreferences(val id: String, val enableInAppMessaging: Boolean)
