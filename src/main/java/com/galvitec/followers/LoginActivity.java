package com.galvitec.followers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galvitec.followers.Classes.User;
import com.galvitec.followers.Classes.sugar.Account;
import com.galvitec.followers.Helpers.UserService;

/**
 * Loads the sign-in page from the "url" extra (a java.net.URL). When the page redirects to a URL
 * carrying "id" and "access_token", the session is stored in USER_PREFS (where AuthActivity reads
 * it), ProfileActivity opens and this screen returns RESULT_OK.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onUrl(url);
            }
        });
        webView.loadUrl(getIntent().getSerializableExtra("url").toString());
    }

    /**
     * Returns true when the URL completed the sign-in. Both WebViewClient callbacks may report the
     * same URL, so nothing is done once the screen is finishing.
     */
    boolean onUrl(String url) {
        if (isFinishing()) {
            return true;
        }
        Uri uri = Uri.parse(url);
        if (!uri.isHierarchical()) {
            return false;
        }
        String id = uri.getQueryParameter("id");
        String accessToken = uri.getQueryParameter("access_token");
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(accessToken)) {
            return false;
        }

        String cookies = CookieManager.getInstance().getCookie(url);
        getSharedPreferences("USER_PREFS", MODE_PRIVATE).edit()
                .putString("id", id)
                .putString("access_token", accessToken)
                .putString("session_cookies", cookies)
                .apply();
        if (Account.getAccount(id) == null) {
            new Account(id, "", "").save();
        }
        UserService.setCurrentUser(new User(id, accessToken, "", "", ""));
        UserService.setLoggedOut(false);

        Intent profileIntent = new Intent(getApplicationContext(), ProfileActivity.class);
        profileIntent.putExtra("id", id);
        profileIntent.putExtra("access_token", accessToken);
        startActivity(profileIntent);
        setResult(RESULT_OK);
        finish();
        return true;
    }
}
