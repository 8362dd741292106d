/*
 * Carries the single MessageItem a broadcast send returns, on top of BaseCloudChatResponse.
 */
package com.twilio.twiliochat.models.services

import com.twilio.twiliochat.models.services.base.BaseCloudChatResponse

data class SendMessageBroadcastResponse(
    val result: MessageItem
) : BaseCloudChatResponse()
