package com.twilio.twiliochat.models.services.base

/**
 * Base of the Level API responses: statusCode is the status the service reports in the body.
 */
open class BaseCloudChatResponse {
    var statusCode: Int = 0
}
