package com.twilio.twiliochat.models.retrofit

/**
 * A chat user to create: attributes is the user's attributes as JSON text.
 */
data class UserRequest(val attributes: String, val identity: String)
