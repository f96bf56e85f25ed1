package com.galvitec.followers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galvitec.followers.Classes.MaintenanceResult;
import com.galvitec.followers.Classes.User;
import com.galvitec.followers.Helpers.JsonUtils;
import com.galvitec.followers.Helpers.GalvitecApiActivity;
import com.galvitec.followers.Helpers.GalvitecApiMethods;
import com.galvitec.followers.Helpers.GalvitecApp;
import com.galvitec.followers.Helpers.GalvitecLogger;
import com.galvitec.followers.Helpers.LinkManager;
import com.galvitec.followers.Helpers.MessagesHelper;
import com.galvitec.followers.Helpers.MetadataHolder;
import com.galvitec.followers.Helpers.NetworkConfig;
import com.galvitec.followers.Helpers.UserService;
import com.galvitec.followers.util.AnalyticsService;
import com.galvitec.followers.util.NotificationManager;

import java.net.MalformedURLException;

import org.json.JSONObject;

/**
 * This is the entry screen. Each resume checks maintenance status first. If the service is not
 * "DOWN", it stores the API host and either opens ProfileActivity from a saved session or shows
 * the login button.
 */
public class AuthActivity extends FragmentActivity implements GalvitecApiActivity {
    /**
     * If LoginActivity returns RESULT_OK for this code, this screen closes too.
     */
    private static final int REQUEST_EXIT = 123;
    private TextView contact;
    private TextView loadingTitle;
    private ProgressBar spinner;
    private Button authButton;
    private AuthActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_auth);

        activity = this;

        TextView privacy = findViewById(R.id.privacy);
        authButton = findViewById(R.id.AuthButton);
        spinner = findViewById(R.id.spinner);
        loadingTitle = findViewById(R.id.loadingTitle);
        contact = findViewById(R.id.contact);
        LinkManager.extractLink(activity, getIntent());
        NotificationManager.register();
        AnalyticsService.openApp(activity);
        GalvitecLogger.withType(AuthActivity.class.getSimpleName()).i("Open App");

        Intent intent = getIntent();
        // An optional message passed by whoever started this screen.
        String errorMessage = intent.getStringExtra("errorMessage");
        if (!TextUtils.isEmpty(errorMessage)) {
            MessagesHelper.showMessage(activity, errorMessage);
        }

        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/#contact-message")));
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/PrivacyPolicy.html")));

            }
        });
        authButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        // If the URL cannot be built, the error is only logged and the tap does
                        // nothing.
                        loginIntent.putExtra("url", NetworkConfig.buildRootUrl("oauth/connect"));
                        startActivityForResult(loginIntent, REQUEST_EXIT);


                    } catch (MalformedURLException e1) {
                        GalvitecLogger.exception(e1);
                    }
                }
            });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each check clears the status text and shows the spinner. OnApiFinish hides the spinner
        // again for code 9010.
        this.loadingTitle.setText("");
        this.spinner.setVisibility(View.VISIBLE);
        GalvitecApiMethods.getMaintenanceStatus(activity);
    }

    private void startApp() {

        SharedPreferences prefs = getSharedPreferences(
                "USER_PREFS", MODE_PRIVATE);
        String userId = prefs.getString("id", null);
        String accessToken = prefs.getString("access_token", null);
        String sessionCookies = prefs.getString("session_cookies", null);
        // The current user is set even when the stored values are null.
        UserService.setCurrentUser(new User(userId, accessToken, "", "", ""));
        // All three stored values must be non-empty to skip login.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(sessionCookies)) {
            Intent loadProfileActivity = new Intent(getApplicationContext(), ProfileActivity.class);
            loadProfileActivity.putExtra("access_token", accessToken);
            loadProfileActivity.putExtra("id", userId);
            UserService.setLoggedOut(false);
            // Finishing before starting the profile keeps this screen out of the back stack.
            finish();
            startActivity(loadProfileActivity);
        } else {
            loadingTitle.setVisibility(View.INVISIBLE);
            authButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EXIT && resultCode == RESULT_OK) {
            this.finish();
        }
    }

    @Override
    public void OnApiFinish(int requestCode, boolean success, final JSONObject galvitecApiResult) {
        // A null result is treated as a network failure. The message is shown and the login button
        // stays hidden.
        if (requestCode == 9010) {

            try {
                spinner.setVisibility(View.GONE);
                if (galvitecApiResult == null) {
                    loadingTitle.setText(getString(R.string.network_error) + "\n\n"
                            + getString(R.string.internet_connection));
                } else {
                    MaintenanceResult maintenanceResult = JsonUtils.fromJsonString(MaintenanceResult.class, galvitecApiResult.toString());
                    // Any status other than "DOWN" counts as available. A null status throws and
                    // is shown below as a network error.
                    if(maintenanceResult.getStatus().equals("DOWN")) {
                        loadingTitle.setText(maintenanceResult.getMessage());
                    }else {
                        // Update the new server address
                        GalvitecApp.getMetadataHolder().setObject(MetadataHolder.SavedObject.API_HOST, maintenanceResult.getUrl());
                        startApp();

                    }
                }
            } catch (Exception e) {
                // Parsing or startup errors are logged and shown as a network error.
                GalvitecLogger.exception(e);
                loadingTitle.setText(getString(R.string.network_error));
            }


        }


    }
}
