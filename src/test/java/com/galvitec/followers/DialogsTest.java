/*
 * Drives the app's dialogs on top of a signed-in ProfileActivity: the user image dialog in its
 * four forms, the six-character verification dialog, the paged explainer and the countdown dialog.
 * setUp starts a StandInServer, points the app at it, signs in and builds the profile for
 * TestSupport.USER_ID. Every test reads the newest dialog through ShadowDialog.getLatestDialog, so
 * each dialog must be captured right after it opens. Links that dialogs open are checked by taking
 * the next started intent from the activity's shadow.
 */
package com.galvitec.followers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvitec.followers.Classes.InstagramUser;
import com.galvitec.followers.Dialogs.DialogHelper;
import com.galvitec.followers.Dialogs.ExplainDialog;
import com.galvitec.followers.Dialogs.TextTimerDialog;
import com.galvitec.followers.Network.ApiCalls;
import com.galvitec.followers.Network.OnResponse;
import com.galvitec.followers.Network.RequestResponse;
import com.rd.PageIndicatorView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private StandInServer server;
    private ProfileActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(true);
        TestSupport.pointAppAt(server);
        TestSupport.signIn();
        activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("id", TestSupport.USER_ID)).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Casts to TextView, so the id must name a text view inside that dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Clicks goToBtn and consumes the next intent started from the profile activity, which must be
     * ACTION_VIEW with exactly the given link.
     */
    private void assertGoToOpens(Dialog dialog, String link) {
        dialog.findViewById(R.id.goToBtn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(link, intent.getDataString());
    }

    @Test
    public void userImageDialogWithUserWithIdAndWithNoUser() throws Exception {
        // Given a full user object, the dialog shows the full name at once, and goToBtn opens the
        // profile link built from the username.
        InstagramUser carla = new InstagramUser(new JSONObject("{\"id\":\"2001\",\"username\":\"carla\","
                + "\"full_name\":\"Carla Costa\",\"profile_picture\":\"http://127.0.0.1/c.jpg\"}"));
        DialogHelper.openUserImageDialog(activity, "http://127.0.0.1/p.jpg", "", carla);
        Dialog withUser = ShadowDialog.getLatestDialog();
        assertEquals("Carla Costa", text(withUser, R.id.dialogFullName));
        assertGoToOpens(withUser, "http://instagram.com/_u/carla");

        // Given only an id, goToBtn stays hidden while the spinner shows. Once the user is fetched
        // and the spinner is gone, the name fields and the link come from the server's answer.
        DialogHelper.openUserImageDialog(activity, "http://127.0.0.1/p.jpg", "2003");
        Dialog byId = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, byId.findViewById(R.id.goToBtn).getVisibility());
        View spinner = byId.findViewById(R.id.spinnerLayout);
        TestSupport.waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals("eva", text(byId, R.id.dialogUserName));
        assertEquals("Eva Egger", text(byId, R.id.dialogFullName));
        assertGoToOpens(byId, "http://instagram.com/_u/eva");

        // With no user the picture view is INVISIBLE rather than GONE, so it keeps its space. No
        // spinner shows, and the given link is used as it is.
        DialogHelper.openUserImageDialogWithNoUser(activity, "http://127.0.0.1/p.jpg", "http://instagram.com/_u/dan");
        Dialog noUser = ShadowDialog.getLatestDialog();
        assertEquals(View.INVISIBLE, noUser.findViewById(R.id.dialogUserImageView).getVisibility());
        assertEquals(View.GONE, noUser.findViewById(R.id.spinnerLayout).getVisibility());
        assertGoToOpens(noUser, "http://instagram.com/_u/dan");

        // With only a picture address there is no user to link to, so goToBtn is GONE.
        DialogHelper.openUserImageDialog(activity, "http://127.0.0.1/p.jpg");
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.goToBtn).getVisibility());
    }

    /**
     * Opens the verification dialog with fixed two-factor arguments and returns the response its
     * callback receives. The one-element array carries the response out of the anonymous class,
     * because a captured local must be effectively final.
     */
    private RequestResponse submitCode(String code) {
        RequestResponse[] answer = new RequestResponse[1];
        DialogHelper.openVerificationDialog(new ApiCalls(activity), activity, "tf-id", "+** *** 12", "anna", "pw",
                "1", "guid", new OnResponse<RequestResponse>(activity) {
                    @Override
                    protected void run(RequestResponse response) {
                        // Only a response delivered on the main looper is recorded, so waitFor
                        // returning at all proves the callback ran on the UI thread.
                        if (Looper.getMainLooper().isCurrentThread()) {
                            answer[0] = response;
                        }
                    }
                });
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.verificationCode);
        View submit = dialog.findViewById(R.id.goToBtn);
        // Typing 5, 6, 4 and then 6 characters checks that submit is enabled exactly at six
        // characters, both on the way up and after shortening. The last text left in the field is
        // the code that gets sent.
        for (String typed : new String[]{"12345", code, "1234", code}) {
            field.setText(typed);
            assertEquals(typed.length() == 6, submit.isEnabled());
        }
        // Submitting closes the dialog at once, before any answer arrives.
        submit.performClick();
        assertFalse(dialog.isShowing());
        TestSupport.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void verificationDialogSubmitsSixCharactersAndAnswersOnTheUiThread() {
        // The server accepts 123456 with 200 and refuses another code with 400; in both cases the
        // response still reaches the callback.
        assertEquals(200, submitCode("123456").getResponseCode());
        assertEquals(400, submitCode("654321").getResponseCode());
    }

    @Test
    public void explainerWalksItsPagesAndRecordsItWasSeen() {
        // Three drawables make three pages. They serve only as page markers and are compared by
        // resource id.
        List<Integer> pages = Arrays.asList(R.drawable.triple_off, R.drawable.gold_rounded_cornerd,
                R.drawable.grey_rounded_cornerd);
        ExplainDialog explainer = new ExplainDialog(activity, pages);
        explainer.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        PageIndicatorView indicator = dialog.findViewById(R.id.pageIndicatorView);
        ImageView image = dialog.findViewById(R.id.helpImage);
        View skip = dialog.findViewById(R.id.skipBtn);
        View next = dialog.findViewById(R.id.nextBtn);
        View start = dialog.findViewById(R.id.startNowBtn);
        assertEquals(3, indicator.getCount());
        // Each Next click moves the indicator one page and swaps the image to that page's
        // drawable. Next stays visible and Start hidden until the last page (index 2 of 3), where
        // Skip and Next are gone.
        for (int page = 1; page < 3; page++) {
            assertEquals(View.VISIBLE, next.getVisibility());
            assertEquals(View.GONE, start.getVisibility());
            next.performClick();
            assertEquals(page, indicator.getSelection());
            assertEquals((int) pages.get(page), shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.GONE, skip.getVisibility());
        assertEquals(View.GONE, next.getVisibility());
        // Start closes the dialog and sets did_story_explainer in GALVITEC_PREFS.
        start.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.getSharedPreferences("GALVITEC_PREFS", 0).getBoolean("did_story_explainer", false));

        // Clearing the prefs first means the flag read after Skip can only have been written by
        // Skip. Showing the same dialog again restarts at page 0.
        activity.getSharedPreferences("GALVITEC_PREFS", 0).edit().clear().commit();
        explainer.show();
        assertEquals(0, indicator.getSelection());
        skip.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.getSharedPreferences("GALVITEC_PREFS", 0).getBoolean("did_story_explainer", false));

        new ExplainDialog(activity, pages.subList(0, 1)).show(); // one page: its first page is its last
        Dialog single = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, single.findViewById(R.id.nextBtn).getVisibility());
        assertEquals(View.VISIBLE, single.findViewById(R.id.startNowBtn).getVisibility());
    }

    @Test
    public void countdownShowsDaysAndClosesWhenTheCountEnds() {
        // 90061000 ms is 86400000 + 3600000 + 60000 + 1000, so the text reads one day, one hour,
        // one minute and one second, each shown with two digits.
        TextTimerDialog day = new TextTimerDialog(activity, "Offer ends in", 90061000);
        day.show();
        Dialog dayDialog = ShadowDialog.getLatestDialog();
        assertEquals("01 Days   01 : 01 : 01", text(dayDialog, R.id.timer));
        assertEquals("Offer ends in", text(dayDialog, R.id.message));

        TextTimerDialog seconds = new TextTimerDialog(activity, "Soon", 3000);
        seconds.show();
        Dialog secondsDialog = ShadowDialog.getLatestDialog();
        // Idling the main looper for 4 seconds runs past a 3000 ms count, which marks that timer
        // finished and dismisses its dialog. A later show() does not reopen it, while the day
        // dialog is untouched and still showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(seconds.isTimeFinished());
        assertFalse(secondsDialog.isShowing());
        seconds.show();
        assertFalse(secondsDialog.isShowing());
        assertFalse(day.isTimeFinished());
        assertTrue(dayDialog.isShowing());
    }
}
