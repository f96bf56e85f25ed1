/*
 * Pairs an HTTP status code with a JSON body. isSucceeded accepts any 2xx code, so 204 counts as
 * success and 301 does not.
 */
package com.galvitec.followers.Network;

import org.json.JSONObject;

public class RequestResponse {
    private final int responseCode;
    private JSONObject responseMessage = new JSONObject();

    /**
     * Package-private, so only this package can create one. A null message replaces the default
     * empty object.
     */
    RequestResponse(int responseCode, JSONObject responseMessage){
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public JSONObject getResponseMessage() {
        return responseMessage;
    }

    public boolean isSucceeded(){
        return responseCode >= 200 && responseCode < 300;
    }
}
