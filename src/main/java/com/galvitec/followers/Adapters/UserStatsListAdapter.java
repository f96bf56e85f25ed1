/*
 * ListView adapter that shows each user's story stats: profile picture, username, view count and
 * skip count. Tapping a row starts UserStatsActivity. The intent carries that user's id as the
 * long extra "instagram_id".
 */
package com.galvitec.followers.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvitec.followers.Classes.UserStat;
import com.galvitec.followers.R;
import com.galvitec.followers.UserStatsActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Story view / skip counts per user; a row tap opens that user's UserStatsActivity.
 */
public class UserStatsListAdapter extends ArrayAdapter<UserStat> {
    private final int resource;

    public UserStatsListAdapter(Context context, int resource, ArrayList<UserStat> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the ListView offers one, and inflates a new one only
        // otherwise.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        final UserStat stat = getItem(position);
        ImageView profilePicture = convertView.findViewById(R.id.profile_picture);
        Picasso.get().load(stat.getProfile_picture()).into(profilePicture);
        ((TextView) convertView.findViewById(R.id.username)).setText(stat.getUsername());
        ((TextView) convertView.findViewById(R.id.viewCount)).setText(String.valueOf(stat.getViewing_count()));
        ((TextView) convertView.findViewById(R.id.skipCount)).setText(String.valueOf(stat.getSkiping_count()));
        // The listener goes on the whole row and is replaced on every bind, so a recycled row
        // opens the user it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UserStatsActivity.class);
                // getInstagram_id returns a long, so the extra is stored as a long and must be
                // read with getLongExtra.
                intent.putExtra("instagram_id", stat.getInstagram_id());
                getContext().startActivity(intent);
            }
        });
        return convertView;
    }
}
