/*
 * Jackson-mapped comment record; FeedItem.comments builds each one by re-serialising a
 * preview-comment map and binding it here.
 */
package com.galvitec.followers.Network

import com.fasterxml.jackson.annotation.JsonProperty

data class Comment(
    @JsonProperty("pk")
    val id: Long,
    @JsonProperty("text")
    val text: String,
    @JsonProperty("user_id")
    val userId: Long,
    @JsonProperty("content_type")
    val contentType: String,
    @JsonProperty("created_at")
    val createdAt: Long
)
