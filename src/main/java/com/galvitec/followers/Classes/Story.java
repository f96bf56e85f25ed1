/*
 * Models one story. It can be built by Jackson from the annotated fields or by hand from an
 * org.json JSONObject, and both paths read "id" and "image".
 */
package com.galvitec.followers.Classes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One story: {"id","image"}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Story {

    @JsonProperty("id")
    private String id;
    @JsonProperty("image")
    private String image;

    public Story() {
    }

    public Story(JSONObject json) throws JSONException {
        // getString throws when either key is missing, so a half-filled Story is never returned.
        id = json.getString("id");
        image = json.getString("image");
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }
}
