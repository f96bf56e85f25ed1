package com.galvitec.followers.Network

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One image candidate of a feed item.
 */
data class Versions(
    @JsonProperty("url")
    val url: String,
    @JsonProperty("width")
    val width: Int,
    @JsonProperty("height")
    val height: Int
)
