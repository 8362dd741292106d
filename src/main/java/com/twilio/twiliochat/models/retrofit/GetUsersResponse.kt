package com.twilio.twiliochat.models.retrofit

import android.net.Uri
import com.google.gson.annotations.SerializedName

/**
 * One page of the chat REST service's user list. The next page is asked for with the PageToken,
 * PageSize and Page of meta's next_page_url.
 */
data class GetUsersResponse(
    val users: List<UserResponse>,
    val meta: Meta
) {
    fun hasNextPage(): Boolean = meta.nextPageUrl != null

    data class Meta(
        @SerializedName("page") val currentPage: Int,
        @SerializedName("page_size") val size: Int,
        @SerializedName("next_page_url") val nextPageUrl: String?
    ) {
        fun getTokenPage(): String = next("PageToken") ?: ""

        fun getPageSize(): String = next("PageSize") ?: size.toString()

        fun getPage(): String = next("Page") ?: (currentPage + 1).toString()

        private fun next(name: String): String? =
            if (nextPageUrl == null) null else Uri.parse(nextPageUrl).getQueryParameter(name)
    }
}
