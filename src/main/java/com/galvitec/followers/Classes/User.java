/*
 * Immutable record of the signed-in user. Only the id and access token have getters, and
 * GalvitecApiMethods.authSettings sends both with backend calls.
 */
package com.galvitec.followers.Classes;

/**
 * The signed-in user of this app.
 */
public class User {

    private final String id;
    /**
     * Sent as "access_token" in the settings of every authenticated backend call.
     */
    private final String accessToken;
    private final String username;
    private final String fullName;
    private final String profilePicture;

    public User(String id, String accessToken, String username, String fullName, String profilePicture) {
        this.id = id;
        this.accessToken = accessToken;
        this.username = username;
        this.fullName = fullName;
        this.profilePicture = profilePicture;
    }

    public String getId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
