/*
 * Builds AuthActivity, waits for its spinner to hide, and if it started another activity builds
 * that one from the same intent, so front is the screen a user would face. It then idles the main
 * looper, prints the front's visible texts and buttons depth first, and draws its decor view into
 * an ARGB bitmap saved as a PNG. With a saved session the front must be ProfileActivity showing
 * USER_ID; without one, the auth button must be visible.
 */
package com.galvitec.followers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandInServer;

/**
 * The README's start command: runs the app against the stand-in server, prints what the screen in
 * front shows and writes target/start-screen.png. -Dstart.session=true starts with a saved session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void startApp() throws Exception {
        // Boolean.getBoolean reads a system property and gives false when it is absent or not
        // "true".
        boolean session = Boolean.getBoolean("start.session");
        StandInServer server = TestSupport.startServer(false);
        try {
            TestSupport.pointAppAt(server);
            if (session) {
                TestSupport.signIn();
            }
            AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
            View spinner = auth.findViewById(R.id.spinner);
            TestSupport.waitFor(() -> spinner.getVisibility() == View.GONE);
            Activity front = auth;
            // Null when AuthActivity stayed in front, as it does without a session.
            Intent next = shadowOf(auth).getNextStartedActivity();
            if (next != null) {
                // The next screen is rebuilt from the intent's class name; asSubclass throws
                // ClassCastException if that class is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                front = Robolectric.buildActivity(type, next).setup().get();
            }
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("In front: " + front.getClass().getSimpleName());
            View root = front.getWindow().getDecorView();
            print(root);
            // The decor view must already be laid out: createBitmap throws on a zero width or
            // height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory; FileOutputStream throws if the target
            // folder does not exist.
            File png = new File("target/start-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());

            if (session) {
                assertEquals(ProfileActivity.class, front.getClass());
                assertEquals(TestSupport.USER_ID, ((TextView) front.findViewById(R.id.profileText)).getText().toString());
            } else {
                assertEquals(View.VISIBLE, auth.findViewById(R.id.AuthButton).getVisibility());
            }
        } finally {
            server.stop();
        }
    }

    /** Prints the shown texts and buttons under view, in layout order. */
    private static void print(View view) {
        // isShown is false if this view or any ancestor is not visible, so hidden branches print
        // nothing. Button is checked inside because Button extends TextView.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof Button ? "button" : "text";
            System.out.println("  " + kind + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
