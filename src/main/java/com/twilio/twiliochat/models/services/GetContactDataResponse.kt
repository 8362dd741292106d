/*
 * Carries a single contact as the result of a cloud chat response.
 */
package com.twilio.twiliochat.models.services

import com.twilio.twiliochat.models.services.base.BaseCloudChatResponse

data class GetContactDataResponse(val result : Contact) : BaseCloudChatResponse()
