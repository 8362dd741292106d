/*
 * Holds an access token and its token type as a BaseResponse subtype.
 */
package com.twilio.twiliochat.models.services

import com.twilio.twiliochat.models.services.base.BaseResponse

data class AuthTokenResponse(
    val accessToken : String,
    val tokenType : String
) : BaseResponse()
