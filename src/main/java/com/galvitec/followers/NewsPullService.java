package com.galvitec.followers;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import com.galvitec.followers.Helpers.GalvitecLogger;
import com.galvitec.followers.Network.ApiCalls;
import com.galvitec.followers.Network.Comment;
import com.galvitec.followers.Network.FeedItem;
import com.galvitec.followers.Network.FetcherApi;
import com.galvitec.followers.Network.PostActivities;
import com.galvitec.followers.Network.User;
import com.galvitec.followers.Network.UserFollowingsResponse;
import com.galvitec.followers.Tasks.TaskExecutorService;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls the recent feed items of every account the signed-in user follows and posts them with
 * PostActivities. BillingService sets the statics from the user's package.
 */
public class NewsPullService extends Service {
    public static int NUMBER_OF_DAYS_GO_BACK = 1;
    public static int NUMBER_OF_ITERATIONS = 1;
    public static boolean SERVICE_ENABLE = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!SERVICE_ENABLE) {
            stopSelf();
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                pullNews();
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * Does the whole pull on the calling thread.
     */
    public void pullNews() {
        TaskExecutorService taskExecutorService = TaskExecutorService.get(this);
        if (taskExecutorService == null) {
            return;
        }
        try {
            long uid = Long.parseLong(taskExecutorService.getUid());
            FetcherApi fetcherApi = new FetcherApi(new ApiCalls(this));
            long oldest = System.currentTimeMillis() / 1000 - NUMBER_OF_DAYS_GO_BACK * 24L * 60 * 60;
            JSONArray news = new JSONArray();
            String maxId = "";
            do {
                UserFollowingsResponse followings = fetcherApi.getFollowings(uid, maxId);
                for (User user : followings.getUsers()) {
                    addRecentItems(fetcherApi, user, oldest, news);
                }
                maxId = followings.getNextMaxId();
            } while (!TextUtils.isEmpty(maxId));

            if (news.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("USER_PREFS", MODE_PRIVATE);
                new PostActivities().run(prefs.getString("id", null), prefs.getString("access_token", null), news.toString());
            }
        } catch (JSONException | RuntimeException e) {
            GalvitecLogger.exception(e);
        }
    }

    /**
     * Reads up to NUMBER_OF_ITERATIONS feed pages of the user, keeping items taken at or after
     * oldest (epoch seconds). Paging stops at an empty page or a page holding an older item.
     */
    private void addRecentItems(FetcherApi fetcherApi, User user, long oldest, JSONArray news) throws JSONException {
        String maxId = "";
        for (int i = 0; i < NUMBER_OF_ITERATIONS; i++) {
            List<FeedItem> items = fetcherApi.getFeed(user.getId(), maxId).getItems();
            if (items.isEmpty()) {
                return;
            }
            boolean reachedOlder = false;
            for (FeedItem item : items) {
                if (item.getTakenAt() < oldest) {
                    reachedOlder = true;
                } else {
                    news.put(toJson(user, item));
                }
            }
            if (reachedOlder) {
                return;
            }
            maxId = items.get(items.size() - 1).getId();
        }
    }

    private JSONObject toJson(User user, FeedItem item) throws JSONException {
        JSONArray comments = new JSONArray();
        for (Comment comment : item.comments()) {
            comments.put(comment.getText());
        }
        JSONObject json = new JSONObject();
        json.put("user_id", user.getId());
        json.put("username", user.getUsername());
        json.put("pk", item.getPk());
        json.put("id", item.getId());
        json.put("taken_at", item.getTakenAt());
        json.put("media_type", item.mediaTypeToString());
        json.put("image", item.getImages().getBest());
        json.put("likers", new JSONArray(item.likers()));
        json.put("comments", comments);
        return json;
    }
}
