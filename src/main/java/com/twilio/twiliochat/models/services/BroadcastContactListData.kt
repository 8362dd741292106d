/*
 * Wraps a GetBroadcastContactsResponse result in a BaseCloudChatResponse subtype that also
 * implements Serializable.
 */
package com.twilio.twiliochat.models.services

import com.twilio.twiliochat.models.services.base.BaseCloudChatResponse

import java.io.Serializable

data class BroadcastContactListData(
    val result : GetBroadcastContactsResponse
) : BaseCloudChatResponse(), Serializable
