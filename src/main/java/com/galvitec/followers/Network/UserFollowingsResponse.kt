package com.galvitec.followers.Network

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One page of a user's followings; nextMaxId is null on the last page.
 */
data class UserFollowingsResponse(
    @JsonProperty("users")
    val users: List<User>,
    @JsonProperty("next_max_id")
    val nextMaxId: String?
)
