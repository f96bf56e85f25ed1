/*
 * Runs UserStatsActivity, ActivitiesLikerActivity and StoriesStatsListActivity against the local
 * StandInServer after TestSupport has signed in. Each test starts a screen through Robolectric,
 * then uses TestSupport.waitFor to drive the main looper until background requests have answered
 * and the spinner hides. Private framework fields with no public accessor, such as the refresh
 * listener and the list's position scroller, are read through the field helper. The package-level
 * helpers start, text, shown, field and statsList are shared; PurchaseTest builds its activity
 * with statsList.
 */
package com.galvitec.followers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.galvitec.followers.Classes.InstagramUser;
import com.galvitec.followers.Helpers.JsonUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.StandInServer;

/** The stats screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Stopped in tearDown and, in some tests, earlier on purpose to make requests fail.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(false);
        TestSupport.pointAppAt(server);
        TestSupport.signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() runs create, start, resume and makes the window visible, so views are laid out when
     * the test reads them.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the raw visibility constant, compared against View.VISIBLE or View.GONE.
     */
    static int shown(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, which is why callers pass
     * AbsListView or SwipeRefreshLayout rather than the runtime class.
     */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Checks the user header and counts as strings, then that the story row is visible with the
     * expected item count while the empty view and spinner are gone.
     */
    private static void assertStat(Activity screen, String name, String views, String skips, int stories) {
        View root = screen.getWindow().getDecorView();
        assertEquals(name, text(root, R.id.userNameTitle));
        assertEquals(views, text(root, R.id.viewCount));
        assertEquals(skips, text(root, R.id.skipCount));
        RecyclerView row = screen.findViewById(R.id.storiesRecyclerView);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(stories, row.getAdapter().getItemCount());
        assertEquals(View.GONE, shown(root, R.id.stories_empty_view));
        assertEquals(View.GONE, shown(root, R.id.spinnerLayout));
    }

    @Test
    public void userStatsFromExtraOrFetchedById() {
        UserStatsActivity given = start(UserStatsActivity.class, new Intent().putExtra("fullStat",
                "{\"instagram_id\":2001,\"username\":\"carla\",\"profile_picture\":\"http://127.0.0.1/c.jpg\","
                        + "\"stories\":[{\"id\":\"s1\",\"image\":\"http://127.0.0.1/s1.jpg\",\"taken_at\":1700000000,"
                        + "\"viewed\":true}],\"total_viewing_count\":7,\"total_skiping_count\":2}"));
        assertStat(given, "carla", "7", "2", 1);
        assertEquals("carla Stats", given.getTitle().toString());

        UserStatsActivity fetched = start(UserStatsActivity.class, new Intent().putExtra("instagram_id", 2001L));
        View spinner = fetched.findViewById(R.id.spinnerLayout);
        // The fetch runs in the background; the spinner hiding marks that the answer has been
        // applied.
        TestSupport.waitFor(() -> spinner.getVisibility() == View.GONE);
        assertStat(fetched, "carla", "3", "1", 4);
    }

    @Test
    public void noStoriesShowTheEmptyTextAndNoExtraCloses() {
        UserStatsActivity empty = start(UserStatsActivity.class, new Intent().putExtra("fullStat",
                "{\"instagram_id\":2004,\"username\":\"finn\",\"total_viewing_count\":0,\"total_skiping_count\":0}"));
        assertEquals(View.GONE, empty.findViewById(R.id.storiesRecyclerView).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.stories_empty_view).getVisibility());

        assertTrue(start(UserStatsActivity.class, new Intent()).isFinishing());
    }

    /**
     * Reads the user name from whichever dialog opened last, so each click below is checked right
     * after it happens.
     */
    private static String dialogUser() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialogUserName);
    }

    @Test
    public void likerPhotosFillTheScreenAndRefresh() throws Exception {
        InstagramUser carla = new InstagramUser(new JSONObject("{\"id\":\"2001\",\"username\":\"carla\","
                + "\"full_name\":\"Carla Costa\",\"profile_picture\":\"http://127.0.0.1/pictures/carla.jpg\"}"));
        ActivitiesLikerActivity screen = start(ActivitiesLikerActivity.class, new Intent()
                .putExtra("following_instagram_user", JsonUtils.toJsonString(carla))
                .putExtra("liker_instagram_id", "2002"));
        View root = screen.getWindow().getDecorView();
        TestSupport.waitFor(() -> shown(root, R.id.spinnerLayout) == View.GONE);
        assertEquals("carla liked 3 photos of dan", text(root, R.id.title));
        ListView pictures = screen.findViewById(R.id.myListView);
        assertEquals(3, pictures.getAdapter().getCount());

        // Clicking a picture or the followed user's image opens a dialog for that user at once.
        // The liker's image opens one only after the liker has been fetched, hence the wait.
        pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.image).performClick();
        assertEquals("carla", dialogUser());
        screen.findViewById(R.id.ProfileImageView).performClick();
        assertEquals("carla", dialogUser());
        screen.findViewById(R.id.likerImageView).performClick();
        TestSupport.waitFor(() -> "dan".equals(dialogUser()));

        // dan no longer likes carla's oldest photo; pulling to refresh shows it
        ((ArrayNode) server.user("2001").get("feed").get(3).get("likers")).removeAll();
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeContainer);
        // Calling onRefresh directly does not turn the indicator on, so it is set first; the wait
        // then proves the screen turned it off when loading ended.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, swipe, "mListener")).onRefresh();
        TestSupport.waitFor(() -> !swipe.isRefreshing());
        assertEquals("carla liked 2 photos of dan", text(root, R.id.title));
        assertEquals(2, pictures.getAdapter().getCount());

        server.stop(); // a refresh with no answer still ends the refresh indicator
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, swipe, "mListener")).onRefresh();
        TestSupport.waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void missingExtrasShowInvalidParamAndClose() {
        // Android stops after onCreate when it finishes there, so only create runs
        ActivitiesLikerActivity screen = Robolectric.buildActivity(ActivitiesLikerActivity.class,
                new Intent().putExtra("liker_instagram_id", "2002")).create().get();
        assertEquals(screen.getString(R.string.invalid_param), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /**
     * Opens the list in the FOLLOWINGS scope. userStat is JSON of the user to scroll to, or null
     * for none.
     */
    static StoriesStatsListActivity statsList(String userStat) {
        return start(StoriesStatsListActivity.class, new Intent().putExtra("title", "Stories")
                .putExtra("scope", "FOLLOWINGS").putExtra("userStat", userStat));
    }

    /**
     * Tab pages are read by their position in the fragment manager's list: 0 is the total page and
     * 1 the weekly page.
     */
    private static View page(StoriesStatsListActivity screen, int index) {
        return screen.getSupportFragmentManager().getFragments().get(index).getView();
    }

    @Test
    public void tabsListTheScopeScrollToTheUserAndOpenARow() throws Exception {
        StoriesStatsListActivity screen = statsList("{\"instagram_id\":2002,\"username\":\"dan\"}");
        ListView total = page(screen, 0).findViewById(R.id.myListView);
        ListView weekly = page(screen, 1).findViewById(R.id.myListView);
        // Both tabs load independently, so the test waits until each list has an adapter.
        TestSupport.waitFor(() -> total.getAdapter() != null && weekly.getAdapter() != null);
        assertEquals(View.GONE, shown(page(screen, 0), R.id.spinnerLayout));
        // carla viewed three of anna's stories, two of them this week; dan and eva follow
        assertEquals(3, total.getCount());
        assertEquals(3, weekly.getCount());
        // Row 0 is the top viewer, with 3 views and 1 skip in total and 2 views in the weekly tab.
        View first = total.getAdapter().getView(0, null, total);
        assertEquals("carla", text(first, R.id.username));
        assertEquals("3", text(first, R.id.viewCount));
        assertEquals("1", text(first, R.id.skipCount));
        assertEquals("2", text(weekly.getAdapter().getView(0, null, weekly), R.id.viewCount));

        // The scroll to the requested user is posted with a delay, so 500 ms of looper time is run
        // first. Only the total list then has a position scroller, aimed at row 1; the weekly list
        // never scrolled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Object scroller = field(AbsListView.class, total, "mPositionScroller");
        assertEquals(1, field(scroller.getClass(), scroller, "mTargetPos"));
        assertNull(field(AbsListView.class, weekly, "mPositionScroller"));

        // Clicking row 1 opens UserStatsActivity with that row's instagram_id, 2002, which is the
        // id from the userStat extra.
        total.getAdapter().getView(1, null, total).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserStatsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2002L, opened.getLongExtra("instagram_id", 0));
    }

    @Test
    public void failedCallHidesTheSpinnerAndShowsTheEmptyView() {
        server.stop();
        View total = page(statsList(null), 0);
        TestSupport.waitFor(() -> shown(total, R.id.spinnerLayout) == View.GONE);
        assertEquals(View.VISIBLE, shown(total, R.id.emptyLayout));
    }
}
