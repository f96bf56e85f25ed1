/*
 * Jackson data holder for the maintenance answer. Unlike the other holders it has no
 * JsonAutoDetect, so it relies on Jackson's defaults, which still pick up the annotated private
 * fields.
 */
package com.galvitec.followers.Classes;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The maintenance answer: status "UP" or "DOWN", a message, and the API host to use.
 */
public class MaintenanceResult {

    @JsonProperty("status")
    private String status;
    @JsonProperty("message")
    private String message;
    @JsonProperty("url")
    private String url;

    /**
     * Jackson needs this no-argument constructor to create the object before filling its fields.
     */
    public MaintenanceResult() {
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
