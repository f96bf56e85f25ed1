/*
 * Jackson-mapped user profile, where JSON key pk binds to id and is_private binds to the property
 * named private.
 */
package com.galvitec.followers.Network

import com.fasterxml.jackson.annotation.JsonProperty

data class User(
    @JsonProperty("pk")
    val id: Long,
    @JsonProperty("username")
    val username: String,
    @JsonProperty("full_name")
    val fullName: String,
    @JsonProperty("profile_pic_url")
    val profilePicURL: String,
    @JsonProperty("is_private")
    val private: Boolean,
)
