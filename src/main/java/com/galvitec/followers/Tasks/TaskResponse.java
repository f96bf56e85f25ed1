package com.galvitec.followers.Tasks;

import org.json.JSONObject;

/**
 * The last answer a task got: its response code and JSON body.
 */
public class TaskResponse {

    private final int code;
    private final JSONObject body;

    public TaskResponse(int code, JSONObject body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public JSONObject getBody() {
        return body;
    }
}
