/*
 * Jackson data holder for one user's story stats: name, picture, stories and total view and skip
 * counts. Only the annotated fields map to JSON, because getters are hidden from auto-detection.
 * The getters only read.
 */
package com.galvitec.followers.Classes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One user's story stats. Stories default to an empty list.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class FullStat {

    @JsonProperty("username")
    private String username;
    @JsonProperty("profile_picture")
    private String profile_picture;
    @JsonProperty("stories")
    private List<Story> stories = new ArrayList<>();
    /**
     * Both totals stay 0 when their key is absent from the response.
     */
    @JsonProperty("total_viewing_count")
    private int total_viewing_count;
    @JsonProperty("total_skiping_count")
    private int total_skiping_count;

    /**
     * Jackson needs this no-argument constructor to create the object before filling its fields.
     */
    public FullStat() {
    }

    public String getUsername() {
        return username;
    }

    public String getProfile_picture() {
        return profile_picture;
    }

    public List<Story> getStories() {
        return stories;
    }

    public int getTotal_viewing_count() {
        return total_viewing_count;
    }

    public int getTotal_skiping_count() {
        return total_skiping_count;
    }
}
