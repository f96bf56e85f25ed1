/*
 * Decides when to ask for an app rating and shows the rating dialogs. app_launched keeps a launch
 * count and a first-launch time in the "apprater" preferences. showRateDialogIfNeeded checks the
 * BillingService rate flag and a static ten-minute cooldown, and the bronze variant checks for the
 * free package; both then reach showRateDialog, which builds a RatingDialog. High ratings open the
 * store listing and low ones send written feedback. Each path reports the rating through
 * GalvitecApiMethods.postRate and sets the rate flag on the BillingService singleton, which these
 * checks read on later calls.
 */
package com.galvitec.followers.Helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.galvitec.followers.Network.OnResponse;
import com.galvitec.followers.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import org.json.JSONObject;

public class AppRater
{
    /**
     * Pairs with LAUNCHES_UNTIL_PROMPT below: both thresholds must be reached before the first-launch
     * date is reset.
     */
    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 3;
    private final static String APP_TITLE = "Galvitec";
    private final static String APP_PNAME = "com.galvitec.followers";
    /**
     * 10*60*1000 = 600,000 ms, the minimum gap showRateDialogIfNeeded keeps between two dialogs.
     */
    private final static int TIME_WITH_NO_RATE_MILL = 10*60*1000;
    /**
     * Static, so all callers in the process share the cooldown. It starts over at 0 after a
     * restart, which lets the first call through.
     */
    private static long latestRateTime = 0;

   /**
    * The caller is cast to Context, so it must be one. Nothing here shows a dialog; it only
    * updates the counters.
    */
   public static void app_launched(final GalvitecApiActivity activity) {
        final Context context = (Context) activity;
        BillingService billingService = BillingService.getInstance(context);

        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // rate starts as true in BillingService, so this returns before any preference is written
        // unless setRate(false) ran earlier.
        if (billingService.isRate()) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // 0 is the getLong default and means no first-launch time is stored yet.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Reset the first launch date once enough launches and days have passed
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The window is 3*24*60*60*1000 = 259,200,000 ms, which fits in an int. Example: with
            // launch_count 3 and the time at first launch + 260,000,000 ms, date_firstlaunch moves
            // to now and a new window begins; launch_count is kept.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                editor.putLong("date_firstlaunch", System.currentTimeMillis());
            }
        }

        editor.apply();
        editor.commit();
    }

    public static void showRateDialogIfNeeded(final GalvitecApiActivity activity, final Runnable successRun) {
        Context context = (Context) activity;
        BillingService billingService = BillingService.getInstance(context);
        if (billingService.isRate()) {
            return;
        }
        // Example: the last dialog was at 1,000,000 ms. A call at 1,400,000 compares 1,000,000 >
        // 800,000 and returns. A call at 1,700,000 compares 1,000,000 > 1,100,000, which is false,
        // so the dialog shows.
        if (latestRateTime > System.currentTimeMillis() - TIME_WITH_NO_RATE_MILL) {
            return;
        }
        // Stamped before showing, so the cooldown runs whether the user rates, dismisses or
        // ignores the dialog.
        latestRateTime = System.currentTimeMillis();
        showRateDialog(activity);
    }

    private static void showBronzeRateDialog(final GalvitecApiActivity activity) {
        showBronzeRateDialog(activity, new Runnable() {
            @Override
            public void run() {

            }
        });
    }


    /**
     * Only users whose currentPackage is free get the dialog; free_trial, admin and paid packages
     * return. Neither the rate flag nor the cooldown is checked here.
     */
    public static void showBronzeRateDialogIfNeeded(final GalvitecApiActivity activity, final Runnable successRun) {
        Context context  = (Context)activity;
        BillingService billingService = BillingService.getInstance(context);
        if (!billingService.currentPackage.equals(BillingService.FREE)) {
            return;
        }
        showBronzeRateDialog(activity, successRun);
    }
    private static void showBronzeRateDialog(final GalvitecApiActivity activity, final Runnable successRun) {
        showRateDialog(activity, successRun,R.layout.rate_dialog);
    }

    public static void showRateDialog(final GalvitecApiActivity activity) {
        showRateDialog(activity, new Runnable() {
            @Override
            public void run() {

            }
        },R.layout.rate_dialog);
    }

    /**
     * Shows a thank-you dialog for returning users with rate and later buttons, without checking
     * any flag or cooldown first.
     */
    public static void showRateNewUserDialogIfNeeded(final GalvitecApiActivity activity) {
        final Context context  = (Context)activity;
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.rate_new_app_dialog);
        final TextView message = dialog.findViewById(R.id.message);
        message.setText(context.getText(R.string.thanks_for_coming_back_message));

        // Rate button
        Button rateButton = dialog.findViewById(R.id.rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // If no app handles the market: URI, startActivity throws
                    // ActivityNotFoundException and the web listing opens instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME )));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PNAME)));
                }
                final ToolTipRelativeLayout toolTipRelativeLayout = dialog.findViewById(R.id.tooltipRelativeLayout);
                // The dialog stays open after the rate tap. Once postRate calls back, a thank-you
                // tooltip appears over the message, and tapping that tooltip closes the dialog.
                GalvitecApiMethods.postRate(activity, new Runnable() {
                    @Override
                    public void run() {
                        MessagesHelper.showMessageOnView(context,toolTipRelativeLayout,message, "Thank You For You Support!").setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
                // Set as soon as the request starts rather than in its callback, so the user
                // counts as rated even before the server replies.
                BillingService.getInstance(context).setRate(true);
            }
        });

        Button noThanksButton = dialog.findViewById(R.id.later);
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Ratings that clear the threshold open the store and post the rating. Lower ratings open a
     * feedback form that posts the text and then the rating. runnable runs inside postRate's
     * callback on either path.
     */
    public static void showRateDialog(final GalvitecApiActivity activity, final Runnable runnable, final int layout){
       final Context context = (Context) activity;
        SharedPreferences sharedPreferences = context.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clears show_never under the RatingDialog preferences name, which the rating library
        // reads, so an earlier "never" choice kept there does not block this dialog. commit writes
        // it before the builder runs.
        editor.putBoolean("show_never", false);
        editor.commit();
        // With threshold(3), a rating of 3 or more reaches onThresholdCleared; anything lower goes
        // to the feedback form.
        RatingDialog ratingDialog = new RatingDialog.Builder(context)
                .icon(context.getResources().getDrawable(R.mipmap.new_logo))
                .threshold(3)
                .title(context.getString(R.string.like_galvitec))
                .titleTextColor(R.color.black)
                .positiveButtonText(context.getString(R.string.no_thanks))
                .positiveButtonTextColor(R.color.galvitecColor)
                .formTitle(context.getString(R.string.submit_feedback))
                .formHint(context.getString(R.string.improve))
                .formSubmitText(context.getString(R.string.submit_feedback))
                .formCancelText(context.getString(R.string.cancelText))
                .ratingBarColor(R.color.galvitecColor)
                .playstoreUrl("market://details?id=com.galvitec.followers")
                .onThresholdCleared(new RatingDialog.Builder.RatingThresholdClearedListener() {
                    @Override
                    public void onThresholdCleared(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {
                        try {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + APP_PNAME));
                            // These flags open the store as a separate document task that is not
                            // kept in history once the user leaves it.
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            context.startActivity(marketIntent);
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PNAME)));
                        }

                        GalvitecApiMethods.postRate(activity, new Runnable() {
                            @Override
                            public void run() {
                                MessagesHelper.showPopUp(context, context.getString(R.string.thank_you),"");
                                runnable.run();
                                BillingService.getInstance(context).setRate(true);
                            }
                        });
                        // Set here as well as in the callback, so the flag holds even if postRate
                        // never calls back; the dialog closes right away.
                        BillingService.getInstance(context).setRate(true);
                        ratingDialog.dismiss();
                    }
                })

                .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                    @Override
                    public void onRatingSelected(float rating, boolean thresholdCleared) {
                        GalvitecLogger.
                                withType("Rating").
                                d(String.valueOf(rating));
                    }
                })
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                        // The context is cast to Activity for OnResponse, so the caller must be
                        // one. The handler is empty, so the feedback reply is not acted on.
                        GalvitecApiMethods.postFeedback(feedback, new OnResponse<JSONObject>((Activity) context) {
                            @Override
                            protected void run(JSONObject response) {
                            }
                        });

                        // On this path the rate flag is set only inside postRate's callback,
                        // unlike the threshold path.
                        GalvitecApiMethods.postRate(activity, new Runnable() {
                            @Override
                            public void run() {
                                MessagesHelper.showPopUp(context,context.getString(R.string.thank_you),"");
                                runnable.run();
                                BillingService.getInstance(context).setRate(true);
                            }
                        });
                    }
                }).build();

                ratingDialog.show();
    }


}
