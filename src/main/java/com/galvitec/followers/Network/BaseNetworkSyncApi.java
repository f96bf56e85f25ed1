/*
 * Performs the same JSON request and response handling as the AsyncTask variant, but synchronously
 * on the calling thread, so Android's default network-on-main-thread check applies to callers. run
 * returns the parsed body, or the sub-object under responseRootKey, for 200 and 201. It returns an
 * ErrorMessage/ErrorCode object for other statuses and null on URL, I/O or JSON faults. A 401 or
 * 407 also logs the user out. There is no web-URL option: the URL always comes from buildRootUrl.
 */
package com.galvitec.followers.Network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galvitec.followers.Helpers.GalvitecApp;
import com.galvitec.followers.Helpers.GalvitecLogger;
import com.galvitec.followers.Helpers.NetworkConfig;
import com.galvitec.followers.Helpers.UserService;
import com.galvitec.followers.R;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseNetworkSyncApi {

    private static final GalvitecLogger logger = new GalvitecLogger("BaseNetworkSyncApi");
    private int errorCode;
    private String errorMessage;
    /**
     * url and urlConnection keep the latest call's values, and each run overwrites them.
     */
    URL url;
    HttpURLConnection urlConnection;

    /**
     * params[0] supplies path, method, optional body and optional responseRootKey. params[1] is
     * passed unchanged to the URL builder.
     */
    public JSONObject run(Map<String, String>... params) {
        Map<String, String> configuration = params[0];
        String path = configuration.get("path");
        String method = configuration.get("method");
        String postData = configuration.get("body");
        String rootKey = configuration.get("responseRootKey");
        Map<String, String> settings = params[1];
        try {
            url = NetworkConfig.buildRootUrl(path, settings);
            Log.d("URL" , url.toString());
        } catch (MalformedURLException e) {
            GalvitecLogger.exception(e);
            return null;
        }

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Setting doOutput and writing the body must both happen before getResponseCode sends
            // the request.
            if (postData != null) {
                urlConnection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                writer.write(postData);
                writer.flush();
                writer.close();
            }
            int responseCode = urlConnection.getResponseCode();
            // Only 200 and 201 succeed. A 202 or 204, for example, returns the error object with
            // that code.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                String str = NetworkConfig.readStream(urlConnection.getInputStream());
                JSONObject jObj = new JSONObject(str);
                // With a non-empty rootKey, a missing key or non-object value throws JSONException
                // and run returns null.
                return !TextUtils.isEmpty(rootKey)? jObj.getJSONObject(rootKey) : jObj;
            } else {
                if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    logOutNow();
                }
                // For 401 and 407 the logout runs before the error body is read and logged.
                String errorStream = NetworkConfig.readStream(urlConnection.getErrorStream());
                GalvitecLogger.withType(getClass().getSimpleName())
                        .e(String.format("Failed to connect api with path: %s response code: %d and message: %s, with response: %s",
                                path, responseCode, urlConnection.getResponseMessage(),errorStream));
                errorMessage=urlConnection.getResponseMessage();
                errorCode=responseCode;
                JSONObject errorMessageAndCode = new JSONObject();
                errorMessageAndCode.put("ErrorMessage",errorMessage);
                errorMessageAndCode.put("ErrorCode",errorCode);
                return errorMessageAndCode;
            }
        }catch (ProtocolException e){
            if(e.getMessage().contains("407")){
                logOutNow();
            }
            GalvitecLogger.exception(e);
        } catch (IOException | JSONException e) {
            GalvitecLogger.exception(e);
        }
        return null;
    }

    /**
     * Skips the logout when no application context exists.
     */
    private void logOutNow() {
        Context context = GalvitecApp.getAppContext();
        if (context != null)
            UserService.omgLogOut(context,
                    context.getString(R.string.login_again));

    }

}
