package com.galvitec.followers.Classes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One story: {"id","image","taken_at" (epoch seconds),"viewed"}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Story {

    @JsonProperty("id")
    private String id;
    @JsonProperty("image")
    private String image;
    @JsonProperty("taken_at")
    private long taken_at;
    @JsonProperty("viewed")
    private boolean viewed;

    public Story() {
    }

    /**
     * A missing "viewed" counts as not viewed; the other keys are required.
     */
    public Story(JSONObject json) throws JSONException {
        id = json.getString("id");
        image = json.getString("image");
        taken_at = json.getLong("taken_at");
        viewed = json.optBoolean("viewed");
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public long getTaken_at() {
        return taken_at;
    }

    public boolean isViewed() {
        return viewed;
    }
}
