/*
 * Carries a single boolean result on top of the shared cloud chat response base.
 */
package com.twilio.twiliochat.models.services

import com.twilio.twiliochat.models.services.base.BaseCloudChatResponse

data class GetAbleSendMessage( val result : Boolean) : BaseCloudChatResponse()
