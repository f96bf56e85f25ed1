package com.galvitec.followers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.RatingBar;
import android.widget.TextView;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.galvitec.followers.Helpers.AppRater;
import com.galvitec.followers.Helpers.BillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    private static final String STORE = "market://details?id=com.galvitec.followers";
    private StandInServer server;
    private StoriesStatsListActivity activity;
    private BillingService billing;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(false);
        TestSupport.pointAppAt(server);
        TestSupport.signIn();
        setStatic(BillingService.class, "mInstance", null);
        setStatic(AppRater.class, "latestRateTime", 0L);
        activity = ScreensTest.statsList(null);
        billing = BillingService.getInstance(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launchesAreCountedUntilRated() {
        SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
        AppRater.app_launched(activity);
        assertFalse(prefs.contains("launch_count"));

        billing.setRate(false);
        AppRater.app_launched(activity);
        long first = prefs.getLong("date_firstlaunch", 0);
        AppRater.app_launched(activity);
        assertEquals(2, prefs.getLong("launch_count", 0));
        assertTrue(first > 0);
        assertEquals(first, prefs.getLong("date_firstlaunch", 0));

        long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
        prefs.edit().putLong("date_firstlaunch", fourDaysAgo).commit();
        AppRater.app_launched(activity);
        assertTrue(prefs.getLong("date_firstlaunch", 0) > fourDaysAgo);
    }

    @Test
    public void highRatingOpensStoreAndPostsRate() {
        AppRater.showRateDialogIfNeeded(activity, null);
        assertNull(ShadowDialog.getLatestDialog());

        billing.setRate(false);
        AppRater.showRateDialogIfNeeded(activity, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(4);
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(billing.isRate());
        assertFalse(dialog.isShowing());
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(1, server.posted("user/rate").size());
    }

    @Test
    public void feedbackFormAndTenMinuteCoolDown() throws Exception {
        billing.setRate(false);
        AppRater.showRateDialogIfNeeded(activity, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(2);
        ((TextView) dialog.findViewById(R.id.dialog_rating_feedback)).setText("More stories please");
        dialog.findViewById(R.id.dialog_rating_button_feedback_submit).performClick();
        TestSupport.waitFor(billing::isRate);
        assertTrue(server.posted("user/feedback").get(0).contains("More stories please"));
        assertEquals(1, server.posted("user/rate").size());
        assertEquals(activity.getString(R.string.thank_you),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        billing.setRate(false);
        Dialog latest = ShadowDialog.getLatestDialog();
        AppRater.showRateDialogIfNeeded(activity, null);
        assertSame(latest, ShadowDialog.getLatestDialog());
        setStatic(AppRater.class, "latestRateTime", System.currentTimeMillis() - 11 * 60 * 1000L);
        AppRater.showRateDialogIfNeeded(activity, null);
        assertNotSame(latest, ShadowDialog.getLatestDialog());
    }

    @Test
    public void welcomeBackRateOpensStoreAndThanks() {
        billing.setRate(false);
        AppRater.showRateNewUserDialogIfNeeded(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.thanks_for_coming_back_message),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.rate).performClick();
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(billing.isRate());
        TestSupport.waitFor(() -> dialog.findViewById(R.id.tooltip_contenttv) != null);
        assertEquals("Thank You For You Support!",
                ((TextView) dialog.findViewById(R.id.tooltip_contenttv)).getText().toString());
        assertEquals(1, server.posted("user/rate").size());
    }

    @Test
    public void bronzePromptOnlyForFreeUsers() {
        billing.updateCurrPackge(BillingService.BRONZE_SKU);
        AppRater.showBronzeRateDialogIfNeeded(activity, null);
        assertNull(ShadowDialog.getLatestDialog());
        billing.updateCurrPackge(BillingService.FREE);
        AppRater.showBronzeRateDialogIfNeeded(activity, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
