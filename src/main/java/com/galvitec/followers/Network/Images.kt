/*
 * Image candidates; getBest returns the first candidate's url, or an empty string when there are
 * none.
 */
package com.galvitec.followers.Network

import com.fasterxml.jackson.annotation.JsonProperty

data class Images(
    @JsonProperty("candidates")
    val versions: List<Versions>
) {
    fun getBest(): String {
        return versions.firstOrNull()?.url ?: ""
    }
}
