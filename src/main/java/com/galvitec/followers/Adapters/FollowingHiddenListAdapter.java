/*
 * Shows a list of InstagramUser entries as round profile images in a RecyclerView, one image per
 * user, each inflated from follow_hidden_list_layout. Tapping an image reads that user again by
 * its bound position and asks the hosting DedicatedFollowingActivity to scroll to them. The
 * adapter must therefore be created with that activity as its context.
 */
package com.galvitec.followers.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvitec.followers.Classes.InstagramUser;
import com.galvitec.followers.DedicatedFollowingActivity;
import com.galvitec.followers.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class FollowingHiddenListAdapter extends RecyclerView.Adapter<FollowingHiddenListAdapter.CustomViewHolder> {
    private List<InstagramUser> usersList;
    private Context mContext;

    public FollowingHiddenListAdapter(Context context, List<InstagramUser> usersList) {
        this.usersList = usersList;
        this.mContext = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the root's layout_ attributes are not applied against
        // the RecyclerView.
        View view = View.inflate(parent.getContext(), R.layout.follow_hidden_list_layout, null);

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, final int position) {
        InstagramUser instagramUser = usersList.get(position);
        Picasso.get()
                .load(instagramUser.getProfilePicture())
                .transform(new CropCircleTransformation())
                .into(customViewHolder.imageView);
        customViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is used to read the user from usersList again
                // when the tap happens.
                InstagramUser instagramUser = getItem(position);
                ((DedicatedFollowingActivity)mContext).scrollToInstagramUser(instagramUser);
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, giving zero items instead of an exception.
        return (null != usersList ? usersList.size() : 0);
    }

    public InstagramUser getItem(int position) {
        return usersList.get(position);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected ImageView imageView;

        public CustomViewHolder(View view) {
            super(view);
            this.imageView = view.findViewById(R.id.imageView);
        }
    }
}
