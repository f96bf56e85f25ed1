package com.galvitec.followers.Network;

import android.content.Context;

import com.galvitec.followers.Helpers.GalvitecLogger;
import com.galvitec.followers.Helpers.NetworkConfig;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IApiCalls over HttpURLConnection, sending the stored session cookies (USER_PREFS
 * "session_cookies"). A body that is not a JSON object reads as an empty object; a failed
 * connection gives response code 0.
 */
public class ApiCalls implements IApiCalls {

    private static final String TWO_FACTOR_LOGIN_URL = "https://i.instagram.com/api/v1/accounts/two_factor_login/";

    private final Context context;

    public ApiCalls(Context context) {
        this.context = context;
    }

    @Override
    public RequestResponse runRequestWithCookies(String url, Map<String, Object> params) {
        return run(url, params);
    }

    @Override
    public RequestResponse runRequestWithCookies(String url) {
        return run(url, null);
    }

    @Override
    public void doTwoFactorLogin(String username, String password, String code, String twoFactorIdentifier,
                                 String verificationCode, String guid, final OnResponse<RequestResponse> onResponse) {
        final Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("verification_code", code);
        params.put("two_factor_identifier", twoFactorIdentifier);
        params.put("verification_method", verificationCode);
        params.put("guid", guid);
        new Thread(new Runnable() {
            @Override
            public void run() {
                onResponse.accept(runRequestWithCookies(TWO_FACTOR_LOGIN_URL, params));
            }
        }).start();
    }

    /**
     * GET when params is null, else POST with params as a form.
     */
    private RequestResponse run(String url, Map<String, Object> params) {
        String cookies = context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE)
                .getString("session_cookies", "");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Cookie", cookies);
            if (params != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(formBody(params));
                writer.close();
            }
            int responseCode = connection.getResponseCode();
            String body = NetworkConfig.readStream(responseCode < 400
                    ? connection.getInputStream() : connection.getErrorStream());
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                json = new JSONObject();
            }
            return new RequestResponse(responseCode, json);
        } catch (IOException e) {
            GalvitecLogger.exception(e);
            return new RequestResponse(0, new JSONObject());
        }
    }

    private static String formBody(Map<String, Object> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return body.toString();
    }
}
