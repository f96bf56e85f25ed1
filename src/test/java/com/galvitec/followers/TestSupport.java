/*
 * Holds the shared setup for the Robolectric tests: startServer, then pointAppAt, then signIn when
 * a test needs a session, in the order every setUp uses. USER_ID and TOKEN match the first user in
 * the server's data and are reused in StartAppTest's assertion. waitFor lets tests block until
 * asynchronous answers have landed on the main thread.
 */
package com.galvitec.followers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galvitec.followers.Classes.User;
import com.galvitec.followers.Classes.sugar.Account;
import com.galvitec.followers.Helpers.GalvitecApp;
import com.galvitec.followers.Helpers.MetadataHolder;
import com.galvitec.followers.Helpers.UserService;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import standin.StandInServer;

/** Starts the stand-in server for a test class, points the app at it, and waits for answers. */
public final class TestSupport {
    public static final String USER_ID = "1001";
    public static final String TOKEN = "token-anna";

    private TestSupport() {
    }

    /** Starts the stand-in on a free port (and HTTPS on 443 for the mapped Instagram hosts when asked). */
    public static StandInServer startServer(boolean https) throws Exception {
        // Port 0 lets the OS choose a free port for the API.
        StandInServer server = StandInServer.start(0, https ? 443 : -1);
        if (https) {
            // This changes the default for every later HttpsURLConnection in the JVM, not just one
            // connection.
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        }
        return server;
    }

    /** Points the app at the server and sets up what the Android host would have. */
    public static void pointAppAt(StandInServer server) {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The API host is stored in the app's metadata, so all later requests go to this server's
        // base URL.
        GalvitecApp.getMetadataHolder().setObject(MetadataHolder.SavedObject.API_HOST, server.apiBase());
    }

    /** A stored session of the data file's first user, as LoginActivity leaves it. */
    public static void signIn() {
        Context context = GalvitecApp.getAppContext();
        // commit writes synchronously, so the session is stored before any screen reads it.
        context.getSharedPreferences("USER_PREFS", 0).edit()
                .putString("id", USER_ID)
                .putString("access_token", TOKEN)
                .putString("session_cookies", "sessionid=session-anna; ds_user_id=" + USER_ID + "; csrftoken=csrf-anna")
                .commit();
        // The Account is saved only when missing, so signing in again in the same run does not add
        // a second one.
        if (Account.getAccount(USER_ID) == null) {
            new Account(USER_ID, "anna", "").save();
        }
        UserService.setCurrentUser(new User(USER_ID, TOKEN, "", "", ""));
        UserService.setLoggedOut(false);
    }

    /** Runs the main looper until the condition holds (background requests answer meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        // The 10-second budget is wall-clock time. Each pass runs the tasks posted to the main
        // looper, then sleeps 20 ms so background threads can post their answers.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked, so the supplier-based signature needs no
                // throws clause.
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in 10 s");
    }
}
