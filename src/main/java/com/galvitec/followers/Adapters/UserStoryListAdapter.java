/*
 * RecyclerView adapter that shows each Story as one image cell, loaded from its URL with Picasso.
 * Cells have no click handling. The count follows the list passed in.
 */
package com.galvitec.followers.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvitec.followers.Classes.Story;
import com.galvitec.followers.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Row of a user's story images.
 */
public class UserStoryListAdapter extends RecyclerView.Adapter<UserStoryListAdapter.StoryViewHolder> {
    private final Context context;
    /**
     * Kept as passed; getItemCount reads its size on each call.
     */
    private final List<Story> stories;

    public UserStoryListAdapter(Context context, List<Story> stories) {
        this.context = context;
        this.stories = stories;
    }

    @Override
    public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.story_list_layout, parent, false);
        return new StoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StoryViewHolder holder, int position) {
        // Picasso cancels any earlier load aimed at the same ImageView, so a recycled cell does
        // not end up with its previous story's image.
        Picasso.get().load(stories.get(position).getImage()).into(holder.storyImage);
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    static class StoryViewHolder extends RecyclerView.ViewHolder {
        final ImageView storyImage;

        StoryViewHolder(View view) {
            super(view);
            // Looked up once per inflated cell rather than on every bind.
            storyImage = view.findViewById(R.id.storyImage);
        }
    }
}
