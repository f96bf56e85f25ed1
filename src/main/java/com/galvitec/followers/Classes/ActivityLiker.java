/*
 * Jackson data holder for one liker and the photos of a followed user that the liker liked. Fields
 * are filled directly from the annotated JSON keys, since getter auto-detection is off. The
 * getters only read.
 */
package com.galvitec.followers.Classes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of a followed user that one liker liked.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ActivityLiker {

    @JsonProperty("following_username")
    private String followingUsername;
    @JsonProperty("liker_id")
    private String likerId;
    @JsonProperty("liker_username")
    private String likerUsername;
    @JsonProperty("liker_profile_picture")
    private String likerProfilePicture;
    /**
     * Starts empty, so a response without "activities" leaves an empty list rather than null.
     */
    @JsonProperty("activities")
    private List<ImageWithTime> activities = new ArrayList<>();

    /**
     * Jackson needs this no-argument constructor to create the object before filling its fields.
     */
    public ActivityLiker() {
    }

    public String getFollowingUsername() {
        return followingUsername;
    }

    public String getLikerId() {
        return likerId;
    }

    public String getLikerUsername() {
        return likerUsername;
    }

    public String getLikerProfilePicture() {
        return likerProfilePicture;
    }

    public List<ImageWithTime> getActivities() {
        return activities;
    }
}
