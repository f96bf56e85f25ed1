/*
 * Jackson-mapped page of feed items returned by FetcherApi.getFeed.
 */
package com.galvitec.followers.Network

import com.fasterxml.jackson.annotation.JsonProperty

data class FeedMedia(
    @JsonProperty("items")
    val items: List<FeedItem>,
    @JsonProperty("num_results")
    val numResult: Int
)
