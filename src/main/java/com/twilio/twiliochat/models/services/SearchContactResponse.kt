/*
 * Wraps a list of ContactsByRank search results in the shared BaseCloudChatResponse type.
 */
package com.twilio.twiliochat.models.services

import com.twilio.twiliochat.models.services.base.BaseCloudChatResponse

data class SearchContactResponse(
    val result: ArrayList<ContactsByRank>
) : BaseCloudChatResponse()
