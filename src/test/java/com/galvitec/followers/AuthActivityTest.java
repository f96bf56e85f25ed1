/*
 * Exercises the AuthActivity start screen against a StandInServer that is started before each test
 * and stopped after it. The tests cover the maintenance check, resuming a saved session, the
 * hand-off to LoginActivity and the 401 path that ends a session. Each test builds the activity
 * through Robolectric and then polls with TestSupport.waitFor, because the screen's network calls
 * finish later and update the views then. Session state lives in the "USER_PREFS" preferences and
 * the API host lives in GalvitecApp's MetadataHolder, so tests edit those before building the
 * activity to pick the path it takes.
 */
package com.galvitec.followers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.galvitec.followers.Classes.User;
import com.galvitec.followers.Classes.sugar.Account;
import com.galvitec.followers.Helpers.GalvitecApp;
import com.galvitec.followers.Helpers.MetadataHolder;
import com.galvitec.followers.Helpers.UserService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, and the app is aimed at it before any activity is built;
        // tearDown stops it so the next test starts clean.
        server = TestSupport.startServer(false);
        TestSupport.pointAppAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void maintenanceUpShowsLoginButton() {
        // With the default maintenance state the login button ends up visible and the spinner
        // gone. The wait is needed because the button only appears once the asynchronous check
        // returns.
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity activity = controller.get();
        View button = activity.findViewById(R.id.AuthButton);
        TestSupport.waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void savedSessionOpensProfileAndSavesNewHost() {
        // signIn stores a saved session, so the activity takes the resume path instead of offering
        // the login button.
        TestSupport.signIn();
        // The stand-in serves /web/ like /api/ and names its /api/ base as the new host.
        setHost(server.apiBase().replace("/api/", "/web/"));
        // The activity finishes itself after starting ProfileActivity with the saved id and token.
        // The last assertion shows that the host the server names replaces the /web/ host in
        // MetadataHolder.
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        TestSupport.waitFor(activity::isFinishing);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("1001", profile.getStringExtra("id"));
        assertEquals("token-anna", profile.getStringExtra("access_token"));
        assertEquals(server.apiBase(), GalvitecApp.getMetadataHolder().getObject(MetadataHolder.SavedObject.API_HOST));
    }

    @Test
    public void sessionWithoutCookiesShowsLoginButton() {
        TestSupport.signIn();
        // Removing only "session_cookies", while the id and token stay, is enough for the saved
        // session to be ignored: the button shows, the activity stays open and nothing is started.
        prefs().edit().remove("session_cookies").commit();
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        View button = activity.findViewById(R.id.AuthButton);
        TestSupport.waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downShowsServerMessageAndNoAnswerShowsNetworkError() {
        // A DOWN state with a message puts that message in loadingTitle and keeps the login button
        // hidden.
        server.setMaintenance("DOWN", "Back in an hour");
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity activity = controller.get();
        TextView title = activity.findViewById(R.id.loadingTitle);
        TestSupport.waitFor(() -> title.getText().length() > 0);
        assertEquals("Back in an hour", title.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.AuthButton).getVisibility());

        // Nothing answers on port 1 of the loopback address, so the request fails without any HTTP
        // response. pause().resume() makes the screen repeat its check against this host.
        setHost("http://127.0.0.1:1/api/");
        controller.pause().resume();
        TestSupport.waitFor(() -> title.getText().length() > 0);
        // With no answer at all, the title is the network_error and internet_connection strings
        // joined by a blank line, and the spinner is hidden rather than left spinning.
        assertEquals(activity.getString(R.string.network_error) + "\n\n"
                + activity.getString(R.string.internet_connection), title.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void errorMessageToastAndLinks() {
        // The errorMessage extra is shown as a toast during setup, before any network wait.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .putExtra("errorMessage", "Session over");
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        assertEquals("Session over", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> activity.findViewById(R.id.spinner).getVisibility() == View.GONE);
        // Each of the contact and privacy views opens an ACTION_VIEW intent to a web page.
        // getNextStartedActivity consumes one intent per click, so each pass checks its own link.
        for (int id : new int[] {R.id.contact, R.id.privacy}) {
            activity.findViewById(id).performClick();
            Intent link = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertTrue(link.getData().toString().startsWith("http://www.vendor.example/"));
        }
    }

    @Test
    public void loginButtonSignsInThroughLoginActivity() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        View button = auth.findViewById(R.id.AuthButton);
        TestSupport.waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        IntentForResult started = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // The login address travels as a serializable URL extra, built from the API base plus
        // "oauth/connect".
        URL url = (URL) started.intent.getSerializableExtra("url");
        assertEquals(server.apiBase() + "oauth/connect", url.toString());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        WebView webView = login.findViewById(R.id.webView);
        // The WebView client lets the login address load normally by returning false.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url.toString()));
        // Do what the browser does with the backend's redirect.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are turned off so the 302 and its Location header can be read. The Set-Cookie
        // headers are then copied into CookieManager for the redirect target, as a browser would
        // before loading it.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        // HttpURLConnection puts the status line at header index 0, so the scan starts at 1 and
        // stops at the first null key.
        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
            if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                CookieManager.getInstance().setCookie(location, connection.getHeaderField(i));
            }
        }
        // Loading the redirect target is intercepted, returning true. By then the session is
        // stored: id, token and cookies in USER_PREFS, an Account row, ProfileActivity started,
        // RESULT_OK set and LoginActivity finishing.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location));

        SharedPreferences prefs = prefs();
        assertEquals("1001", prefs.getString("id", null));
        assertEquals("token-anna", prefs.getString("access_token", null));
        assertTrue(prefs.getString("session_cookies", "").contains("sessionid=session-anna"));
        assertNotNull(Account.getAccount("1001"));
        Intent profile = shadowOf(login).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("token-anna", profile.getStringExtra("access_token"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());

        // Only RESULT_OK from LoginActivity finishes AuthActivity; a cancelled result leaves the
        // start screen open.
        shadowOf(auth).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertFalse(auth.isFinishing());
        shadowOf(auth).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(auth.isFinishing());
    }

    @Test
    public void backend401EndsSessionOnce() {
        TestSupport.signIn();
        // Swapping in a token the server rejects makes the stats screen's request come back with a
        // 401.
        UserService.setCurrentUser(new User("1001", "wrong-token", "", "", ""));
        Application app = RuntimeEnvironment.getApplication();
        Intent stats = new Intent(app, UserStatsActivity.class).putExtra("instagram_id", 2001L);
        Robolectric.buildActivity(UserStatsActivity.class, stats).setup();
        // peekNextStartedActivity only looks and does not consume, so getNextStartedActivity below
        // still receives the same intent.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent authIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), authIntent.getComponent().getClassName());
        assertEquals(app.getString(R.string.login_again), authIntent.getStringExtra("errorMessage"));
        // The 401 cleared the saved id and cookies, and it reopened AuthActivity with login_again
        // as errorMessage.
        assertNull(prefs().getString("id", null));
        assertNull(prefs().getString("session_cookies", null));

        // A second 401, then the reopened start screen's own request (the tasks run in order).
        Robolectric.buildActivity(UserStatsActivity.class, stats).setup();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, authIntent).setup().get();
        assertEquals(app.getString(R.string.login_again), ShadowToast.getTextOfLatestToast());
        View button = auth.findViewById(R.id.AuthButton);
        TestSupport.waitFor(() -> button.getVisibility() == View.VISIBLE);
        // No further started activity means the second 401 did not open another start screen once
        // the first had already ended the session.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Overwrites the API host that the app reads from MetadataHolder. Tests call it before
     * building or resuming the activity so the next request goes there.
     */
    private static void setHost(String host) {
        GalvitecApp.getMetadataHolder().setObject(MetadataHolder.SavedObject.API_HOST, host);
    }

    /**
     * The "USER_PREFS" file in private mode (0) holds the id, access_token and session_cookies
     * these tests check and clear.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFS", 0);
    }
}
