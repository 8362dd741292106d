/*
 * Carries a list of broadcast item responses as one cloud chat response result.
 */
package com.twilio.twiliochat.models.services

import com.twilio.twiliochat.models.services.base.BaseCloudChatResponse

data class GetBroadCastListDataResponse(val result : ArrayList<BroadCastItemResponse>) : BaseCloudChatResponse()
