/*
 * Shows a user-statistics list split into swipeable tabs, one per entry in timings, for the scope
 * and optional highlighted user passed in the opening Intent. onCreate reads the "title", "scope"
 * and "userStat" extras, starts in-app billing setup and installs a pager adapter. That adapter
 * builds a StoryStatsTimeFragment per tab, with those extras as arguments. Each fragment requests
 * stats for its scope and timing and fills its list in OnApiFinish. The activity's IabHelper
 * serves subscription purchases through doPurchase and onActivityResult, and onDestroy disposes
 * it.
 */
package com.galvitec.followers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.galvitec.followers.Adapters.UserStatsListAdapter;
import com.galvitec.followers.Classes.UserStat;
import com.galvitec.followers.Helpers.BillingService;
import com.galvitec.followers.Helpers.JsonUtils;
import com.galvitec.followers.Helpers.GalvitecApiActivity;
import com.galvitec.followers.Helpers.GalvitecApiMethods;
import com.galvitec.followers.Helpers.GalvitecApp;
import com.galvitec.followers.Helpers.GalvitecLogger;
import com.galvitec.followers.Helpers.MessagesHelper;
import com.galvitec.followers.Helpers.PurchaseActivity;
import com.galvitec.followers.Helpers.UserService;
import com.galvitec.followers.util.IabHelper;
import com.galvitec.followers.util.IabResult;
import com.galvitec.followers.util.Inventory;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoriesStatsListActivity extends AppCompatActivity implements PurchaseActivity, GalvitecApiActivity {

    /**
     * Points at this same instance; BillingService and doPurchase read it.
     */
    public AppCompatActivity activity;

    /**
     * Each entry must be the exact name of a GalvitecApiMethods.StatTiming constant, because the
     * fragment passes it to valueOf. The order sets the tab order and the length sets the page
     * count.
     */
    private static final String[] timings = {"TOTAL", "WEEKLY"};

    private TimingPagerAdapter timingCollectionPagerAdapter;
    private ViewPager timingViewPager;
    /**
     * Copied from the Intent in onCreate and read later by TimingPagerAdapter.getItem, so they are
     * null when the extras are absent.
     */
    private String scope;
    private String userStatStr;

    /**
     * Created in initInAppPurchase and set to null in onDestroy; doPurchase and onActivityResult
     * use it without a null check.
     */
    private IabHelper mHelper;

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    private IabHelper.QueryInventoryFinishedListener mQueryFinishedListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent openerIntent = getIntent();
        // Set before initInAppPurchase runs, because BillingService.getInstance(activity) is
        // called there.
        activity = this;

        final String title = openerIntent.getStringExtra("title");
        scope = openerIntent.getStringExtra("scope");
        userStatStr = openerIntent.getStringExtra("userStat");

        setContentView(R.layout.activity_stories_stats);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.galvitec_icon_small);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.linear_gardient));

        setTitle(title);
        initInAppPurchase();

        // The adapter is built after scope and userStatStr are assigned, since getItem reads them
        // when pages are created.
        timingCollectionPagerAdapter = new TimingPagerAdapter(getSupportFragmentManager());
        timingViewPager = findViewById(R.id.pager);
        timingViewPager.setAdapter(timingCollectionPagerAdapter);


    }

    private void initInAppPurchase() {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // Setup reports through the listener: a failure is only logged, while success queries the
        // inventory for all BillingService.ALL_PACKAGES, passing the same list as both item and
        // subscription SKUs.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("DEBUG", "Problem setting up In-app Billing: " + result);
                } else {
                    List<String> additionalSkuList = Arrays.asList(BillingService.ALL_PACKAGES);
                    try {
                        // If another IabHelper operation is already running this throws, and the
                        // query is logged and skipped rather than retried.
                        mHelper.queryInventoryAsync(true, additionalSkuList, additionalSkuList, mQueryFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        GalvitecLogger.exception(e);
                    }
                }
            }

        });
        // The purchase listener comes from BillingService with this activity as the
        // PurchaseActivity; doPurchase hands it to the purchase flow.
        mPurchaseFinishedListener = BillingService.getInstance(activity).getPurchaseListener(this);
        mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes the activity instead of navigating to a parent screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void afterTaskResult() {

    }

    /**
     * The map is not read; refreshList and takeTask() both end here with an empty HashMap, which
     * leads straight to afterTaskResult.
     */
    protected void takeTask(Map<String, String> taskData) {
        afterTaskResult();
    }

    private void refreshList() {
        takeTask();
    }

    protected void takeTask() {
        takeTask(new HashMap<String, String>());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dispose can throw while an async operation is in progress; that is ignored and mHelper
        // is cleared either way.
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException ignored) {
            }
        }
        mHelper = null;

    }


    @Override
    public void onPurchaseError(IabResult result) {
    }

    @Override
    public void onPurchaseSuccess(JSONObject purchaseVariablesObject) {

    }

    @Override
    public void doPurchase(String purchaseDeal) {
        try {
            // Starts a subscription purchase for the given SKU with the current user's id as extra
            // data; the result arrives in onActivityResult, which forwards it to mHelper.
            mHelper.launchSubscriptionPurchaseFlow(((StoriesStatsListActivity) activity), purchaseDeal, 10001, mPurchaseFinishedListener, UserService.getCurrentUser().getId());
        } catch (IabHelper.IabAsyncInProgressException e) {
            GalvitecLogger.exception(e);
        }

    }

    @Override
    public void OnApiFinish(int apiCode, boolean success, JSONObject response) {

        // Only failures are acted on here, by showing a connection error.
        if (!success) {
            MessagesHelper.ShowConnactionError(activity);
        }
    }


    /**
     * One tab's list: it fetches stats on every resume or pull-to-refresh and rebuilds its adapter
     * from each matching reply.
     */
    public static class StoryStatsTimeFragment extends Fragment implements GalvitecApiActivity {

        /**
         * The TIMING and SCOPE values must be exact enum constant names, because takeTask passes
         * them to valueOf, which throws on an unknown name or on null.
         */
        public static final String TIMING = "Timing";
        private static final String SCOPE = "Scope";
        public static final String USER_STAT = "userStat";
        private UserStatsListAdapter adapter;

        private String timing;
        private String scope;
        private ListView statsList;
        private SwipeRefreshLayout swipeContainer;
        private RelativeLayout loader;
        private RelativeLayout emptyLayout;
        private ToolTipRelativeLayout toolTip;
        /**
         * The user to scroll to after the first TOTAL reply; it is cleared afterwards so later
         * refreshes keep their scroll position.
         */
        private UserStat userStat;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.story_stats_list, container, false);

            Bundle args = getArguments();


            toolTip = rootView.findViewById(R.id.tooltipRelativeLayout);

            loader = rootView.findViewById(R.id.spinnerLayout);
            // The spinner stays visible until the first reply reaches onTaskFinish.
            loader.setVisibility(View.VISIBLE);
            emptyLayout = rootView.findViewById(R.id.emptyLayout);
            swipeContainer = rootView.findViewById(R.id.swipeContainer);

            statsList = rootView.findViewById(R.id.myListView);
            // With an empty adapter the ListView shows emptyLayout instead of rows.
            statsList.setEmptyView(emptyLayout);


            timing = args.getString(TIMING);
            scope = args.getString(SCOPE);
            userStat = null;
            String userStatData = args.getString(USER_STAT);
            // A missing or empty extra leaves userStat null, so no scrolling happens.
            if (!TextUtils.isEmpty(userStatData)) {
                userStat = JsonUtils.fromJsonString(UserStat.class, userStatData);
            }

            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    takeTask();
                }
            });

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reloads on every resume, so returning to a page always refetches its data.
            takeTask();
        }

        @NonNull
        private UserStatsListAdapter getNewAdapter(ArrayList<UserStat> stats) {
            // getActivity is null once the fragment is detached, so a late reply falls back to the
            // application context.
            Context context = getActivity();
            if (context == null) {
                context = GalvitecApp.getAppContext();
            }
            return new UserStatsListAdapter(context, R.layout.story_stats_list_layout, stats);
        }

        private void takeTask() {
            GalvitecApiMethods.getUserStats(this, GalvitecApiMethods.StatScope.valueOf(this.scope), GalvitecApiMethods.StatTiming.valueOf(this.timing));
        }

        private void onTaskFinish() {
            // Called on both the success and the failure path, so the swipe indicator and the
            // spinner never stay on after a reply.
            swipeContainer.setRefreshing(false);
            loader.setVisibility(View.GONE);
        }

        @Override
        public void OnApiFinish(int apiCode, boolean success, JSONObject response) {
            // Only replies tagged 9012 are handled; any other code is ignored.
            if (apiCode == 9012) {
                try {
                    // On failure or a missing "stats" key, only the spinners stop and the current
                    // list stays as it was.
                    if (success && response.has("stats")) {
                        ArrayList<UserStat> stats = JsonUtils.fromJsonString(new TypeReference<ArrayList<UserStat>>() {
                        }, response.get("stats").toString());
                        // A null parse result becomes an empty list, so the empty view is shown.
                        if (stats == null) {
                            stats = new ArrayList<UserStat>();
                        }
                        adapter = getNewAdapter(stats);
                        statsList.setAdapter(adapter);
                        onTaskFinish();
                        // getString throws JSONException when "timing" is absent; the list is
                        // already set and the spinner hidden by then, so only the scroll is lost.
                        String timingResponseStr = response.getString("timing");
                        // Only a TOTAL reply triggers the scroll. For example, the WEEKLY tab's
                        // fragment gets replies with timing WEEKLY, so it never scrolls and keeps
                        // its own userStat.
                        if (userStat != null && (GalvitecApiMethods.StatTiming.valueOf(timingResponseStr)).equals(GalvitecApiMethods.StatTiming.TOTAL)) {
                            scrollToUserIfExists(userStat);
                            userStat = null;
                        }
                    } else {
                        onTaskFinish();
                    }
                } catch (JSONException e) {
                    GalvitecLogger.exception(e);
                }
            }
        }

        private void scrollToUserIfExists(UserStat userItem) {
            // A negative position, as when the user is not in the list, falls back to 0, so the
            // list scrolls to the top.
            int pos = adapter.getPosition(userItem);
            final int topPosition;
            if (pos < 0) {
                topPosition = 0;
            } else {
                topPosition = pos;
            }
            // The scroll is posted to run 500 ms later, after the new adapter has been set on the
            // list.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    statsList.smoothScrollToPositionFromTop(topPosition, 0);
                }
            }, 500);
        }
    }


    /**
     * Not static, so each page reads the activity's current scope, userStatStr and the shared
     * timings array.
     */
    public class TimingPagerAdapter extends FragmentStatePagerAdapter {
        public TimingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Each page gets a new fragment whose arguments carry its timing; for example, i = 1
            // gives "WEEKLY".
            Fragment fragment = new StoryStatsTimeFragment();
            Bundle args = new Bundle();
            args.putString(StoryStatsTimeFragment.TIMING, timings[i]);
            args.putString(StoryStatsTimeFragment.SCOPE, scope);
            args.putString(StoryStatsTimeFragment.USER_STAT, userStatStr);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return timings.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is the raw constant name, such as "TOTAL".
            return timings[position];
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, whatever its request code, and mHelper must still be non-null
        // at this point.
        mHelper.handleActivityResult(requestCode, resultCode, data);

    }

}
