/*
 * ListView adapter that shows each ImageWithTime as a Picasso-loaded picture beside a relative
 * time label. Tapping a picture opens it in DialogHelper's user image dialog. The dialog also gets
 * the followed user and a profile URL built from that user's username. The same user is used for
 * every row.
 */
package com.galvitec.followers.Adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvitec.followers.Classes.ImageWithTime;
import com.galvitec.followers.Classes.InstagramUser;
import com.galvitec.followers.Dialogs.DialogHelper;
import com.galvitec.followers.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Photos of the followed user with when each was liked; a picture tap opens it in the user dialog.
 */
public class LikePictureAdapter extends ArrayAdapter<ImageWithTime> {
    private final int resource;
    /**
     * The followed user whose profile link and data go to the dialog on every tap, whichever row
     * is tapped.
     */
    private final InstagramUser user;

    public LikePictureAdapter(Context context, int resource, List<ImageWithTime> objects, InstagramUser user) {
        super(context, resource, objects);
        this.resource = resource;
        this.user = user;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; a new one is inflated only when the ListView has none
        // to give.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        final ImageWithTime imageWithTime = getItem(position);
        ImageView image = convertView.findViewById(R.id.image);
        Picasso.get().load(imageWithTime.getImage()).into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.openUserImageDialog(getContext(), imageWithTime.getImage(),
                        DialogHelper.urlFromUsername(user.getUserName()), user);
            }
        });
        TextView time = convertView.findViewById(R.id.time);
        // getTime is in epoch seconds and DateUtils wants milliseconds, so 1600000000 becomes
        // 1600000000000. The product is a long, so it cannot overflow an int.
        time.setText(DateUtils.getRelativeTimeSpanString(imageWithTime.getTime() * 1000));
        return convertView;
    }
}
