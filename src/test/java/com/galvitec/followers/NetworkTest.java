/*
 * Tests the network layer directly against a signed-in StandInServer: FetcherApi's cookie-based
 * reads, FeedItem parsing, NewsPullService posting recent items, and the request tasks built on
 * BaseNetworkApi and its relatives. setUp turns NewsPullService off and shrinks its static day and
 * iteration counts, so every test starts from the same settings whatever an earlier test set.
 * Asynchronous tasks are awaited with get and a ten-second limit, and server.posted shows what the
 * app sent.
 */
package com.galvitec.followers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galvitec.followers.Classes.User;
import com.galvitec.followers.Classes.sugar.Account;
import com.galvitec.followers.Helpers.GalvitecApp;
import com.galvitec.followers.Helpers.JsonUtils;
import com.galvitec.followers.Helpers.MetadataHolder;
import com.galvitec.followers.Helpers.UserService;
import com.galvitec.followers.Network.ApiCalls;
import com.galvitec.followers.Network.ApiException;
import com.galvitec.followers.Network.BaseNetworkApi;
import com.galvitec.followers.Network.BaseNetworkSyncApi;
import com.galvitec.followers.Network.FeedItem;
import com.galvitec.followers.Network.FeedMedia;
import com.galvitec.followers.Network.FetcherApi;
import com.galvitec.followers.Network.ListNetworkApi;
import com.galvitec.followers.Network.PostActivities;
import com.galvitec.followers.Network.StoriesNetworkApi;
import com.galvitec.followers.Network.UserFollowingsResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Path for activity posts; server.posted returns each posted body in order.
     */
    private static final String ACTIVITIES = "v2/instagram/activities";
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(true);
        TestSupport.pointAppAt(server);
        TestSupport.signIn();
        app = (Application) GalvitecApp.getAppContext();
        NewsPullService.SERVICE_ENABLE = false;
        NewsPullService.NUMBER_OF_DAYS_GO_BACK = 1;
        NewsPullService.NUMBER_OF_ITERATIONS = 1;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetcherReadsFollowingPagesAndFeedOverTheCookieSession() {
        FetcherApi fetcher = new FetcherApi(new ApiCalls(app));
        // An empty max id asks for the first page, and its next max id fetches the second. A null
        // next id on that page marks the end.
        UserFollowingsResponse first = fetcher.getFollowings(1001L, "");
        assertEquals("carla", first.getUsers().get(0).getUsername());
        assertEquals(2002L, first.getUsers().get(1).getId());
        UserFollowingsResponse next = fetcher.getFollowings(1001L, first.getNextMaxId());
        assertEquals("Eva Egger", next.getUsers().get(0).getFullName());
        assertNull(next.getNextMaxId());

        FeedMedia feed = fetcher.getFeed(2001L, "");
        FeedItem item = feed.getItems().get(0);
        assertEquals(2, feed.getNumResult());
        assertEquals(Arrays.asList("dan", "anna"), item.likers());
        assertEquals("Lovely light", item.comments().get(0).getText());
        assertEquals("photo", item.mediaTypeToString());
        assertEquals("http://127.0.0.1/pictures/30011.jpg", item.getImages().getBest());
        // Passing the second item's id as max id pages on to older items.
        FeedItem older = fetcher.getFeed(2001L, feed.getItems().get(1).getId()).getItems().get(0);
        assertEquals("video", older.mediaTypeToString());

        // Without session_cookies the fetcher cannot make the call and throws ApiException.
        app.getSharedPreferences("USER_PREFS", 0).edit().remove("session_cookies").commit();
        assertThrows(ApiException.class, () -> fetcher.getFeed(2001L, ""));
    }

    /**
     * Splices the raw JSON fragments in unchanged, so a test can give likers, comments and
     * candidates in any shape, including wrong ones.
     */
    private static FeedItem item(String likers, String comments, int type, String candidates) {
        return JsonUtils.fromJsonString(FeedItem.class, "{\"taken_at\":1,\"pk\":1,\"id\":\"1_1\",\"media_type\":" + type
                + ",\"top_likers\":" + likers + ",\"preview_comments\":" + comments
                + ",\"image_versions2\":{\"candidates\":" + candidates + "}}");
    }

    @Test
    public void feedItemRules() {
        // Likers come from an array. Of the mixed comment entries only the object becomes a
        // comment, media type 2 reads "video", and no candidates gives an empty best image.
        FeedItem listed = item("[\"ann\",\"ben\"]", "[\"x\",{\"pk\":1,\"text\":\"hi\",\"user_id\":2,"
                + "\"content_type\":\"comment\",\"created_at\":3},7]", 2, "[]");
        assertEquals(Arrays.asList("ann", "ben"), listed.likers());
        assertEquals(1, listed.comments().size());
        assertEquals("hi", listed.comments().get(0).getText());
        assertEquals("video", listed.mediaTypeToString());
        assertEquals("", listed.getImages().getBest());

        // A single string liker becomes a one-element list, null comments give an empty list, and
        // type 8 has no name so it gives "". Null likers give an empty list.
        FeedItem single = item("\"ann\"", "null", 8, "[]");
        assertEquals(Collections.singletonList("ann"), single.likers());
        assertTrue(single.comments().isEmpty());
        assertEquals("", single.mediaTypeToString());
        assertTrue(item("null", "[]", 1, "[]").likers().isEmpty());
    }

    /**
     * Parses the body of the given post as a JSON array and collects each entry's pk in posted
     * order.
     */
    private List<Long> postedPks(int post) throws Exception {
        JSONArray news = new JSONArray(server.posted(ACTIVITIES).get(post));
        List<Long> pks = new ArrayList<>();
        for (int i = 0; i < news.length(); i++) {
            pks.add(news.getJSONObject(i).getLong("pk"));
        }
        return pks;
    }

    @Test
    public void newsPullPostsTheFollowingsRecentItems() throws Exception {
        // With SERVICE_ENABLE false, initService starts nothing, and the service stops itself when
        // given a start command.
        GalvitecApp.initService(app);
        assertNull(shadowOf(app).getNextStartedService());
        NewsPullService disabled = Robolectric.buildService(NewsPullService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(disabled).isStoppedBySelf());

        // Enabled, with three days back and one iteration, the first post carries five items.
        // Running pullNews again with two iterations sends a second, separate body that also
        // includes 30013.
        NewsPullService.SERVICE_ENABLE = true;
        NewsPullService.NUMBER_OF_DAYS_GO_BACK = 3;
        GalvitecApp.initService(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NewsPullService.class.getName(), started.getComponent().getClassName());
        NewsPullService service = Robolectric.buildService(NewsPullService.class, started).create().startCommand(0, 1).get();
        TestSupport.waitFor(() -> !server.posted(ACTIVITIES).isEmpty());
        assertEquals(Arrays.asList(30011L, 30012L, 30021L, 30022L, 30031L), postedPks(0));

        NewsPullService.NUMBER_OF_ITERATIONS = 2;
        service.pullNews();
        assertEquals(Arrays.asList(30011L, 30012L, 30013L, 30021L, 30022L, 30031L), postedPks(1));
        assertEquals(2, server.posted(ACTIVITIES).size());
    }

    /**
     * A GET request map; a null responseRootKey returns the whole body.
     */
    private static Map<String, String> request(String path, String rootKey) {
        Map<String, String> request = new HashMap<>();
        request.put("method", "GET");
        request.put("path", path);
        request.put("responseRootKey", rootKey);
        return request;
    }

    /**
     * Settings carrying the signed-in id and token, plus extra keys given as key, value pairs. An
     * odd count would read past the end of the array.
     */
    private static Map<String, String> auth(String... more) {
        Map<String, String> settings = new HashMap<>();
        settings.put("instagram_id", TestSupport.USER_ID);
        settings.put("access_token", TestSupport.TOKEN);
        for (int i = 0; i < more.length; i += 2) {
            settings.put(more[i], more[i + 1]);
        }
        return settings;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject call(Map<String, String> request, Map<String, String> settings) throws Exception {
        // Runs the task and blocks up to ten seconds for its result.
        return new BaseNetworkApi().execute(request, settings).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void baseNetworkApiRootKeyWebAndErrors() throws Exception {
        // With a root key the object under it is returned; without one, the whole body. A 404
        // comes back as a JSONObject with ErrorCode and ErrorMessage rather than an exception, and
        // a missing root key gives null.
        assertEquals("carla", call(request("user/2001", "user"), auth()).getString("username"));
        assertEquals("carla", call(request("user/2001", null), auth()).getJSONObject("user").getString("username"));
        JSONObject error = call(request("no/such/path", null), auth());
        assertEquals(404, error.getInt("ErrorCode"));
        assertEquals("Not Found", error.getString("ErrorMessage"));
        assertNull(call(request("user/2001", "profile"), auth()));
        assertNull(call(request("oauth/done", null), auth("id", "1001")));

        // Moving the host to an unknown prefix makes plain requests 404. Adding a "web" entry
        // sends the same path to a base the server still answers.
        GalvitecApp.getMetadataHolder().setObject(MetadataHolder.SavedObject.API_HOST,
                server.apiBase().replace("/api/", "/elsewhere/"));
        Map<String, String> web = request("user/2001", "user");
        assertEquals(404, call(web, auth()).getInt("ErrorCode"));
        web.put("web", "");
        assertEquals("carla", call(web, auth()).getString("username"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void syncListStoriesAndActivitiesTasks() throws Exception {
        // BaseNetworkSyncApi.run returns its result directly, so here it runs on a pool thread and
        // is awaited. An error arrives in the same ErrorCode shape.
        JSONObject sync = CompletableFuture.supplyAsync(() ->
                new BaseNetworkSyncApi().run(request("user/2003", "user"), auth())).get(10, TimeUnit.SECONDS);
        assertEquals("eva", sync.getString("username"));
        JSONObject syncError = CompletableFuture.supplyAsync(() ->
                new BaseNetworkSyncApi().run(request("no/such/path", null), auth())).get(10, TimeUnit.SECONDS);
        assertEquals(404, syncError.getInt("ErrorCode"));

        // ListNetworkApi parses the "users" array into objects, and a root key the body lacks
        // gives null.
        assertEquals("dan", new ListNetworkApi().execute(request("followings/dedicated", "users"), auth())
                .get(10, TimeUnit.SECONDS).get(1).getUserName());
        assertNull(new ListNetworkApi().execute(request("followings/dedicated", "stats"), auth()).get(10, TimeUnit.SECONDS));

        // The stories holder carries the stories, the last id 3 and the query from settings. An
        // answer without stories gives an empty list, -1 and "".
        StoriesNetworkApi.StoriesHolder page = new StoriesNetworkApi().execute(request("stories", "stories"),
                auth("query", "a")).get(10, TimeUnit.SECONDS);
        assertEquals("s1", page.getStories().get(0).getId());
        assertEquals(3, page.getPaginationLastId());
        assertEquals("a", page.getQuery());
        StoriesNetworkApi.StoriesHolder bare = new StoriesNetworkApi().execute(request("activities/liker", "activities"),
                auth("following_id", "2004", "liker_id", "1001")).get(10, TimeUnit.SECONDS);
        assertTrue(bare.getStories().isEmpty());
        assertEquals(-1, bare.getPaginationLastId());
        assertEquals("", bare.getQuery());

        // PostActivities returns the response body on success and null for a 401 without a body.
        // Both bodies still reach the server, in order.
        assertTrue(new PostActivities().run("1001", "token-anna", "[{\"pk\":1}]").contains("\"received\":1"));
        assertNull(new PostActivities().run("1001", "wrong", "[]")); // a 401 with no body
        assertEquals(Arrays.asList("[{\"pk\":1}]", "[]"), server.posted(ACTIVITIES));
    }

    @Test
    public void accountRowsBackIsAccountExists() {
        // isAccountExists follows whether an Account row exists for the current user's id: false
        // before the save and true after it.
        UserService.setCurrentUser(new User("4242", "t", "", "", ""));
        assertNull(Account.getAccount("4242"));
        assertFalse(UserService.isAccountExists());
        new Account("4242", "zoe", "").save();
        assertEquals("zoe", Account.getAccount("4242").getUsername());
        assertTrue(UserService.isAccountExists());
    }
}
