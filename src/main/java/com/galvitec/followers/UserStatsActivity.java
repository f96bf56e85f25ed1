/*
 * Shows one user's stats: a round profile picture, the username, a horizontal list of stories, and
 * total view and skip counts. When the fullStat extra holds a FullStat JSON, it is parsed and
 * shown at once. When that extra is empty, GalvitecApiMethods.getFullUserStat is called with the
 * instagram_id extra, and its reply comes back through OnApiFinish. The spinner layout stays
 * visible until loadStats has filled the views, and the activity finishes at once when neither
 * source is given.
 */
package com.galvitec.followers;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvitec.followers.Adapters.UserStoryListAdapter;
import com.galvitec.followers.Classes.FullStat;
import com.galvitec.followers.Helpers.JsonUtils;
import com.galvitec.followers.Helpers.GalvitecApiActivity;
import com.galvitec.followers.Helpers.GalvitecApiMethods;
import com.galvitec.followers.Helpers.GalvitecLogger;
import com.galvitec.followers.Views.FixedRecyclerView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStatsActivity extends AppCompatActivity implements GalvitecApiActivity {

    private RelativeLayout spinner;
    private ImageView profilePicture;
    private TextView userName;
    private FixedRecyclerView stories;
    private UserStatsActivity activity;
    private TextView viewCount;
    private TextView skipCount;
    private TextView storiesEmptyView;
    private GalvitecLogger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_stats_activity);
        activity = this;
        Intent intent = getIntent();
        // 0 is the default when the extra is absent, and the checks below treat it as no id.
        Long instagramId = intent.getLongExtra("instagram_id", 0l);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.galvitec_icon_small);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.linear_gardient));

        String fullStatJson = intent.getStringExtra("fullStat");

        profilePicture = findViewById(R.id.ProfileImageView);
        userName = findViewById(R.id.userNameTitle);
        stories = findViewById(R.id.storiesRecyclerView);
        viewCount = findViewById(R.id.viewCount);
        skipCount = findViewById(R.id.skipCount);
        storiesEmptyView = findViewById(R.id.stories_empty_view);
        spinner = findViewById(R.id.spinnerLayout);
        spinner.setVisibility(View.VISIBLE);

        logger = new GalvitecLogger("UserStatsActivity");

        // With no source at all the activity logs and finishes; the return keeps the rest of
        // onCreate from running on a finishing activity.
        if(TextUtils.isEmpty(fullStatJson) && instagramId == 0){
            logger.e("no full stat received on UserStatsActivity");
            finish();
            return;
        }
        // When both extras are given, the JSON string wins and no request is made.
        if(TextUtils.isEmpty(fullStatJson)){
            GalvitecApiMethods.getFullUserStat(activity, instagramId);
        }
        else{
            FullStat fullStat = JsonUtils.fromJsonString(FullStat.class, fullStatJson);
            loadStats(fullStat);
        }
    }

    private void loadStats(FullStat fullStat) {
        Transformation transformation = new CropCircleTransformation();
        try {

            // Any exception thrown while starting this load makes the catch load a fixed fallback
            // image URL instead.
            Picasso.get().load(fullStat.getProfile_picture())
                    .transform(transformation).into(profilePicture);
        } catch (Exception ex) {
            Picasso.get().load("http://scontent.cdninstagram.com/t51.2885-19/s150x150/17437877_1500920729932850_1638595036343959552_a.jpg")
                    .transform(transformation).into(profilePicture);
        }

        setTitle(fullStat.getUsername() + " Stats");
        userName.setText(fullStat.getUsername());
        // Nested scrolling is disabled so the stories list does not take part in its parent's
        // nested scrolling.
        stories.setNestedScrollingEnabled(false);
        stories.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        final UserStoryListAdapter mAdapter = new UserStoryListAdapter(this, fullStat.getStories());
        stories.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // An empty stories list is swapped for storiesEmptyView. Both visibilities are set in each
        // branch, so a later call from OnApiFinish leaves them consistent.
        if(fullStat.getStories().isEmpty()){
            stories.setVisibility(View.GONE);
            storiesEmptyView.setVisibility(View.VISIBLE);
        }
        else{
            stories.setVisibility(View.VISIBLE);
            storiesEmptyView.setVisibility(View.GONE);
        }


        viewCount.setText(String.valueOf(fullStat.getTotal_viewing_count()));
        skipCount.setText(String.valueOf(fullStat.getTotal_skiping_count()));

        // Hiding the spinner is the last step, after every view has its data.
        spinner.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void OnApiFinish(int requestCode, boolean success, JSONObject result) {
        try {
            // Only request code 9013 is handled, and loadStats runs only when the call succeeded
            // and the stat field is present and not null. In any other case the screen, spinner
            // included, is left as it was.
            if (requestCode == 9013) {
                if (result.has("stat") && success && !result.isNull("stat")) {
                    loadStats(JsonUtils.fromJsonString(FullStat.class, result.getString("stat")));
                }
            }
        }  catch (JSONException e) {
            // A JSON error reading stat is logged and the screen is left unchanged.
            GalvitecLogger.exception(e);
        }
    }
}
