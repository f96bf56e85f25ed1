/*
 * Supplies a ViewPager with one ImageView per drawable resource id. Each page view is built when
 * the pager asks for it and removed when the pager lets it go. The view itself is the page key, so
 * isViewFromObject only has to check identity. The page set is fixed when the adapter is built.
 */
package com.galvitec.followers.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.galvitec.followers.R;

/**
 * One full-size image per page.
 */
public class ImageSliderAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Holds one resource id per page; getCount is its length, so the one-argument constructor
     * yields zero pages.
     */
    private final int[] imageIds;

    /**
     * No pages until the dialog picks a tier and sets that tier's pages.
     */
    public ImageSliderAdapter(Context context) {
        this(context, new int[0]);
    }

    public ImageSliderAdapter(Context context, int[] imageIds) {
        this.context = context;
        this.imageIds = imageIds;
    }

    @Override
    public int getCount() {
        return imageIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView as the key, so the key and the page view are the
        // same object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The pager only asks for positions below getCount, so the index stays inside imageIds.
        imageView.setImageResource(imageIds[position]);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
