/*
 * Fetches a JSON list in an AsyncTask and converts it into user objects. doInBackground builds the
 * URL from the path and the settings map and sends a request with no body. On 200 or 201 it reads
 * the array under responseRootKey and builds one user per element. Every failure path returns null
 * rather than an error object: other statuses, I/O faults and malformed JSON alike. A 401 or 407
 * also logs the user out.
 */
package com.galvitec.followers.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galvitec.followers.Classes.InstagramUser;
import com.galvitec.followers.Helpers.GalvitecApp;
import com.galvitec.followers.Helpers.GalvitecLogger;
import com.galvitec.followers.Helpers.NetworkConfig;
import com.galvitec.followers.Helpers.UserService;
import com.galvitec.followers.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListNetworkApi extends AsyncTask<Map<String, String>, String, ArrayList<InstagramUser>> {
    /**
     * Hold the latest request's URL and connection and are overwritten on each run.
     */
    URL url;
    HttpURLConnection urlConnection;

    @Override
    protected ArrayList<InstagramUser> doInBackground(Map<String, String>... params) {
        // Index 0 carries path, method and responseRootKey; any body key is never read. Index 1 is
        // the settings map for the URL builder.
        Map<String, String> paramsMap = params[0];
        String path = paramsMap.get("path");
        String method = paramsMap.get("method");
        String rootKey = paramsMap.get("responseRootKey");
        Map<String, String> settings = params[1];
        try {
            url = NetworkConfig.buildRootUrl(path, settings);
            Log.d("URL", url.toString());
        } catch (MalformedURLException e) {
            GalvitecLogger.exception(e);
            return null;
        }

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            // No output stream is ever opened, so the request always goes out without a body.
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_CREATED) {
                InputStream inputStream = urlConnection.getInputStream();
                String str = NetworkConfig.readStream(inputStream);
                JSONObject jObj;
                try {
                    jObj = new JSONObject(str);
                    // rootKey must name an array; a missing key or non-array value throws
                    // JSONException. An empty array yields an empty list, not null, so callers can
                    // tell "no results" from failure.
                    JSONArray jsonArray = jObj.getJSONArray(rootKey);
                    ArrayList<InstagramUser> instagramUsers = new ArrayList<>();
                    // One element that is not an object aborts the whole list. The JSONException
                    // skips the return and the method yields null.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        instagramUsers.add(new InstagramUser(jsonObject));
                    }
                    return instagramUsers;
                } catch (JSONException e) {
                    // The stack trace goes to standard error rather than GalvitecLogger, then
                    // control falls through to the final return null.
                    e.printStackTrace();
                }

            } else {
                // The logout runs inline here, before the error body is read and logged.
                if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Context context = GalvitecApp.getAppContext();
                    if (context != null)
                        UserService.omgLogOut(context,
                                context.getString(R.string.login_again));
                }
                String errorStream = NetworkConfig.readStream(urlConnection.getErrorStream());
                GalvitecLogger.withType(getClass().getSimpleName())
                        .e(String.format("Failed to connect api with path: %s response code: %d and message: %s, with response: %s",
                                path, responseCode, urlConnection.getResponseMessage(), errorStream));
            }
        } catch (IOException e) {
            GalvitecLogger.exception(e);
        }
        return null;
    }

    /**
     * Adds nothing to AsyncTask's default post-execute handling.
     */
    @Override
    protected void onPostExecute(ArrayList<InstagramUser> instagramUsers) {
        super.onPostExecute(instagramUsers);
    }


}
