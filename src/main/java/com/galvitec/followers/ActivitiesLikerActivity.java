package com.galvitec.followers;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitec.followers.Adapters.LikePictureAdapter;
import com.galvitec.followers.Classes.ActivityLiker;
import com.galvitec.followers.Classes.ImageWithTime;
import com.galvitec.followers.Classes.InstagramUser;
import com.galvitec.followers.Dialogs.DialogHelper;
import com.galvitec.followers.Helpers.JsonUtils;
import com.galvitec.followers.Helpers.GalvitecApiActivity;
import com.galvitec.followers.Helpers.GalvitecApiMethods;
import com.galvitec.followers.Helpers.MessagesHelper;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.squareup.picasso.Picasso;

import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.json.JSONObject;

/**
 * Shows the photos of a followed user that one liker has liked. The data loads on every resume and
 * on pull-to-refresh, and is applied when API result 9017 arrives.
 */
public class ActivitiesLikerActivity extends AppCompatActivity implements GalvitecApiActivity {

    private AppCompatActivity activity;

    private ToolTipRelativeLayout toolTip;

    private InstagramUser followingInstagramUser;

    private String likerId;

    private ImageView profileImageView;

    private ImageView likerImageView;

    private TextView title;

    private ListView pictureList;

    private RelativeLayout emptyLayout;

    private SwipeRefreshLayout swipeContainer;

    private RelativeLayout spinnerLayout;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities_liker);
        Intent intent = getIntent();
        String jsonFollowingInstagramUser = intent.getStringExtra("following_instagram_user");
        this.likerId = intent.getStringExtra("liker_instagram_id");
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.galvitec_icon_small);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.linear_gardient));
        // Both extras are required. Calling finish() inside onCreate skips onStart and onResume,
        // so takeTask never runs with a null followingInstagramUser or likerId.
        if (TextUtils.isEmpty(jsonFollowingInstagramUser) || TextUtils.isEmpty(this.likerId)) {
            MessagesHelper.showMessage(this, this.getString(R.string.invalid_param));
            this.finish();
            return;
        }
        followingInstagramUser = JsonUtils.fromJsonString(InstagramUser.class, jsonFollowingInstagramUser);
        activity = this;
        setTitle(followingInstagramUser.getUserName() + " " + this.getString(R.string.favorites));
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.galvitec_icon_small);

        profileImageView = findViewById(R.id.ProfileImageView);

        likerImageView = findViewById(R.id.likerImageView);

        title = findViewById(R.id.title);
        toolTip = findViewById(R.id.tooltipRelativeLayout);
        emptyLayout = findViewById(R.id.emptyLayout);
        pictureList = findViewById(R.id.myListView);
        // When the adapter has no rows, the list is replaced by emptyLayout.
        pictureList.setEmptyView(emptyLayout);

        swipeContainer = findViewById(R.id.swipeContainer);
        spinnerLayout = findViewById(R.id.spinnerLayout);
        // The spinner stays up until a usable 9017 result reaches afterTaskResult.
        spinnerLayout.setVisibility(View.VISIBLE);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                takeTask();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // This reloads on every resume, including the first one right after onCreate, so returning
        // from another screen refreshes the list.
        takeTask();

    }

    private void takeTask() {
        // The reply comes back through OnApiFinish.
        GalvitecApiMethods.getActivitiesLiker(this, this.followingInstagramUser.getId(), this.likerId);
    }


    @NonNull
    private LikePictureAdapter getImageWithTimeAdapter(List<ImageWithTime> activities) {

        return new LikePictureAdapter(activity, R.layout.image_with_time_list_layout, activities, this.followingInstagramUser);
    }

    @Override
    public void OnApiFinish(int requestCode, boolean success, final JSONObject galvitecApiResult) {
        // A failed call changes nothing on screen but ends the spinner and the swipe indicator.
        if (!success) {
            afterTaskResult();
            return;
        }
        // Other request codes are ignored; a reply without an "activities" key only ends loading.
        if (requestCode == 9017) {
            if (galvitecApiResult.has("activities")) {
                // The whole reply is parsed into ActivityLiker, not only the "activities" array.
                final ActivityLiker activityLiker = JsonUtils.fromJsonString(ActivityLiker.class, galvitecApiResult.toString());

                // Tapping the followed user's picture opens its image dialog with an app-scheme
                // profile link built from the user name.
                Picasso.get().load(this.followingInstagramUser.getProfilePicture()).transform(new CropCircleTransformation()).into(profileImageView);
                profileImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.openUserImageDialog(
                                activity,
                                followingInstagramUser.getProfilePicture(),
                                "http://instagram.com/_u/" + followingInstagramUser.getUserName(),
                                followingInstagramUser);
                    }
                });
                // Tapping the liker's picture builds the link from the liker's username and passes
                // only the liker's id.
                Picasso.get().load(activityLiker.getLikerProfilePicture()).transform(new CropCircleTransformation()).into(likerImageView);
                likerImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.openUserImageDialog(
                                activity,
                                activityLiker.getLikerProfilePicture(),
                                DialogHelper.urlFromUsername(activityLiker.getLikerUsername()),
                                activityLiker.getLikerId());
                    }
                });
                title.setText(buildTitle(activityLiker));

                // Each refresh replaces the adapter rather than updating it in place.
                pictureList.setAdapter(getImageWithTimeAdapter(activityLiker.getActivities()));

            }
            afterTaskResult();
        }
    }

    /**
     * With following "anna", 3 activities and liker "ben", this gives "anna <liked> 3 <photo_of>
     * ben", where the bracketed parts are the string resources.
     */
    private String buildTitle(ActivityLiker activityLiker) {
        return new StringBuffer()
                .append(activityLiker.getFollowingUsername())
                .append(" ")
                .append(this.activity.getString(R.string.liked))
                .append(" ")
                .append(activityLiker.getActivities().size())
                .append(" ")
                .append(this.activity.getString(R.string.photo_of))
                .append(" ")
                .append(activityLiker.getLikerUsername()).toString();
    }

    /**
     * This runs after every answer to a call. It hides the first-load spinner and ends any
     * swipe refresh.
     */
    protected void afterTaskResult() {
        spinnerLayout.setVisibility(View.GONE);
        this.swipeContainer.setRefreshing(false);

    }
}
