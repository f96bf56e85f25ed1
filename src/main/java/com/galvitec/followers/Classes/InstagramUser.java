/*
 * Models a user in a list. It is filled either by Jackson from the annotated fields or by hand
 * from an org.json JSONObject, and both paths read the same keys. following is the only field that
 * can change after creation. BaseListActivity.ToggleFollow changes it when the user is followed or
 * unfollowed.
 */
package com.galvitec.followers.Classes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user in a list, read from {"id","username","full_name","profile_picture","following"}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class InstagramUser {

    @JsonProperty("id")
    private String id;
    @JsonProperty("username")
    private String userName;
    @JsonProperty("full_name")
    private String fullName;
    @JsonProperty("profile_picture")
    private String profilePicture;
    /**
     * Defaults to false when Jackson finds no "following" key.
     */
    @JsonProperty("following")
    private boolean following;

    public InstagramUser() {
    }

    /**
     * A missing "following" counts as not following; the other keys are required.
     */
    public InstagramUser(JSONObject json) throws JSONException {
        // Android's getString throws JSONException when a key is absent, so a bad object fails as
        // a whole. A number is turned into text, so an id of 123 becomes "123".
        id = json.getString("id");
        userName = json.getString("username");
        fullName = json.getString("full_name");
        profilePicture = json.getString("profile_picture");
        // optBoolean also gives false when the value cannot be read as a boolean. It accepts true,
        // false, or the strings "true" and "false".
        following = json.optBoolean("following");
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public boolean isFollowing() {
        return following;
    }

    /**
     * Changes only this local copy; it does not call the backend.
     */
    public void setFollowing(boolean following) {
        this.following = following;
    }
}
