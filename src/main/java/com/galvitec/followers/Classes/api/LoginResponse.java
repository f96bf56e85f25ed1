/*
 * Holds a LoginUser profile and a session string, exposed only through getters; nothing in this
 * class sets them.
 */
package com.galvitec.followers.Classes.api;

public class LoginResponse {

    private LoginUser profile;

    private String session;

    public LoginUser getProfile() {
        return profile;
    }

    public String getSession() {
        return session;
    }

}
