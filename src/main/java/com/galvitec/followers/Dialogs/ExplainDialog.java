/*
 * Pages through a list of image resources in a dialog, with a page indicator that tracks the
 * position. Next advances one image, and on the last image initButtons swaps skip and next for
 * start-now. Skip and start-now both record through GalvitecApp that the explainer was done, then
 * dismiss the dialog.
 */
package com.galvitec.followers.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;

import com.galvitec.followers.Helpers.GalvitecApp;
import com.galvitec.followers.R;
import com.rd.PageIndicatorView;

import java.util.List;

public class ExplainDialog {

    Dialog dialog;
    List<Integer> images;
    private ImageView helpImage;
    private AppCompatButton skipBtn;
    private AppCompatButton nextBtn;
    private AppCompatButton startNowBtn;
    private PageIndicatorView pageIndicatorView;
    /**
     * Zero-based position in images. initDialog resets it and the next button advances it.
     */
    private int currImageIndex;


    public ExplainDialog(final Context context, final List<Integer> images) {
        // A null or empty list returns early and leaves the dialog and all views null, so show()
        // must not be called on such an instance.
        if (images == null || images.isEmpty()) {
            return;
        }
        this.images = images;
        dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_explain);
        this.helpImage = dialog.findViewById(R.id.helpImage);
        this.skipBtn = dialog.findViewById(R.id.skipBtn);
        this.nextBtn = dialog.findViewById(R.id.nextBtn);
        this.startNowBtn = dialog.findViewById(R.id.startNowBtn);
        this.pageIndicatorView = dialog.findViewById(R.id.pageIndicatorView);

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GalvitecApp.setDidStoryExplainer(true);
                dialog.dismiss();
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no bound check here. This relies on initButtons hiding next at the last
                // index, so the index never passes images.size() - 1.
                currImageIndex++;
                helpImage.setImageResource(images.get(currImageIndex));
                pageIndicatorView.onPageSelected(currImageIndex);
                ExplainDialog.this.initButtons();
            }
        });

        startNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GalvitecApp.setDidStoryExplainer(true);
                dialog.dismiss();
            }
        });

    }

    public void show() {
        // Every show restarts at the first image with skip and next visible (startNowBtn if that
        // image is the last), so a reused dialog begins fresh.
        initDialog();
        dialog.show();
    }

    private void initDialog() {
        this.currImageIndex = 0;
        // The count must be set before selecting a page so the indicator has the right number of
        // dots.
        this.pageIndicatorView.setCount(images.size());
        pageIndicatorView.onPageSelected(currImageIndex);
        this.helpImage.setImageResource(images.get(currImageIndex));
        this.skipBtn.setVisibility(View.VISIBLE);
        this.nextBtn.setVisibility(View.VISIBLE);
        this.startNowBtn.setVisibility(View.GONE);
        initButtons();
    }

    private void initButtons() {
        // Only hides buttons and never restores them; initDialog restores them, and that is enough
        // because the index only moves forward. With 3 images, index 2 shows start-now, and a
        // single image shows start-now at once.
        if (currImageIndex == images.size() - 1) {
            this.skipBtn.setVisibility(View.GONE);
            this.nextBtn.setVisibility(View.GONE);
            this.startNowBtn.setVisibility(View.VISIBLE);
        }
    }
}
