/*
 * Stores an account as a Sugar ORM record whose instagramId is unique, and finds a stored account
 * by that id.
 */
package com.galvitec.followers.Classes.sugar;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

import java.util.List;

public class Account extends SugarRecord {

    @Unique
    String instagramId;
    String username;
    String edition;
    boolean isLogin;

    /**
     * Sugar ORM needs a no-argument constructor to build records it loads; isLogin then stays
     * false until the column value is filled in.
     */
    public Account() {

    }

    public Account(String id, String username, String edition) {
        this.instagramId = id;
        this.username = username;
        this.edition = edition;
        // A newly built account is marked as logged in.
        this.isLogin = true;
    }

    public String getUsername() {
        return username;
    }

    public String getEdition() {
        return edition;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public String getInstagramId() {
        return instagramId;
    }

    /**
     * Sugar maps the camelCase field instagramId to the instagram_id column. The match is returned
     * only when exactly one row is found, and zero rows give null.
     */
    public static Account getAccount(String userId) {
        List<Account> accounts = Account.find(Account.class, "instagram_id = ?", userId);
        if (accounts.size() == 1) {
            return accounts.get(0);
        }
        return null;
    }


}
