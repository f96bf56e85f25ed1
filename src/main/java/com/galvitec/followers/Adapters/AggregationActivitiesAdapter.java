/*
 * Renders one list row per ActivityAggregation: a sentence saying the source user liked a number
 * of another user's photos. Rows after the first are replaced by a randomly chosen image unless
 * BillingService reports the feature enabled, and tapping that image opens a PaymentDialog. An
 * unlocked row gets a rank, the sentence from buildText (made tappable by getTextWithLinks), a
 * round profile picture, and a horizontal strip of recent samples shown through ImagesListAdapter.
 * It also gets a see-more link that starts ActivitiesLikerActivity with the source user serialized
 * to JSON.
 */
package com.galvitec.followers.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvitec.followers.ActivitiesLikerActivity;
import com.galvitec.followers.Classes.ActivityAggregation;
import com.galvitec.followers.Classes.InstagramUser;
import com.galvitec.followers.Classes.PaymentDialog;
import com.galvitec.followers.Dialogs.DialogHelper;
import com.galvitec.followers.Helpers.BillingService;
import com.galvitec.followers.Helpers.JsonUtils;
import com.galvitec.followers.Helpers.PurchaseActivity;
import com.galvitec.followers.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class AggregationActivitiesAdapter extends ArrayAdapter<ActivityAggregation> {


    Context context;
    int resource;
    private ArrayList<ActivityAggregation> activityAggregations;
    /**
     * Pool of images for locked rows. getView picks one at random on every bind, so a recycled or
     * rebound row may show a different one each time.
     */
    String[] goldImages = {
            "http://i.imgur.com/36GxYZB.png",
            "http://i.imgur.com/uuFslBa.png",
            "http://i.imgur.com/YRwAcf3.png",
            "http://i.imgur.com/xoKpmJL.png"};
    /**
     * The user whose likes are summarized. Its name opens each row's sentence and becomes the
     * first link, and it is passed as JSON to ActivitiesLikerActivity.
     */
    private final InstagramUser sourceUser;

    public AggregationActivitiesAdapter(Context context, int resource, ArrayList<ActivityAggregation> objects, InstagramUser mainUser) {
        super(context, resource, objects);

        this.context = context;
        this.resource = resource;
        this.activityAggregations = objects;
        this.sourceUser = mainUser;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // ListView recycles rows, so a view is inflated only when none is offered for reuse. That
        // is why each branch below sets both blurryLayout and blurredImageView visibilities
        // instead of relying on their previous state.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, null, true);
        }
        final ActivityAggregation activityAggregation = getItem(position);
        ImageView blurredImageView = convertView.findViewById(R.id.blurredImageView);
        LinearLayout blurryLayout = convertView.findViewById(R.id.blurryLayout);

        // The first row is unlocked for everyone. For example, without the feature, position 0
        // shows real data while positions 1 and up show the locked image.
        boolean shouldEnableSpyMe = BillingService.getInstance(context).isActivitiesAggrigationEnabled() || position == 0;

        if (!shouldEnableSpyMe) {
            blurryLayout.setVisibility(View.GONE);
            blurredImageView.setVisibility(View.VISIBLE);
            // Math.random() is in [0,1), so multiplying by the length 4 and truncating gives an
            // index from 0 to 3 and never reaches the array length.
            int randomImageIndex = (int) (Math.random() * (goldImages.length));

            String url = goldImages[randomImageIndex];
            // Any exception thrown while starting this load is ignored, so the row is still
            // returned and shown.
            try {
                Picasso.get().load(url).into(blurredImageView);
            } catch (Exception ignored) {
            }
            blurredImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String msg = context.getString(R.string.can_see_in_gold);

                    // The adapter's context is cast to PurchaseActivity here, so the adapter must
                    // be created with a context of that type for the locked image to work.
                    PaymentDialog paymentDialog = new PaymentDialog(context, (PurchaseActivity) context);
                    paymentDialog.setMessage(msg);
                    paymentDialog.setDialogStartingPoint(1);
                    paymentDialog.Show();
                }
            });
        } else {
            blurryLayout.setVisibility(View.VISIBLE);
            blurredImageView.setVisibility(View.GONE);
            TextView rankTv = convertView.findViewById(R.id.rank);
            // Rank is one-based: position 0 shows "1.".
            rankTv.setText(String.valueOf(position + 1) + ".");

            TextView aggregationTv = convertView.findViewById(R.id.title);
            aggregationTv.setText(getTextWithLinks(activityAggregation));
            // LinkMovementMethod is what lets the ClickableSpans from getTextWithLinks receive
            // taps; without it the names would be bold but inert.
            aggregationTv.setMovementMethod(LinkMovementMethod.getInstance());

            ImageView profilePicture = convertView.findViewById(R.id.profile_picture);
            Picasso.get().load(activityAggregation.getProfilePicture()).transform(new CropCircleTransformation()).into(profilePicture);
            profilePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.openUserImageDialog(context, activityAggregation.getProfilePicture(), DialogHelper.urlFromUsername(activityAggregation.getUsername()), activityAggregation.getInstagramId());
                }
            });

            RecyclerView sampleRecyclerView = convertView.findViewById(R.id.sampleList);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL ,false);
            // A new ImagesListAdapter is built on each bind, so a recycled row shows this
            // aggregation's samples and not those of a previous one.
            final ImagesListAdapter mAdapter = new ImagesListAdapter(context,  activityAggregation.getLastSamples(), activityAggregation.getUsername());

            sampleRecyclerView.setLayoutManager(layoutManager);
            sampleRecyclerView.setAdapter(mAdapter);

            TextView seeMore = convertView.findViewById(R.id.see_more);
            seeMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myintent = new Intent(context, ActivitiesLikerActivity.class);
                    // The source user travels as a JSON string and the liked user only as its id.
                    myintent.putExtra("following_instagram_user", JsonUtils.toJsonString(sourceUser));
                    myintent.putExtra("liker_instagram_id", activityAggregation.getInstagramId());
                    context.startActivity(myintent);
                }
            });
        }

        return convertView;
    }

    /**
     * Wraps the buildText sentence and makes both user names bold and tappable. The source name is
     * found with indexOf because it opens the sentence, and the other name with lastIndexOf
     * because it ends it. That keeps the spans apart even when the names match: "bob liked 3 photo
     * of bob" links the first "bob" to the source user and the final "bob" to the liked user.
     */
    @NonNull
    private SpannableString getTextWithLinks(ActivityAggregation activityAggregation) {
        String description = buildText(activityAggregation);
        SpannableString text = new SpannableString(description);
        int sourceUserIndex = description.indexOf(sourceUser.getUserName());
        text.setSpan(new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                // Underline is switched off so the links look like plain bold names.
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                // The source link passes the whole sourceUser to the dialog, while the link below
                // passes only the aggregation's Instagram id.
                DialogHelper.openUserImageDialog(context, sourceUser.getProfilePicture(), "http://instagram.com/_u/" + sourceUser.getUserName(), sourceUser);
            }
        }, sourceUserIndex, sourceUserIndex + sourceUser.getUserName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), sourceUserIndex, sourceUserIndex + sourceUser.getUserName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int likerIndex = description.lastIndexOf(activityAggregation.getUsername());
        text.setSpan(new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                DialogHelper.openUserImageDialog(context, activityAggregation.getProfilePicture(), "http://instagram.com/_u/" + activityAggregation.getUsername(), activityAggregation.getInstagramId());
            }
        }, likerIndex, likerIndex + activityAggregation.getUsername().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), likerIndex, likerIndex + activityAggregation.getUsername().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }


    /**
     * The sentence is the source name, the liked string, the count, the photo_of string and the
     * username, joined by single spaces. The username must stay last because getTextWithLinks
     * finds it with lastIndexOf.
     */
    private String buildText(ActivityAggregation aggregation) {
        return (sourceUser.getUserName() + " " +
                context.getString(R.string.liked) + " " +
                aggregation.getLikesCount() + " " +
                context.getString(R.string.photo_of) + " " +
                aggregation.getUsername());
    }


}
