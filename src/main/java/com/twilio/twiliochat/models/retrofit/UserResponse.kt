package com.twilio.twiliochat.models.retrofit

import com.google.gson.annotations.SerializedName

/**
 * A chat user as the chat REST service returns it; attributes is JSON text.
 */
data class UserResponse(
    val sid: String,
    val identity: String,
    val attributes: String?,
    @SerializedName("friendly_name") val friendlyName: String?
)
