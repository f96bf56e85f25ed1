package com.galvitec.followers.Helpers;

import android.net.Uri;
import android.text.TextUtils;

import com.galvitec.followers.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds backend URLs. The API host is the one saved from the maintenance answer, else the
 * api_host string resource.
 */
public class NetworkConfig {

    public static final Set<Integer> SUCCESS_CODES = new HashSet<>(Arrays.asList(200, 201, 202, 204));

    public static URL buildRootUrl(String path) throws MalformedURLException {
        return buildRootUrl(path, new HashMap<String, String>());
    }

    /**
     * API host + path + the settings as an encoded query, e.g. ".../api/stats/stories?scope=FOLLOWINGS".
     */
    public static URL buildRootUrl(String path, Map<String, String> settings) throws MalformedURLException {
        return new URL(apiHost() + path + query(settings));
    }

    /**
     * Same as buildRootUrl, but under "/web/" on the API host's scheme, host and port.
     */
    public static URL buildWebUrl(String path, Map<String, String> settings) throws MalformedURLException {
        return new URL(new URL(apiHost()), "/web/" + path + query(settings));
    }

    /**
     * Reads the whole stream as UTF-8 text. A null stream gives an empty string.
     */
    public static String readStream(InputStream stream) {
        StringBuilder builder = new StringBuilder();
        if (stream == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (IOException e) {
            GalvitecLogger.exception(e);
        }
        return builder.toString();
    }

    private static String apiHost() {
        String host = GalvitecApp.getMetadataHolder().getObject(MetadataHolder.SavedObject.API_HOST);
        if (TextUtils.isEmpty(host)) {
            host = GalvitecApp.getAppContext().getString(R.string.api_host);
        }
        return host;
    }

    private static String query(Map<String, String> settings) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            query.append(query.length() == 0 ? "?" : "&")
                    .append(Uri.encode(setting.getKey()))
                    .append('=')
                    .append(Uri.encode(setting.getValue()));
        }
        return query.toString();
    }
}
