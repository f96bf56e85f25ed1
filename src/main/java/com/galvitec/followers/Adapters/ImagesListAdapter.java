/*
 * Binds ImageWithTime samples to RecyclerView cells, one Picasso-loaded image per cell. Tapping a
 * cell passes that cell's image URL to DialogHelper.openUserImageDialog. The list is kept as
 * passed, so the owner's later changes show once the adapter is notified.
 */
package com.galvitec.followers.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvitec.followers.Classes.ImageWithTime;
import com.galvitec.followers.Dialogs.DialogHelper;
import com.galvitec.followers.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Row of a liker's latest liked images; a tap opens the image in the image dialog.
 */
public class ImagesListAdapter extends RecyclerView.Adapter<ImagesListAdapter.ImageViewHolder> {
    private final Context context;
    /**
     * Kept as given, not copied; getItemCount reads its current size on every call.
     */
    private final List<ImageWithTime> samples;

    public ImagesListAdapter(Context context, List<ImageWithTime> samples, String username) {
        this.context = context;
        this.samples = samples;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.image_list_layout, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        // Captured as final so the click listener keeps this position's URL even after the holder
        // is bound elsewhere.
        final String image = samples.get(position).getImage();
        Picasso.get().load(image).into(holder.sampleImage);
        // A new listener is set on every bind, so a recycled cell never opens the image of the row
        // it showed before.
        holder.sampleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.openUserImageDialog(context, image);
            }
        });
    }

    @Override
    public int getItemCount() {
        return samples.size();
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        final ImageView sampleImage;

        ImageViewHolder(View view) {
            super(view);
            // Looked up once per inflated cell, so binding does not search the view tree again.
            sampleImage = view.findViewById(R.id.sampleImage);
        }
    }
}
