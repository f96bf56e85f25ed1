/*
 * Static helpers that build a request map and a settings map and run them on a BaseNetworkApi. The
 * request map holds "method", "path" and, when given, "body"; the settings map holds auth values
 * plus call-specific extras. Most calls go through call(), which reports a fixed code to the
 * activity's OnApiFinish. postRate also runs a callback on success. postFeedback skips the
 * activity and hands the raw result to an OnResponse. The codes are 9010 for maintenance, 9013 for
 * full user stat, 9012 for user stats, 9017 for liker activities and 9014 for rate.
 */
package com.galvitec.followers.Helpers;

import com.galvitec.followers.Classes.User;
import com.galvitec.followers.Network.BaseNetworkApi;
import com.galvitec.followers.Network.OnResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Backend calls. Each runs one BaseNetworkApi; the answer goes to the caller's OnApiFinish with
 * the call's code. A call succeeds when the result is not null and carries no "ErrorCode".
 */
public class GalvitecApiMethods {

    /**
     * Constants are sent by name(), so renaming one changes the value sent to the backend.
     */
    public enum StatScope { FOLLOWINGS, FOLLOWERS }

    public enum StatTiming { TOTAL, WEEKLY }

    public static void getMaintenanceStatus(GalvitecApiActivity activity) {
        // Sends an empty settings map, so unlike the other calls here it carries no auth values.
        call(activity, 9010, "GET", "maintenance", null, new HashMap<String, String>());
    }

    public static void getFullUserStat(GalvitecApiActivity activity, Long instagramId) {
        // The Long is joined as text, so an id of 42 gives the path "stats/user/42".
        call(activity, 9013, "GET", "stats/user/" + instagramId, null, authSettings());
    }

    public static void getUserStats(GalvitecApiActivity activity, StatScope scope, StatTiming timing) {
        Map<String, String> settings = authSettings();
        settings.put("scope", scope.name());
        // Scope and timing go in the settings next to the auth values, for example "FOLLOWERS" and
        // "WEEKLY".
        settings.put("timing", timing.name());
        call(activity, 9012, "GET", "stats/stories", null, settings);
    }

    public static void getActivitiesLiker(GalvitecApiActivity activity, String followingId, String likerId) {
        Map<String, String> settings = authSettings();
        settings.put("following_id", followingId);
        settings.put("liker_id", likerId);
        call(activity, 9017, "GET", "activities/liker", null, settings);
    }

    /**
     * onSuccess runs on the UI thread after the activity is told, and only when the call succeeded.
     */
    public static void postRate(final GalvitecApiActivity activity, final Runnable onSuccess) {
        BaseNetworkApi api = new BaseNetworkApi() {
            @Override
            protected void onPostExecute(JSONObject result) {
                // Computed once so the activity and onSuccess see the same outcome.
                boolean success = isSuccess(result);
                activity.OnApiFinish(9014, success, result);
                if (success) {
                    onSuccess.run();
                }
            }
        };
        // The body "{}" is an empty JSON object.
        api.execute(request("POST", "user/rate", "{}"), authSettings());
    }

    public static void postFeedback(String feedback, final OnResponse<JSONObject> onResponse) {
        BaseNetworkApi api = new BaseNetworkApi() {
            @Override
            protected void onPostExecute(JSONObject result) {
                // The result is passed on as it is, with no "ErrorCode" check, so the OnResponse
                // must check for failure itself.
                onResponse.accept(result);
            }
        };
        // The shared Jackson helper escapes the text, so the input thanks becomes
        // {"feedback":"thanks"}.
        String body = JsonUtils.toJsonString(Collections.singletonMap("feedback", feedback));
        api.execute(request("POST", "user/feedback", body), authSettings());
    }

    private static void call(final GalvitecApiActivity activity, final int code, String method, String path,
                             String body, Map<String, String> settings) {
        BaseNetworkApi api = new BaseNetworkApi() {
            @Override
            protected void onPostExecute(JSONObject result) {
                // The code is captured per call, so an activity receiving several answers can tell
                // them apart.
                activity.OnApiFinish(code, isSuccess(result), result);
            }
        };
        api.execute(request(method, path, body), settings);
    }

    private static boolean isSuccess(JSONObject result) {
        // A result such as {"ErrorCode":5} fails even when it has other fields; a null result also
        // fails.
        return result != null && !result.has("ErrorCode");
    }

    private static Map<String, String> request(String method, String path, String body) {
        Map<String, String> request = new HashMap<>();
        request.put("method", method);
        request.put("path", path);
        // A GET has no body, so the key is left out rather than stored as null.
        if (body != null) {
            request.put("body", body);
        }
        return request;
    }

    /**
     * The signed-in user's instagram_id and access_token, the settings of every backend call.
     */
    public static Map<String, String> authSettings() {
        // Reads the current user on every call and returns a new map, so callers can add keys
        // without affecting other calls.
        User user = UserService.getCurrentUser();
        Map<String, String> settings = new HashMap<>();
        settings.put("instagram_id", user.getId());
        settings.put("access_token", user.getAccessToken());
        return settings;
    }
}
