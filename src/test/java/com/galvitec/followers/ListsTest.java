/*
 * Checks the aggregated likes rows of AggregationActivitiesAdapter and the user lists with follow
 * and unfollow buttons, against a StandInServer with the free package set. The likes tests build
 * the adapter by hand from JSON rows on a StoriesStatsListActivity, which provides the purchase
 * dialog. The list tests start a list screen on "followings/dedicated", wait for both rows, tap a
 * button and wait for the row's spinner to go. Server state is edited directly through
 * server.user, and server.posted shows what the app actually sent.
 */
package com.galvitec.followers;

import static com.galvitec.followers.ScreensTest.shown;
import static com.galvitec.followers.ScreensTest.start;
import static com.galvitec.followers.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.galvitec.followers.Adapters.AggregationActivitiesAdapter;
import com.galvitec.followers.Classes.ActivityAggregation;
import com.galvitec.followers.Classes.InstagramUser;
import com.galvitec.followers.Classes.sugar.Account;
import com.galvitec.followers.Helpers.BillingService;
import com.galvitec.followers.Helpers.GalvitecApp;
import com.galvitec.followers.Helpers.JsonUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.StandInServer;

/** The aggregated likes rows and the user lists with follow buttons against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(false);
        TestSupport.pointAppAt(server);
        TestSupport.signIn();
        // Every test starts on the free package, so only the first likes row is open until a test
        // switches package.
        BillingService.getInstance(GalvitecApp.getAppContext()).updateCurrPackge("free");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The user whose photos were liked; the adapter uses this user as the subject of every row
     * title.
     */
    private static final String CARLA = "{\"id\":\"2001\",\"username\":\"carla\",\"full_name\":\"Carla Costa\","
            + "\"profile_picture\":\"http://127.0.0.1/pictures/carla.jpg\"}";

    /** Who liked carla's photos, most first, in a stories stats screen (a PurchaseActivity). */
    private AggregationActivitiesAdapter likers(StoriesStatsListActivity screen) throws Exception {
        // Two rows in likes order: 3 likes with one sample, then 1 like with an empty sample list.
        ArrayList<ActivityAggregation> rows = JsonUtils.fromJsonString(new TypeReference<ArrayList<ActivityAggregation>>() {
        }, "[{\"instagram_id\":\"2002\",\"username\":\"dan\",\"profile_picture\":\"http://127.0.0.1/d.jpg\","
                + "\"likes_count\":3,\"last_samples\":[{\"image\":\"http://127.0.0.1/1.jpg\",\"time\":1700000000}]},"
                + "{\"instagram_id\":\"2003\",\"username\":\"eva\",\"profile_picture\":\"http://127.0.0.1/e.jpg\","
                + "\"likes_count\":1,\"last_samples\":[]}]");
        return new AggregationActivitiesAdapter(screen, R.layout.aggregation_activities_list_layout, rows,
                new InstagramUser(new JSONObject(CARLA)));
    }

    private static StoriesStatsListActivity purchaseScreen() {
        return start(StoriesStatsListActivity.class, new Intent().putExtra("scope", "FOLLOWINGS"));
    }

    @Test
    public void firstRowOpenOthersLockedUnlessGoldOrAdmin() throws Exception {
        AggregationActivitiesAdapter adapter = likers(purchaseScreen());
        // On the free package position 0 is open. Its rank is position plus one followed by a dot,
        // its title joins subject, count and liker, and its sample list holds the one entry from
        // last_samples.
        View first = adapter.getView(0, null, null);
        assertEquals("1.", text(first, R.id.rank));
        assertEquals("carla liked 3 photos of dan", text(first, R.id.title));
        assertEquals(1, ((RecyclerView) first.findViewById(R.id.sampleList)).getAdapter().getItemCount());

        // Position 1 is covered by the blurred image, and tapping that image opens the payment
        // dialog with its continue button.
        View locked = adapter.getView(1, null, null);
        assertEquals(View.VISIBLE, shown(locked, R.id.blurredImageView));
        assertEquals(View.GONE, shown(locked, R.id.blurryLayout));
        locked.findViewById(R.id.blurredImageView).performClick();
        Dialog payment = ShadowDialog.getLatestDialog();
        assertTrue(payment.isShowing());
        assertNotNull(payment.findViewById(R.id.continueBtn));

        // Both the gold package and admin unlock the row. Passing the locked view as convertView
        // shows that a recycled row is reset too, ranked "2.".
        for (String paid : new String[] {"galvitec_gold_package", "admin"}) {
            BillingService.getInstance(GalvitecApp.getAppContext()).updateCurrPackge(paid);
            View open = adapter.getView(1, locked, null);
            assertEquals(View.GONE, shown(open, R.id.blurredImageView));
            assertEquals("2.", text(open, R.id.rank));
            assertEquals("carla liked 1 photos of eva", text(open, R.id.title));
        }
    }

    /**
     * Returns the first ClickableSpan covering the character at index, and throws if no span
     * covers it.
     */
    private static ClickableSpan spanAt(TextView title, int index) {
        return ((Spanned) title.getText()).getSpans(index, index + 1, ClickableSpan.class)[0];
    }

    @Test
    public void seeMoreOpensLikerPhotosAndNamesOpenTheUserDialog() throws Exception {
        StoriesStatsListActivity screen = purchaseScreen();
        View first = likers(screen).getView(0, null, null);
        // see_more starts ActivitiesLikerActivity with the subject user as JSON and the liker's
        // instagram id.
        first.findViewById(R.id.see_more).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivitiesLikerActivity.class.getName(), opened.getComponent().getClassName());
        InstagramUser carla = JsonUtils.fromJsonString(InstagramUser.class, opened.getStringExtra("following_instagram_user"));
        assertEquals("2001", carla.getId());
        assertEquals("2002", opened.getStringExtra("liker_instagram_id"));

        TextView title = first.findViewById(R.id.title);
        // The span at the start of the title opens the dialog from the subject user already held.
        // The span at the end belongs to the liker, known only by id, so that dialog fetches the
        // user and the test waits for the full name.
        spanAt(title, 0).onClick(title);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Carla Costa", text(dialog.getWindow().getDecorView(), R.id.dialogFullName));
        spanAt(title, title.length() - 1).onClick(title);
        Dialog fetched = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> "Dan Dorn".equals(text(fetched.getWindow().getDecorView(), R.id.dialogFullName)));
    }

    private static Intent dedicated() {
        // The "users" array of the dedicated followings answer fills the list screen.
        return new Intent().putExtra("path", "followings/dedicated").putExtra("responseRootKey", "users");
    }

    /**
     * Waits for exactly two rows, the size of the server's dedicated list; the list tests index
     * rows 0 and 1.
     */
    private static <T extends BaseListActivity> ListView loaded(T screen) {
        ListView list = screen.findViewById(R.id.myListView);
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        return list;
    }

    /** Taps a row's button and waits until the row settles on one visible button. */
    private static View tap(ListView list, int row, int button) {
        list.getChildAt(row).findViewById(button).performClick();
        // Waits only for the spinner to stop showing, so the same helper covers success, refusal
        // and no answer. The child is looked up again after the wait instead of reusing the
        // clicked view.
        TestSupport.waitFor(() -> shown(list.getChildAt(row), R.id.spinner) != View.VISIBLE);
        return list.getChildAt(row);
    }

    @Test
    public void followAndUnfollowRunTheTaskAndFlipTheRow() {
        ((ArrayNode) server.user("1001").get("following")).remove(1); // anna no longer follows dan
        ListView list = loaded(start(BaseListActivity.class, dedicated()));
        assertEquals("dan", text(list.getChildAt(1), R.id.grid_item_label));
        assertEquals("Dan Dorn", text(list.getChildAt(1), R.id.fullnameTextView));

        // Following sends one create request for 2002. The server appends 2002 at index 2 of the
        // following list, and the row flips to show Unfollow.
        View row = tap(list, 1, R.id.followBtn);
        assertEquals(View.VISIBLE, shown(row, R.id.unfollowBtn));
        assertEquals(View.GONE, shown(row, R.id.followBtn));
        assertEquals(1, server.posted("v1/friendships/create/2002/").size());
        assertEquals("2002", server.user("1001").get("following").get(2).asText());

        // Unfollowing takes 2002 out again, leaving two entries, and the row shows Follow.
        row = tap(list, 1, R.id.unfollowBtn);
        assertEquals(View.VISIBLE, shown(row, R.id.followBtn));
        assertEquals(View.GONE, shown(row, R.id.unfollowBtn));
        assertEquals(2, server.user("1001").get("following").size());

        server.stop(); // no answer at all: the row gets its button back
        // With the server stopped the request gets no answer, and the row keeps its Follow button.
        assertEquals(View.VISIBLE, shown(tap(list, 1, R.id.followBtn), R.id.followBtn));
    }

    @Test
    public void noAccountOrFailingTaskLeavesTheRowAsItWas() {
        ListView list = loaded(start(BaseListActivity.class, dedicated()));
        // With every Account row deleted, tapping Unfollow shows account_no_login and sends no
        // unfollow request; the row keeps its button.
        Account.deleteAll(Account.class);
        list.getChildAt(1).findViewById(R.id.unfollowBtn).performClick();
        assertEquals(GalvitecApp.getAppContext().getString(R.string.account_no_login),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.VISIBLE, shown(list.getChildAt(1), R.id.unfollowBtn));
        assertTrue(server.posted("followings/unfollow/2002").isEmpty());

        // After signing in again, the server no longer lists 2002 as followed, so the destroy
        // requests fail. The row keeps Unfollow and the failed toast shows.
        TestSupport.signIn();
        ((ArrayNode) server.user("1001").get("following")).remove(1); // Instagram refuses: not following
        View row = tap(list, 1, R.id.unfollowBtn);
        assertEquals(View.VISIBLE, shown(row, R.id.unfollowBtn));
        assertEquals(GalvitecApp.getAppContext().getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertEquals(3, server.posted("v1/friendships/destroy/2002/").size());

        server.stop();
        assertEquals(View.VISIBLE, shown(tap(list, 1, R.id.unfollowBtn), R.id.unfollowBtn));
    }

    @Test
    public void refusedFollowShowsTheServersMessage() {
        // follow_blocked makes the server refuse. The alert shows failed as its title and the
        // server's own message as its body, and the row keeps its button.
        server.user("1001").put("follow_blocked", true);
        ListView list = loaded(start(BaseListActivity.class, dedicated()));
        View row = tap(list, 0, R.id.unfollowBtn);
        assertEquals(View.VISIBLE, shown(row, R.id.unfollowBtn));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(GalvitecApp.getAppContext().getString(R.string.failed), shadowOf(popup).getTitle());
        assertEquals("Forbidden", shadowOf(popup).getMessage());
    }

    @Test
    public void pictureRowScrollsTheListToTheUser() {
        // DedicatedFollowingActivity adds the hiddenList strip with one picture per listed user.
        // The wait is for the RecyclerView to lay out both children before they are clicked.
        DedicatedFollowingActivity screen = start(DedicatedFollowingActivity.class, dedicated());
        ListView list = loaded(screen);
        RecyclerView pictures = screen.findViewById(R.id.hiddenList);
        assertEquals(View.VISIBLE, pictures.getVisibility());
        assertEquals(2, pictures.getAdapter().getItemCount());

        TestSupport.waitFor(() -> pictures.getChildCount() == 2);
        // Tapping picture n selects row n in the list, in either direction.
        pictures.getChildAt(1).findViewById(R.id.imageView).performClick();
        assertEquals(1, list.getSelectedItemPosition());
        pictures.getChildAt(0).findViewById(R.id.imageView).performClick();
        assertEquals(0, list.getSelectedItemPosition());
    }
}
