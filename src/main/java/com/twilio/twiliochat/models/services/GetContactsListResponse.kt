/*
 * Carries contacts grouped per broadcast list as one cloud chat response result.
 */
package com.twilio.twiliochat.models.services

import com.twilio.twiliochat.models.services.base.BaseCloudChatResponse

data class GetContactsListResponse(val result : ArrayList<ContactsByRank>) : BaseCloudChatResponse()
