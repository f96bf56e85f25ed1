/*
 * Jackson data holder for one user's story view and skip counts. Equality and hashing depend only
 * on instagram_id, so stats for the same user match even when their counts differ.
 */
package com.galvitec.followers.Classes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Story view and skip counts of one user. Two stats are equal when they are about the same
 * instagram_id, so a list can find a passed stat among freshly loaded ones.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class UserStat {

    @JsonProperty("instagram_id")
    private long instagram_id;
    @JsonProperty("username")
    private String username;
    @JsonProperty("profile_picture")
    private String profile_picture;
    @JsonProperty("viewing_count")
    private int viewing_count;
    @JsonProperty("skiping_count")
    private int skiping_count;

    public UserStat() {
    }

    public long getInstagram_id() {
        return instagram_id;
    }

    public String getUsername() {
        return username;
    }

    public String getProfile_picture() {
        return profile_picture;
    }

    public int getViewing_count() {
        return viewing_count;
    }

    public int getSkiping_count() {
        return skiping_count;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) is false. Username, picture and counts are
        // ignored, so a stat with new counts still equals the old one.
        return other instanceof UserStat && ((UserStat) other).instagram_id == instagram_id;
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, so HashMap and HashSet lookups agree with equals.
        return Long.hashCode(instagram_id);
    }
}
