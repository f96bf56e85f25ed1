/*
 * Posts a JSON body to a fixed activities endpoint and returns the raw response text. run takes
 * three strings: an id and an access token, which are appended as query parameters, and the body
 * to send. A status in NetworkConfig.SUCCESS_CODES yields the body text read by the private
 * readStream. Any other status is logged with the error body and yields null, as does an I/O
 * fault. Unlike the map-based classes, it parses no JSON and never logs the user out.
 */
package com.galvitec.followers.Network;

import com.galvitec.followers.Helpers.GalvitecLogger;
import com.galvitec.followers.Helpers.NetworkConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostActivities {

    public String run(String... params) {
        String instagramId = params[0];
        String accessToken = params[1];
        String postBody = params[2];
        try {
            // The id and token are concatenated as given, so they must already be valid in a query
            // string.
            HttpURLConnection urlConnection = (HttpURLConnection) new URL("https://activities.service.example/api/v2/instagram/activities?instagram_id="
                    + instagramId + "&access_token=" + accessToken).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // setDoOutput must come before getOutputStream, and the body must be fully written
            // before getResponseCode sends the request.
            urlConnection.setDoOutput(true);
            OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
            writer.write(postBody);
            writer.flush();
            writer.close();

            int responseCode = urlConnection.getResponseCode();
            // Success is decided by membership in the shared SUCCESS_CODES set, not by a fixed 200
            // or 201 check.
            if (NetworkConfig.SUCCESS_CODES.contains(responseCode)) {
                return readStream(urlConnection.getInputStream());
            } else {
                String errorStream = readStream(urlConnection.getErrorStream());
                // The logged path omits the query string, so the id and token do not appear in the
                // log line.
                GalvitecLogger.withType(getClass().getSimpleName())
                        .e(String.format("Failed to connect api with path: %s response code: %d and message: %s, with response: %s",
                                "https://activities.service.example/api/v2/instagram/activities", responseCode, urlConnection.getResponseMessage(), errorStream));
            }
        } catch (IOException e) {
            GalvitecLogger.exception(e);
        }
        return null;
    }

    /**
     * Lines are joined without separators, so line breaks in the body are lost. A read error
     * returns whatever was read before it; a null stream (an answer with no body) gives "".
     */
    private String readStream(InputStream inputStream) {
        StringBuffer buffer = new StringBuffer();
        if (inputStream == null) {
            return buffer.toString();
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                buffer.append(inputLine);
            }
        } catch (IOException e) {
            GalvitecLogger.exception(e);
        } finally {
            // The reader is closed in finally after both success and a read error. Closing it also
            // closes the wrapped connection stream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    GalvitecLogger.exception(e);
                }
            }
        }
        return buffer.toString();
    }
}
