/*
 * Extends BaseListActivity. Once the users arrive, it fills the horizontal RecyclerView
 * "hiddenList" with FollowingHiddenListAdapter over the same users list, then shows it.
 * scrollToInstagramUser moves the main ListView to a given user's row.
 */
package com.galvitec.followers;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvitec.followers.Adapters.FollowingHiddenListAdapter;
import com.galvitec.followers.Classes.InstagramUser;

import java.util.ArrayList;

/**
 * The user list with a row of profile pictures above it; a picture tap scrolls the list to that
 * user.
 */
public class DedicatedFollowingActivity extends BaseListActivity {

    @Override
    protected void onUsersLoaded(ArrayList<InstagramUser> users) {
        RecyclerView hiddenList = findViewById(R.id.hiddenList);
        hiddenList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        hiddenList.setAdapter(new FollowingHiddenListAdapter(this, users));
        // Stays hidden until the users are loaded, so it never shows empty.
        hiddenList.setVisibility(View.VISIBLE);
    }

    public void scrollToInstagramUser(InstagramUser instagramUser) {
        // indexOf uses equals, which InstagramUser does not override, so only the same object is
        // matched. That works because the picture row's adapter holds the same list items.
        listView.setSelection(users.indexOf(instagramUser));
    }
}
