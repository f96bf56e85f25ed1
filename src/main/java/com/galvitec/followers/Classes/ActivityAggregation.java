/*
 * Jackson data holder for one liker's likes on a followed user's photos. Jackson writes the fields
 * directly and ignores the getters, because getter auto-detection is off. Only the annotated names
 * map to JSON keys. The getters give read-only access.
 */
package com.galvitec.followers.Classes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One liker's likes on a followed user's photos, with the latest samples.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ActivityAggregation {

    @JsonProperty("instagram_id")
    private String instagramId;
    @JsonProperty("username")
    private String username;
    @JsonProperty("profile_picture")
    private String profilePicture;
    @JsonProperty("likes_count")
    private int likesCount;
    /**
     * Starts as an empty list, so a response without "last_samples" gives an empty list rather
     * than null.
     */
    @JsonProperty("last_samples")
    private List<ImageWithTime> lastSamples = new ArrayList<>();

    /**
     * Jackson needs this no-argument constructor to create the object before filling its fields.
     */
    public ActivityAggregation() {
    }

    public String getInstagramId() {
        return instagramId;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public List<ImageWithTime> getLastSamples() {
        return lastSamples;
    }
}
