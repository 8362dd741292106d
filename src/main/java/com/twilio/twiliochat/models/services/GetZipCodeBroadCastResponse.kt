/*
 * Carries one zip-code broadcast model as the result of a cloud chat response.
 */
package com.twilio.twiliochat.models.services

import com.twilio.twiliochat.models.services.base.BaseCloudChatResponse

data class GetZipCodeBroadCastResponse(val result : ZipCodeBroadcastModel) : BaseCloudChatResponse()
