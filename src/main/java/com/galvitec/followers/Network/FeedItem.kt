/*
 * Models one feed entry decoded by Jackson. The likers and preview-comment fields stay loosely
 * typed and are turned into typed lists only when asked for. comments() round-trips each map
 * element through a JSON string so Jackson can bind it to Comment. likers() accepts either a list
 * or a single string.
 */
package com.galvitec.followers.Network

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference
import com.galvitec.followers.Helpers.JsonUtils
import com.galvitec.followers.Helpers.toJsonString

data class FeedItem(
    @JsonProperty("taken_at")
    val takenAt: Long,
    @JsonProperty("pk")
    val pk: Long,
    @JsonProperty("id")
    val id: String,
    @JsonProperty("media_type")
    val mediaType: Int,
    @JsonProperty("top_likers")
    val topLikers: Any?,
    @JsonProperty("preview_comments")
    val previewComments: Any?,
    @JsonProperty("image_versions2")
    val images: Images,

    ) {
    /**
     * Any code other than 1 or 2, including 0, gives an empty string rather than failing.
     */
    fun mediaTypeToString(): String {
        return when (mediaType) {
            1 -> "photo"
            2 -> "video"
            else -> ""
        }
    }

    /**
     * Elements that are not maps are dropped, and a null or non-list value yields an empty list.
     */
    fun comments(): List<Comment> = when (previewComments) {
        null -> {
            emptyList()
        }

        is List<*> -> {
            previewComments.mapNotNull {
                when (it) {
                    is Map<*, *> -> {
                        val json: String = it.toJsonString()
                        val type: TypeReference<Comment> =
                            object : TypeReference<Comment>() {}
                        JsonUtils.fromJsonString(type, json)
                    }

                    else -> {
                        null
                    }
                }
            }.toList()
        }

        else -> {
            emptyList()
        }
    }

    /**
     * Each list element is rendered with toString, so a null element becomes the text "null".
     */
    fun likers(): List<String> = when (topLikers) {
        is List<*> -> {
            topLikers.map { it.toString() }
        }

        is String -> {
            listOf(topLikers)
        }

        else -> {
            emptyList()
        }
    }
}
