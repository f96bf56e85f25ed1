package com.galvitec.followers.Tasks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * An Instagram request the backend hands out: {"url","method","params"}. The callbacks are set by
 * the caller and never serialised.
 */
public class TaskRequest {

    @JsonProperty("url")
    private String url;
    @JsonProperty("method")
    private String method;
    @JsonProperty("params")
    private Map<String, Object> params;
    @JsonIgnore
    private OnTaskFinish onTaskSucceeded;
    @JsonIgnore
    private OnTaskFinish onTaskFailed;

    public TaskRequest() {
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    @JsonIgnore
    public OnTaskFinish getOnTaskSucceeded() {
        return onTaskSucceeded;
    }

    @JsonIgnore
    public void setOnTaskSucceeded(OnTaskFinish onTaskSucceeded) {
        this.onTaskSucceeded = onTaskSucceeded;
    }

    @JsonIgnore
    public OnTaskFinish getOnTaskFailed() {
        return onTaskFailed;
    }

    @JsonIgnore
    public void setOnTaskFailed(OnTaskFinish onTaskFailed) {
        this.onTaskFailed = onTaskFailed;
    }
}
