/*
 * Runs one HTTP request off the main thread as an AsyncTask and turns the answer into a
 * JSONObject. doInBackground takes two maps: the first describes the request (path, method,
 * optional body, optional responseRootKey, optional web flag) and the second holds settings passed
 * to NetworkConfig to build the URL. A 200 or 201 answer yields the parsed body. Any other status
 * yields a small error object, and a bad URL, I/O fault or unparsable body yields null. A 401 or
 * 407 status also logs the user out.
 */
package com.galvitec.followers.Network;

import android.content.Context;
import android.os.AsyncTask;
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

public class BaseNetworkApi extends AsyncTask<Map<String,String>, String, JSONObject> {

    private int errorCode;
    private String errorMessage;
    URL url;
    HttpURLConnection urlConnection;

    @Override
    protected JSONObject doInBackground(Map<String, String>... params) {
        // params must hold at least two maps: index 0 is the request and index 1 is the settings.
        Map<String, String> map = params[0];
        String path = map.get("path");
        String method = map.get("method");
        String postData = map.get("body");
        String rootKey = map.get("responseRootKey");
        Map<String, String> settings = params[1];
        try {
            url = NetworkConfig.buildRootUrl(path,settings);
            // Only the presence of the web key matters, not its value. buildRootUrl still runs
            // first, so its MalformedURLException aborts even a web request.
            if(map.containsKey("web")){
                url = NetworkConfig.buildWebUrl(path,settings);
            }
            Log.d("URL" , url.toString());
        } catch (MalformedURLException e) {
            GalvitecLogger.exception(e);
            return null;
        }

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // The body must be written before getResponseCode, which is what sends the request. A
            // null body means no output stream is opened.
            if (postData != null) {
                urlConnection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                writer.write(postData);
                writer.flush();
                writer.close();
            }
            int responseCode = urlConnection.getResponseCode();
            // Only 200 and 201 count as success, so a 204 or any other 2xx goes to the error
            // branch.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                String str = NetworkConfig.readStream(urlConnection.getInputStream());
                JSONObject jObj = new JSONObject(str);
                // An empty or null rootKey returns the whole object. A missing key or a non-object
                // value throws JSONException, which is caught below and gives null.
                return !TextUtils.isEmpty(rootKey)? jObj.getJSONObject(rootKey) : jObj;
            } else {
                if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    logOutNow();
                }
                String errorStream = NetworkConfig.readStream(urlConnection.getErrorStream());
                GalvitecLogger.withType(getClass().getSimpleName())
                        .e(String.format("Failed to connect api with path: %s response code: %d and message: %s, with response: %s",
                                path, responseCode, urlConnection.getResponseMessage(),errorStream));
                errorMessage=urlConnection.getResponseMessage();
                errorCode=responseCode;
                // Example: a 404 with message Not Found returns {"ErrorMessage":"Not
                // Found","ErrorCode":404}. If the response message is null, put leaves
                // ErrorMessage out.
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
        } catch (IOException e) {
            GalvitecLogger.exception(e);
        } catch (JSONException e) {
            GalvitecLogger.exception(e);
        }
        return null;
    }

    /**
     * Does nothing when no application context is available.
     */
    private void logOutNow() {
        Context context = GalvitecApp.getAppContext();
        if (context != null)
            UserService.omgLogOut(context,
                    context.getString(R.string.login_again));

    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
    }
}
