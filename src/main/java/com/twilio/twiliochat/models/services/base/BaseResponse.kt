package com.twilio.twiliochat.models.services.base

/**
 * Base of the back office responses; it adds no fields of its own.
 */
open class BaseResponse
