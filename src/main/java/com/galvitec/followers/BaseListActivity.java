/*
 * Shows a spinner and requests a list of users through ListNetworkApi. The request uses the
 * intent's "path" and "responseRootKey" extras and the signed-in user's auth settings. The result
 * fills a ListView through BaseListAdapter, and the spinner is hidden whatever the outcome.
 * Subclasses extend the screen in onUsersLoaded, which runs after the adapter is attached. Follow
 * changes come back through ToggleFollow, which edits the shared users list in place; failed
 * follow calls reach OnApiFinish. users and adapter stay null until a load succeeds.
 */
package com.galvitec.followers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.galvitec.followers.Adapters.BaseListAdapter;
import com.galvitec.followers.Classes.InstagramUser;
import com.galvitec.followers.Dialogs.DialogHelper;
import com.galvitec.followers.Helpers.GalvitecApiActivity;
import com.galvitec.followers.Helpers.GalvitecApiMethods;
import com.galvitec.followers.Helpers.MessagesHelper;
import com.galvitec.followers.Network.ListNetworkApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lists the InstagramUsers the backend returns for the "path" extra, read from the
 * "responseRootKey" array, with follow / unfollow buttons.
 */
public class BaseListActivity extends AppCompatActivity implements GalvitecApiActivity {

    /**
     * Shared with the adapter and subclasses: ToggleFollow edits items in place, and
     * DedicatedFollowingActivity looks positions up in it.
     */
    protected ArrayList<InstagramUser> users;
    protected ListView listView;
    private BaseListAdapter adapter;
    private RelativeLayout spinnerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_list);
        listView = findViewById(R.id.myListView);
        spinnerLayout = findViewById(R.id.spinnerLayout);
        // Stays visible until onPostExecute, which hides it on both success and failure.
        spinnerLayout.setVisibility(View.VISIBLE);
        loadUsers();
    }

    private void loadUsers() {
        Intent intent = getIntent();
        Map<String, String> params = new HashMap<>();
        // The extras are passed as given; a missing extra puts a null value in the map.
        params.put("path", intent.getStringExtra("path"));
        params.put("method", "GET");
        params.put("responseRootKey", intent.getStringExtra("responseRootKey"));
        // Auth values are read at request time from the current signed-in user.
        Map<String, String> settings = GalvitecApiMethods.authSettings();

        new ListNetworkApi() {
            @Override
            protected void onPostExecute(ArrayList<InstagramUser> result) {
                spinnerLayout.setVisibility(View.GONE);
                // A null result means the request failed. Only an error popup is shown, and users
                // and adapter stay null, so ToggleFollow relies on a successful load.
                if (result == null) {
                    MessagesHelper.ShowConnactionError(BaseListActivity.this);
                    return;
                }
                users = result;
                adapter = new BaseListAdapter(BaseListActivity.this, R.layout.base_list_layout, users);
                listView.setAdapter(adapter);
                // Runs after setAdapter, so subclasses can already rely on listView and users
                // here.
                onUsersLoaded(users);
            }
        }.execute(params, settings);
    }

    /**
     * Called once the list is shown; subclasses add to the screen here.
     */
    protected void onUsersLoaded(ArrayList<InstagramUser> users) {
    }

    /**
     * position is both the index into users and the adapter row, because the adapter was built on
     * this same list. toIn true marks the user as followed.
     */
    public void ToggleFollow(int position, boolean toIn) {
        users.get(position).setFollowing(toIn);
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the user's profile in the Instagram app, or in any app that handles the link.
     */
    public void goToInstagram(InstagramUser user) {
        String link = DialogHelper.urlFromUsername(user.getUserName());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Limits the intent to the Instagram app. If that app is missing, startActivity throws
        // ActivityNotFoundException, and the same link is then sent without a package to any app
        // that can view it.
        intent.setPackage("com.instagram.android");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }

    /**
     * BaseListAdapter hands a refused follow (9004) or unfollow (9005) here.
     */
    @Override
    public void OnApiFinish(int id, boolean success, JSONObject json) {
        // Other codes, and successful follow or unfollow calls, are ignored here.
        if ((id == 9004 || id == 9005) && !success) {
            MessagesHelper.showPopUp(this, getString(R.string.failed), json.optString("ErrorMessage"));
        }
    }
}
