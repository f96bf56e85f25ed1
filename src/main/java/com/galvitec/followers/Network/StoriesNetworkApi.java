/*
 * Fetches a page of stories in an AsyncTask and bundles them with paging data. doInBackground
 * builds the URL from the path and settings maps and sends a request with no body. On 200 or 201
 * it turns the array under responseRootKey into Story objects, then reads the optional
 * pagination_last_id and query fields. The result is a StoriesHolder. Any failure gives null:
 * non-success statuses, I/O faults and malformed JSON alike. Unlike the list and base tasks, it
 * never logs the user out on 401 or 407.
 */
package com.galvitec.followers.Network;

import android.os.AsyncTask;
import android.util.Log;

import com.galvitec.followers.Classes.Story;
import com.galvitec.followers.Helpers.GalvitecLogger;
import com.galvitec.followers.Helpers.NetworkConfig;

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

public class StoriesNetworkApi extends AsyncTask<Map<String,String>, String, StoriesNetworkApi.StoriesHolder> {
    URL url;
    HttpURLConnection urlConnection;

    @Override
    protected StoriesHolder doInBackground(Map<String, String>... params) {
        // Index 0 carries path, method and responseRootKey; index 1 is the settings map for the
        // URL builder.
        Map<String, String> paramsMap = params[0];
        String path = paramsMap.get("path");
        String method = paramsMap.get("method");
        String rootKey = paramsMap.get("responseRootKey");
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
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_CREATED) {
                InputStream inputStream = urlConnection.getInputStream();
                String str = NetworkConfig.readStream(inputStream);
                JSONObject jObj;
                try {
                    jObj = new JSONObject(str);
                    // A missing key or non-array value throws JSONException, and an element that
                    // is not an object aborts the whole page; both give null.
                    JSONArray jsonArray = jObj.getJSONArray(rootKey);
                    ArrayList<Story> stories = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        stories.add(new Story(jsonObject));
                    }

                    // -1 stands for an absent pagination_last_id and the query defaults to "".
                    // Example: {"stories":[a,b],"pagination_last_id":57} with rootKey stories
                    // yields two stories, 57 and an empty query.
                    long paginationLastId = -1;
                    if(jObj.has("pagination_last_id")){
                        paginationLastId = jObj.getLong("pagination_last_id");
                    }
                    String query = "";
                    if(jObj.has("query")){
                        query = jObj.getString("query");
                    }

                    return new StoriesHolder(stories, paginationLastId, query);
                } catch (JSONException e) {
                    // After printing the trace, control falls through to the final return null.
                    e.printStackTrace();
                }

            } else {
                // Every non-success status, 401 and 407 included, is only logged before null is
                // returned.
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

    @Override
    protected void onPostExecute(StoriesHolder storiesHolder) {
        super.onPostExecute(storiesHolder);
    }

    /**
     * A non-static inner class, so a holder can only be built from an enclosing StoriesNetworkApi
     * instance and keeps a reference to it.
     */
    public class StoriesHolder{

        private ArrayList<Story> stories;
        private long paginationLastId;
        private String query;

        public StoriesHolder(ArrayList<Story> stories , long paginationLastId, String query){
            // The list is copied, so later changes to the caller's list do not reach the holder.
            // getStories returns this copy itself, so changes through it do reach the holder.
            this.stories = new ArrayList<>(stories);
            this.paginationLastId = paginationLastId;
            this.query = query;
        }

        public ArrayList<Story> getStories(){
            return this.stories;
        }

        public long getPaginationLastId(){
            return this.paginationLastId;
        }

        public String getQuery(){
            return this.query;
        }
    }

}
