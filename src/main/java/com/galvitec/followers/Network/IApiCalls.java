package com.galvitec.followers.Network;

import java.util.Map;

/**
 * Requests to Instagram with the user's cookie session.
 */
public interface IApiCalls {

    /**
     * POSTs params form-urlencoded to url.
     */
    RequestResponse runRequestWithCookies(String url, Map<String, Object> params);

    /**
     * GETs url.
     */
    RequestResponse runRequestWithCookies(String url);

    /**
     * Sends the two-factor login on a background thread and hands the answer to onResponse.
     */
    void doTwoFactorLogin(String username, String password, String code, String twoFactorIdentifier,
                          String verificationCode, String guid, OnResponse<RequestResponse> onResponse);
}
