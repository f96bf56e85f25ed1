/*
 * Wraps IApiCalls to fetch one page of a user's followings or media feed per call. Each method
 * builds an endpoint URL and passes an optional max_id cursor. It throws ApiException on a failed
 * response, then binds the response body to its model through JsonUtils with a TypeReference.
 */
package com.galvitec.followers.Network

import android.text.TextUtils
import com.fasterxml.jackson.core.type.TypeReference
import com.galvitec.followers.Helpers.JsonUtils

class FetcherApi(private val iApiCalls: IApiCalls) {

    /**
     * maxId may be any value whose toString gives the cursor; the default empty string asks for
     * the first page.
     */
    fun getFollowings(id: Long, maxId: Any = ""): UserFollowingsResponse {
        val url = "https://i.instagram.com/api/v1/friendships/$id/following/"
        val params = mutableMapOf<String, Any>()
        // The cursor goes into the params map here, whereas getFeed appends it to the URL.
        if (!TextUtils.isEmpty(maxId.toString())) {
            params["max_id"] = maxId
        }
        val res: RequestResponse = iApiCalls.runRequestWithCookies(url, params)
        if (!res.isSucceeded) {
            throw ApiException("Failed to get followings")
        }

        val responseMessage: String = res.responseMessage.toString()
        val typeRef: TypeReference<UserFollowingsResponse> =
            object : TypeReference<UserFollowingsResponse>() {}
        return JsonUtils.fromJsonString(typeRef, responseMessage)
    }

    fun getFeed(id: Long, maxId: Any = ""): FeedMedia {
        var url = "https://i.instagram.com/api/v1/feed/user/$id/"
        url += if (TextUtils.isEmpty(maxId.toString())) {
            ""
        } else {
            "?max_id=$maxId"
        }
        val res: RequestResponse = iApiCalls.runRequestWithCookies(url)
        if (!res.isSucceeded) {
            throw ApiException("Failed to get followings")
        }
        val responseMessage: String = res.responseMessage.toString()
        val typeRef: TypeReference<FeedMedia> = object : TypeReference<FeedMedia>() {}
        return JsonUtils.fromJsonString(typeRef, responseMessage)
    }
}
