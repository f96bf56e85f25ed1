/*
 * Builds and drives a subscription purchase dialog with three tier cards (bronze, silver, gold,
 * plus a triple-gold variant of the gold card), a swipeable image slider for the chosen tier with
 * a headline under it, and a continue button that passes the chosen product id to
 * PurchaseActivity.doPurchase. choosePackage is the hub: the constructor, the card clicks and the
 * static launchers all call it, and it restyles the cards, swaps the slider adapter through
 * UpdateBronze, SilverUpdate or UpdateGold, and records currentPurchase. Headlines sit in one flat
 * array read at tier index times NUMBER_OF_IMAGES plus page. The owned package is read once from
 * BillingService and decides which cards respond and which purchases go through. Callers
 * construct, choose a package, pick a starting page and then call Show.
 */
package com.galvitec.followers.Classes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.galvitec.followers.Adapters.ImageSliderAdapter;
import com.galvitec.followers.Helpers.BillingService;
import com.galvitec.followers.Helpers.DoubleClickListener;
import com.galvitec.followers.Helpers.MessagesHelper;
import com.galvitec.followers.Helpers.PurchaseActivity;
import com.galvitec.followers.R;
import com.galvitec.followers.util.BackgroundRunner;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.rd.PageIndicatorView;

public class PaymentDialog {

    /**
     * Used for strings, resources and the dialog; updateTripleText casts it to Activity, so it
     * must be an Activity when the triple-gold view is shown.
     */
    Context mContext;
    /**
     * Product id handed to doPurchase; it is set only by choosePackage and is one of the bronze,
     * silver, gold, gold sale or triple-gold ids.
     */
    private String currentPurchase;
    Dialog dialog;
    /**
     * Reassigned in updatePageView and updateTripleGold by the same view id, so it keeps pointing
     * at the one pager that carries the page-change listener.
     */
    ViewPager mViewPager;
    /**
     * Same view as the pagerTextView looked up again in several methods; it also anchors the
     * tooltip in setMessage.
     */
    TextView dialogTextView;

    private PageIndicatorView pageIndicatorView;
    private ToolTipRelativeLayout toolTipRelativeLayout;

    private final AppCompatButton cancelBtn;
    private final AppCompatButton continueBtn;

    private final TextView goldPrice;
    private final TextView bronzePrice;
    private final TextView silverPrice;
    private final TextView dialogTitle;

    /**
     * Read only in Show, so setOnlyGold must be called before Show to hide the silver and bronze
     * cards.
     */
    private boolean onlyGold;

    /**
     * Initial nine-image adapter; choosePackage in the constructor replaces it straight away
     * through updatePageView.
     */
    private final ImageSliderAdapter adapterView;


    private static final String MONTH    = "/mo";

    /**
     * Each tier array has nine entries in page order, matching the order of the images in
     * UpdateBronze, SilverUpdate and UpdateGold.
     */
    private final String[] bronzeHeadlines;
    private final String[] silverHeadlines;
    private final String[] goldHeadlines;

    /**
     * Flat headline table: bronze, then silver, then gold, each block NUMBER_OF_IMAGES long;
     * updateTripleGold rebuilds it with one extra entry ahead of the gold block.
     */
    private String[] headlines;

    /**
     * Page count per tier and the stride between tier blocks in headlines.
     */
    public static final int NUMBER_OF_IMAGES = 9;

    /**
     * Page indices within one tier's slider, passed to setDialogStartingPoint; all of them lie in
     * 0 to 8.
     */
    public static final int KAZOOM_LIMIT = 0;
    public static final int HISTORY_LIMIT = 1;
    public static final int SWITCH_LIMIT = 3;
    public static final int COMMENTS_ONLY_IN_GOLD = 4;
    public static final int SUPPORT_ONLY_IN_GOLD = 5;
    public static final int UNFOLLOW_LIMIT = 7;
    public static final int STORIES_STATS = 8;

    /**
     * Retry counter for updateTripleText; it starts at 0 and is never reset, so the retry budget
     * covers the whole life of this instance.
     */
    private int updateTripleTry = 0;
    /**
     * Created once on the first updateTripleGold call and reused afterwards.
     */
    private DoubleClickListener tripleGoldClick;

    public PaymentDialog(Context context, PurchaseActivity activity){

        mContext = context;
        dialog = new Dialog(mContext);
        // Clears the window background so the dialog window draws nothing of its own behind the
        // layout.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.payment_dialog);

        continueBtn = dialog.findViewById(R.id.continueBtn);
        goldPrice = dialog.findViewById(R.id.goldPrice);
        bronzePrice = dialog.findViewById(R.id.bronzePrice);
        silverPrice = dialog.findViewById(R.id.silverPrice);
        dialogTitle = dialog.findViewById(R.id.dialogTitle);

        // Prices appear only for packages BillingService has already loaded; otherwise the
        // layout's text stays. For example, a loaded price of "$4.99" shows as "$4.99/mo".
        BillingService billingService = BillingService.getInstance(mContext);

        if(billingService.goldPackage!=null)
            goldPrice.setText(billingService.goldPackage.getPrice()+MONTH);

        if(billingService.bronzePackage!=null)
            bronzePrice.setText(billingService.bronzePackage.getPrice()+MONTH);
        if(billingService.silverPackage!=null)
            silverPrice.setText(billingService.silverPackage.getPrice()+MONTH);

        dialogTextView = dialog.findViewById(R.id.pagerTextView);

        bronzeHeadlines = new String[]{
                context.getString(R.string.bronze_kazoomers),
                context.getString(R.string.bronze_history),
                context.getString(R.string.sla_bronze),
                context.getString(R.string.bronze_switch_kazoomer),
                context.getString(R.string.not_showing_comments),
                context.getString(R.string.with_support),
                context.getString(R.string.favorite_not_available),
                context.getString(R.string.bronze_follow_per_hour),
                context.getString(R.string.no_stories)};

        silverHeadlines = new String[]{
                context.getString(R.string.silver_kazoomers),
                context.getString(R.string.silver_history),
                context.getString(R.string.sla_silver),
                context.getString(R.string.silver_switch_kazoomer),
                context.getString(R.string.not_showing_comments),
                context.getString(R.string.with_support),
                context.getString(R.string.favorite_not_available),
                context.getString(R.string.silver_follow_per_hour),
                context.getString(R.string.no_stories)};

        goldHeadlines = new String[]{
                context.getString(R.string.gold_kazoomers),
                context.getString(R.string.gold_history),
                context.getString(R.string.sla_gold),
                context.getString(R.string.gold_switch_kazoomer),
                context.getString(R.string.showing_comments),
                context.getString(R.string.with_support),
                context.getString(R.string.favorite_available),
                context.getString(R.string.gold_follow_per_hour),
                context.getString(R.string.gold_story)};

        // 9 + 9 + 9 = 27 entries.
        headlines = new String[bronzeHeadlines.length
                + silverHeadlines.length +
                goldHeadlines.length];

        // The three copies place bronze at 0..8, silver at 9..17 and gold at 18..26, so silver
        // page 3 reads headlines[1*9+3] = headlines[12] = silverHeadlines[3].
        System.arraycopy(bronzeHeadlines, 0, headlines, 0, bronzeHeadlines.length);
        System.arraycopy(silverHeadlines, 0, headlines, bronzeHeadlines.length, silverHeadlines.length);
        System.arraycopy(goldHeadlines, 0, headlines, bronzeHeadlines.length + silverHeadlines.length, goldHeadlines.length);

        mViewPager = dialog.findViewById(R.id.viewPageAndroid);
        toolTipRelativeLayout = dialog.findViewById(R.id.profile_tooltipRelativeLayout);
        adapterView = new ImageSliderAdapter(mContext);
        mViewPager.setAdapter(adapterView);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageSelected(int position) {
               // currentPurchaseInt is read when the page is selected, so after a tier switch
               // swiping shows the new tier's headlines; for example, gold page 4 reads
               // headlines[22].
               dialogTextView.setText(headlines[currentPurchaseInt*NUMBER_OF_IMAGES+position]);
            }
        });

        // Must be set before choosePackage, because the Set*Default and Set*Highlighted methods it
        // calls compare userCurrentPackage with equals.
        userCurrentPackage = BillingService.getInstance(mContext).currentPackage;

        pageIndicatorView = dialog.findViewById(R.id.pageIndicatorView);
        // The indicator must exist before choosePackage, since updatePageView binds it to each new
        // adapter.
        pageIndicatorView.setViewPager(mViewPager);

        // Users on "free" or "admin" start with gold shown; any other owned package starts on its
        // own card, and ids choosePackage does not match fall to gold too.
        if(userCurrentPackage.equals("free")||userCurrentPackage.equals("admin"))
            choosePackage("galvitec_gold_package");
        else
            choosePackage(userCurrentPackage);

        TextView textView = dialog.findViewById(R.id.pagerTextView);
        // Shows page 0's headline for the tier choosePackage just selected.
        textView.setText(headlines[currentPurchaseInt *NUMBER_OF_IMAGES]);

        cancelBtn = dialog.findViewById(R.id.cancelBtn);
        // hide keeps the Dialog object, so the same instance can be shown again.
        cancelBtn.setOnClickListener(v ->  dialog.hide());
        continueBtn.setOnClickListener(v -> {
            // The continue button refuses the same or a lower tier: gold owners are stopped for
            // gold, gold sale, silver and bronze, but not triple gold; silver owners for silver
            // and bronze; bronze owners for bronze only.
            if(userCurrentPackage.equals("galvitec_gold_package")&&
                    (currentPurchase.equals("galvitec_gold_package_sale")
                                    || currentPurchase.equals("galvitec_gold_package")
                                    ||currentPurchase.equals("galvitec_silver_package")
                                  ||currentPurchase.equals("galvitec_bronze_package"))) {

                MessagesHelper.showPopUp(context, context.getString(R.string.already_gold_title), context.getString(R.string.already_gold_desc));
             return;
            }

            if(userCurrentPackage.equals("galvitec_silver_package")&&
                    (currentPurchase.equals("galvitec_silver_package")||currentPurchase.equals("galvitec_bronze_package"))){
                MessagesHelper.showPopUp(context, context.getString(R.string.already_silver_title), "");
                return;
            }

            if(userCurrentPackage.equals("galvitec_bronze_package")&&
                    (currentPurchase.equals("galvitec_bronze_package"))){
                MessagesHelper.showPopUp(context, context.getString(R.string.already_bronze_title), "");
                return;
            }

            // Reached only when none of the checks above matched, for example a bronze owner who
            // picked silver.
            activity.doPurchase(currentPurchase);
        });

        // Each card uses DoubleClickListener: a single click selects the tier, and a double click
        // selects it and then presses continue.
        dialog.findViewById(R.id.goldCardView).setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                choosePackage("galvitec_gold_package");
            }

            @Override
            public void onDoubleClick(View v) {
                choosePackage("galvitec_gold_package");
                // callOnClick runs the continue listener, so the ownership checks still apply to a
                // double click.
                continueBtn.callOnClick();
            }
        });

        dialog.findViewById(R.id.silverCardView).setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Gold owners cannot select silver, so the click does nothing and the previous
                // selection stays.
                if(userCurrentPackage.equals("galvitec_gold_package")) return;
                choosePackage("galvitec_silver_package");
            }

            @Override
            public void onDoubleClick(View v) {
                if(userCurrentPackage.equals("galvitec_gold_package")) return;
                choosePackage("galvitec_silver_package");
                continueBtn.callOnClick();
            }
        });

        dialog.findViewById(R.id.bronzeCardView).setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Bronze cannot be selected by gold or silver owners.
                if(userCurrentPackage.equals("galvitec_gold_package")||userCurrentPackage.equals("galvitec_silver_package")) return;
                choosePackage("galvitec_bronze_package");
            }

            @Override
            public void onDoubleClick(View v) {
                if(userCurrentPackage.equals("galvitec_gold_package")||userCurrentPackage.equals("galvitec_silver_package")) return;
                choosePackage("galvitec_bronze_package");
                continueBtn.callOnClick();
            }
        });
    }

    /**
     * Tier index into headlines: 0 bronze, 1 silver, 2 gold; set by UpdateBronze, SilverUpdate and
     * UpdateGold.
     */
    private int currentPurchaseInt;
    /**
     * Owned package id from BillingService, read once in the constructor.
     */
    private String userCurrentPackage;

    /**
     * Moves the slider to page point of the current tier and shows its headline; for gold and
     * point 8 it reads headlines[26].
     */
    public void setDialogStartingPoint(int point) {
        // Only 0 to 8 change the page and text, so a point outside that range leaves the pager
        // where it is.
        if(point >= 0 && point < NUMBER_OF_IMAGES) {
            TextView textView = dialog.findViewById(R.id.pagerTextView);
            textView.setText(headlines[(currentPurchaseInt * NUMBER_OF_IMAGES) + point]);
            mViewPager.setCurrentItem(point);
            mViewPager.getAdapter().notifyDataSetChanged();
        }
        // Runs for any point, including values outside the range checked above.
        pageIndicatorView.setSelection(point);
    }
    /**
     * Shows message in a tooltip anchored to the headline and returns the tooltip view, for
     * example so a caller can remove it later.
     */
    public ToolTipView setMessage(String message){
        // Without the headline view there is no anchor, so an unattached tooltip view is returned
        // instead.
        if(dialogTextView==null) return new ToolTipView(mContext);

        View customView = LayoutInflater.from(mContext).inflate(R.layout.custom_tooltip, null);
        TextView customTextView = customView.findViewById(R.id.tooltip_text);
        customTextView.setText(message);

        ToolTip toolTip = new ToolTip()
                .withContentView(customView)
                .withColor(Color.DKGRAY)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.NONE);
        // The tooltip is drawn inside toolTipRelativeLayout, which must contain the anchor view.
        return toolTipRelativeLayout.showToolTipForView(toolTip,dialogTextView);
    }

    /**
     * Gives the bronze card its unselected look, with 4-pixel content padding against 6 when
     * highlighted.
     */
    public void SetBronzeDefault(){
        ((CardView)dialog.findViewById(R.id.bronzeCardView)).setCardBackgroundColor(Color.parseColor("#FFAAA6AB"));
        ((CardView)dialog.findViewById(R.id.bronzeCardView)).setContentPadding(4,4,4,4);
        ((LinearLayout)dialog.findViewById(R.id.bronzeLayout)).setBackground(mContext.getResources().getDrawable(R.drawable.default_rounded_cornerd));
        ((TextView)dialog.findViewById(R.id.bronzeTitle)).setTextColor(Color.parseColor("#FFAAA6AB"));
        ((TextView)dialog.findViewById(R.id.bronzePrice)).setTextColor(Color.parseColor("#FFAAA6AB"));
        ((TextView)dialog.findViewById(R.id.bronzePrice)).setBackgroundColor(Color.parseColor("#00AAA6AB"));

        // The bronze price shows the trial label only when the owned package is bronze on a free
        // trial.
        if(BillingService.getInstance(mContext).isFreeTrial()&&
                BillingService.getInstance(mContext).currentPackage.equals("galvitec_bronze_package"))
            ((TextView)dialog.findViewById(R.id.bronzePrice)).setText(mContext.getString(R.string.trial));

        ((ImageView)dialog.findViewById(R.id.bronzeImageView)).setColorFilter(Color.parseColor("#FFAAA6AB"));
        // Re-shows the owned-tier marker after the restyle; each Set*Default and Set*Highlighted
        // method ends this way for its own tier.
        if(userCurrentPackage.equals("galvitec_bronze_package")) setCurrent(userCurrentPackage);
    }

    /**
     * Makes the marker of the tier named by fromPlay visible; other ids change nothing, and no
     * marker is ever hidden here.
     */
    public void setCurrent(String fromPlay){

        switch (fromPlay){
            case "galvitec_bronze_package":
                dialog.findViewById(R.id.bronze_selected).setVisibility(View.VISIBLE);
                break;
            case "galvitec_silver_package":
               dialog.findViewById(R.id.silver_selected).setVisibility(View.VISIBLE);
                break;
            case "galvitec_gold_package":
                dialog.findViewById(R.id.gold_selected).setVisibility(View.VISIBLE);
                break;
        }

    }
    /**
     * Selected look for bronze: own card colour, 6-pixel padding, and white title, price and icon.
     */
    public void SetBronzeHighlighted(){
        ((CardView)dialog.findViewById(R.id.bronzeCardView)).setCardBackgroundColor(Color.parseColor("#a7582a"));
        ((CardView)dialog.findViewById(R.id.bronzeCardView)).setContentPadding(6,6,6,6);
        ((LinearLayout)dialog.findViewById(R.id.bronzeLayout)).setBackground(mContext.getResources().getDrawable(R.drawable.brown_rounded_cornerd));
        ((TextView)dialog.findViewById(R.id.bronzeTitle)).setTextColor(Color.parseColor("#FFFFFFFF"));
        ((TextView)dialog.findViewById(R.id.bronzePrice)).setTextColor(Color.parseColor("#FFFFFFFF"));
        ((TextView)dialog.findViewById(R.id.bronzePrice)).setBackgroundColor(Color.parseColor("#a7582a"));
        ((ImageView)dialog.findViewById(R.id.bronzeImageView)).setColorFilter(Color.parseColor("#FFFFFFFF"));
        if(userCurrentPackage.equals("galvitec_bronze_package")) setCurrent(userCurrentPackage);
    }

    /**
     * Same unselected look as bronze, applied to the gold card, with the gold sale label added
     * below.
     */
    public void SetGoldDefault(){
        ((CardView)dialog.findViewById(R.id.goldCardView)).setCardBackgroundColor(Color.parseColor("#FFAAA6AB"));
        ((CardView)dialog.findViewById(R.id.goldCardView)).setContentPadding(4,4,4,4);
        ((LinearLayout)dialog.findViewById(R.id.goldLayout)).setBackground(mContext.getResources().getDrawable(R.drawable.default_rounded_cornerd));
        TextView goldTitle = dialog.findViewById(R.id.goldTitle);
        goldTitle.setTextColor(Color.parseColor("#FFAAA6AB"));
        // The suffix is added only while the title still equals the plain gold text, so repeated
        // calls add it once.
        if(BillingService.getInstance(mContext).isGoldSale()&&
                goldTitle.getText().equals(mContext.getString(R.string.goldText)))
            goldTitle.setText(mContext.getString(R.string.goldText)+"\n10% Off");
        goldPrice.setTextColor(Color.parseColor("#FFAAA6AB"));
        goldPrice.setBackgroundColor(Color.parseColor("#00AAA6AB"));
        ((ImageView)dialog.findViewById(R.id.goldImageView)).setColorFilter(Color.parseColor("#FFAAA6AB"));
        if(userCurrentPackage.equals("galvitec_gold_package")) setCurrent(userCurrentPackage);

    }

    /**
     * Selected look for gold, matching SetBronzeHighlighted with the gold colour and drawable.
     */
    public void SetGoldHighlighted(){
        ((CardView)dialog.findViewById(R.id.goldCardView)).setCardBackgroundColor(Color.parseColor("#8f711a"));
        ((CardView)dialog.findViewById(R.id.goldCardView)).setContentPadding(6,6,6,6);
        ((LinearLayout)dialog.findViewById(R.id.goldLayout)).setBackground(mContext.getResources().getDrawable(R.drawable.gold_rounded_cornerd));
        ((TextView)dialog.findViewById(R.id.goldTitle)).setTextColor(Color.parseColor("#FFFFFFFF"));
        ((TextView)dialog.findViewById(R.id.goldPrice)).setTextColor(Color.parseColor("#FFFFFFFF"));
        ((TextView)dialog.findViewById(R.id.goldPrice)).setBackgroundColor(Color.parseColor("#8f711a"));
        ((ImageView)dialog.findViewById(R.id.goldImageView)).setColorFilter(Color.parseColor("#FFFFFFFF"));
        if(userCurrentPackage.equals("galvitec_gold_package")) setCurrent(userCurrentPackage);

    }

    /**
     * Unselected look for the silver card, as for bronze and gold.
     */
    public void SetSilverDefault(){
        ((CardView)dialog.findViewById(R.id.silverCardView)).setCardBackgroundColor(Color.parseColor("#FFAAA6AB"));
        ((CardView)dialog.findViewById(R.id.silverCardView)).setContentPadding(4,4,4,4);
        ((LinearLayout)dialog.findViewById(R.id.silverLayout)).setBackground(mContext.getResources().getDrawable(R.drawable.default_rounded_cornerd));
        ((TextView)dialog.findViewById(R.id.silverTitle)).setTextColor(Color.parseColor("#FFAAA6AB"));
        ((TextView)dialog.findViewById(R.id.silverPrice)).setTextColor(Color.parseColor("#FFAAA6AB"));
        ((TextView)dialog.findViewById(R.id.silverPrice)).setBackgroundColor(Color.parseColor("#00AAA6AB"));
        ((ImageView)dialog.findViewById(R.id.silverImageView)).setColorFilter(Color.parseColor("#FFAAA6AB"));
        if(userCurrentPackage.equals("galvitec_silver_package")) setCurrent(userCurrentPackage);

    }


    /**
     * Selected look for silver, matching the other highlighted styles.
     */
    public void SetSilverHighlighted(){
        ((CardView)dialog.findViewById(R.id.silverCardView)).setCardBackgroundColor(Color.parseColor("#515151"));
        ((CardView)dialog.findViewById(R.id.silverCardView)).setContentPadding(6,6,6,6);
        ((LinearLayout)dialog.findViewById(R.id.silverLayout)).setBackground(mContext.getResources().getDrawable(R.drawable.grey_rounded_cornerd));
        ((TextView)dialog.findViewById(R.id.silverTitle)).setTextColor(Color.parseColor("#FFFFFFFF"));
        ((TextView)dialog.findViewById(R.id.silverPrice)).setTextColor(Color.parseColor("#FFFFFFFF"));
        ((TextView)dialog.findViewById(R.id.silverPrice)).setBackgroundColor(Color.parseColor("#515151"));
        ((ImageView)dialog.findViewById(R.id.silverImageView)).setColorFilter(Color.parseColor("#FFFFFFFF"));
        if(userCurrentPackage.equals("galvitec_silver_package")) setCurrent(userCurrentPackage);
    }

    /**
     * Turns the gold card into the triple-gold offer: a ten-page slider with an intro page ahead
     * of the gold pages, a headline table with one extra entry, its own price, button labels and
     * click handler. choosePackage runs it after UpdateGold, so it overrides what UpdateGold just
     * set.
     */
    private void updateTripleGold(){

        // one extra headline for the triple-gold intro page before the gold pages
        headlines = new String[bronzeHeadlines.length
                + silverHeadlines.length +1 +
                goldHeadlines.length];

        System.arraycopy(bronzeHeadlines, 0, headlines, 0, bronzeHeadlines.length);
        System.arraycopy(silverHeadlines, 0, headlines, bronzeHeadlines.length, silverHeadlines.length);

        // The intro headline sits at index 18, so gold page p reads index 18 + p: page 0 is the
        // intro and page 3 is goldHeadlines[2], matching the image at index 3 below.
        headlines[bronzeHeadlines.length + silverHeadlines.length] = mContext.getString(R.string.tripleHeadline);

        System.arraycopy(goldHeadlines, 0, headlines, bronzeHeadlines.length + silverHeadlines.length +1, goldHeadlines.length);

        // Ten images, one more than NUMBER_OF_IMAGES; the first is the intro page.
        int[] imageIds = new int[]{
                R.drawable.triple_off,
                R.mipmap.gold_4,
                R.mipmap.gold_1,
                R.mipmap.sla_gold,
                R.mipmap.gold_2,
                R.mipmap.gold_comment,
                R.mipmap.support_gold,
                R.mipmap.favorite_gold,
                R.mipmap.gold_3,
                R.mipmap.stories_gold

                };
        ImageSliderAdapter tripleGoldAdapter = new ImageSliderAdapter(mContext, imageIds);
        mViewPager = dialog.findViewById(R.id.viewPageAndroid);
        // Replaces the adapter UpdateGold installed; the page-change listener stays on this pager
        // and now reads the 28-entry headlines.
        mViewPager.setAdapter(tripleGoldAdapter);

        ((CardView)dialog.findViewById(R.id.goldCardView)).setCardBackgroundColor(Color.parseColor("#8f711a"));
        // Placeholder price until updateTripleText finds the loaded triple-gold package.
        goldPrice.setText(mContext.getString(R.string.tripleGoldDefaultPrice));
        updateTripleText();
        // Replaces the gold card's listener, so later clicks on that card choose triple gold
        // instead of plain gold.
        if (tripleGoldClick == null) tripleGoldClick = new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                choosePackage("galvitec_triple_gold_package");
            }

            @Override
            public void onDoubleClick(View v) {
                choosePackage("galvitec_triple_gold_package");
                continueBtn.callOnClick();
            }
        };
        dialog.findViewById(R.id.goldCardView).setOnClickListener(tripleGoldClick);

        View refund =  dialog.findViewById(R.id.refund);
        // Real bronze and silver owners see the refund view; everyone else gets INVISIBLE, which
        // keeps its space in the layout, unlike the GONE used elsewhere.
        if(userIsRealBronze()||userIsSilver()) refund.setVisibility(View.VISIBLE);
        else refund.setVisibility(View.INVISIBLE);
        continueBtn.setText(mContext.getString(R.string.redeem));
        cancelBtn.setText(mContext.getString(R.string.no_thanks));
        dialogTitle.setText(mContext.getString(R.string.triple_gold_title));
        ((TextView)dialog.findViewById(R.id.goldTitle)).setText(mContext.getString(R.string.tripleGold));
    }

    // polls every 500 ms (up to ~10 times) until the triple gold price is loaded
    private void updateTripleText(){

        // The counter is raised before each retry, so calls run at counts 0 through 10 and the
        // call at 11 stops: eleven retries, about 5.5 seconds.
        if(updateTripleTry>10) return;

        if(BillingService.getInstance(mContext).tripleGoldPackage!=null)
            goldPrice.setText(BillingService.getInstance(mContext).tripleGoldPackage.getPrice());
        else{
            updateTripleTry++;
            // The callback is moved back to the UI thread before updateTripleText touches
            // goldPrice.
            BackgroundRunner.runInBackground(() -> ((Activity) mContext).runOnUiThread(this::updateTripleText),500);
        }
    }

    /**
     * Shows the nine gold pages and sets the tier to gold, keeping the page the user was on.
     */
    public void UpdateGold(){
        Log.d("Updating","Update Gold");
        int[] imageIds = new int[]{
                R.mipmap.gold_4,
                R.mipmap.gold_1,
                R.mipmap.sla_gold,
                R.mipmap.gold_2,
                R.mipmap.gold_comment,
                R.mipmap.support_gold,
                R.mipmap.favorite_gold,
                R.mipmap.gold_3,
                R.mipmap.stories_gold
        };
        ImageSliderAdapter newPageAdapter = new ImageSliderAdapter(mContext,imageIds);
        // updatePageView keeps the current page index and sets the headline with the previous tier
        // index.
        int index = updatePageView(newPageAdapter);
        currentPurchaseInt = 2;
        TextView textView = dialog.findViewById(R.id.pagerTextView);
        // Sets the headline again now that the tier index is gold; for page 2 that is
        // headlines[20].
        textView.setText(headlines[currentPurchaseInt *NUMBER_OF_IMAGES + index]);

        View refund =  dialog.findViewById(R.id.refund);
        // Real bronze and silver owners get the refund view and the upgrade label; others get
        // continue.
        if(userIsRealBronze()||userIsSilver()){
            refund.setVisibility(View.VISIBLE);
            continueBtn.setText(mContext.getString(R.string.upgrade));
        }

        else {
            refund.setVisibility(View.GONE);
            continueBtn.setText(mContext.getString(R.string.continueText));
        }
    }

    /**
     * True only for an exact match with the silver package id.
     */
    private boolean userIsSilver(){
       return userCurrentPackage.equals("galvitec_silver_package");
    }

    /**
     * Swaps the slider adapter and returns the page index kept across the swap.
     */
    private int updatePageView(ImageSliderAdapter newPageAdapter) {
        mViewPager = dialog.findViewById(R.id.viewPageAndroid);
        int currentItem = mViewPager.getCurrentItem();
        mViewPager.setAdapter(newPageAdapter);
        // setAdapter alone does not keep the position, so the old index is put back.
        mViewPager.setCurrentItem(currentItem);
        // Rebinds the indicator so its dot count follows the new adapter.
        pageIndicatorView.setViewPager(mViewPager);
        // Reads headlines with whatever currentPurchaseInt holds now, which the callers then
        // overwrite.
        setDialogStartingPoint(currentItem);
        return currentItem;
    }

    /**
     * Shows the nine bronze pages at the same page index; bronze never offers the refund view.
     */
    public void UpdateBronze(){
        Log.d("Updating","Update Bronze");
        int[] imageIds = new int[]{
                R.mipmap.bronze_6,
                R.mipmap.bronze_1,
                R.mipmap.sla_bronze,
                R.mipmap.bronze_2,
                R.mipmap.bronze_comment,
                R.mipmap.support_bronze,
                R.mipmap.favorite_bronze,
                R.mipmap.bronze_3,
                R.mipmap.stories_bronze
        };
        ImageSliderAdapter newPageAdapter = new ImageSliderAdapter(mContext,imageIds);
        int index = updatePageView(newPageAdapter);
        currentPurchaseInt = 0;
        TextView textView = dialog.findViewById(R.id.pagerTextView);
        textView.setText(headlines[currentPurchaseInt * NUMBER_OF_IMAGES + index]);
        dialog.findViewById(R.id.refund).setVisibility(View.GONE);
        continueBtn.setText(mContext.getString(R.string.continueText));
    }

    /**
     * Shows the nine silver pages at the same page index, with tier index 1.
     */
    public void SilverUpdate(){
        Log.d("Updating","Update Silver");
        int[] imageIds = new int[]{
                R.mipmap.silver_4,
                R.mipmap.silver_1,
                R.mipmap.sla_silver,
                R.mipmap.silver_2,
                R.mipmap.silver_comment,
                R.mipmap.support_silver,
                R.mipmap.favorite_silver,
                R.mipmap.silver_3,
                R.mipmap.stories_silver
        };
        ImageSliderAdapter newPageAdapter = new ImageSliderAdapter(mContext,imageIds);
        Log.d("WOWOW","" + newPageAdapter.getCount());
        int index = updatePageView(newPageAdapter);
        currentPurchaseInt = 1;
        TextView textView = dialog.findViewById(R.id.pagerTextView);
        textView.setText(headlines[currentPurchaseInt * NUMBER_OF_IMAGES + index]);
        View refund =  dialog.findViewById(R.id.refund);
        // Only real bronze owners see refund and upgrade here; a free-trial bronze owner gets
        // continue.
        if(userIsRealBronze()) {
            refund.setVisibility(View.VISIBLE);
            continueBtn.setText(mContext.getString(R.string.upgrade));
        } else {
            refund.setVisibility(View.GONE);
            continueBtn.setText(mContext.getString(R.string.continueText));
        }
    }

    /**
     * Bronze owner who is not on a free trial; trial users are treated as not owning bronze for
     * refund and upgrade purposes.
     */
    public boolean userIsRealBronze(){
        return userCurrentPackage.equals("galvitec_bronze_package")&&!BillingService.getInstance(mContext).isFreeTrial();
    }

    /**
     * Sets every card to its default look, then highlights the chosen one, sets currentPurchase
     * and loads that tier's slider.
     */
    public void choosePackage(String packageName) {
        // Resetting all three first leaves exactly one card highlighted after each call.
        SetGoldDefault();
        SetSilverDefault();
        SetBronzeDefault();
        switch (packageName){
            case "galvitec_bronze_package":
                currentPurchase = "galvitec_bronze_package";
                SetBronzeHighlighted();
                UpdateBronze();
                break;

            case "galvitec_silver_package":
                currentPurchase = "galvitec_silver_package";
                SetSilverHighlighted();
                SilverUpdate();
                break;

            case "galvitec_triple_gold_package":
                currentPurchase = "galvitec_triple_gold_package";
                SetGoldHighlighted();
                UpdateGold();
                // Runs after UpdateGold so that the triple-gold adapter and headlines take effect.
                updateTripleGold();
                break;

            // Any name not matched above, including "galvitec_gold_package", selects gold.
            default:
                // Any unmatched name, including the plain gold id, ends here; during a gold sale
                // the sale id is bought instead.
                currentPurchase = "galvitec_gold_package";
                if(BillingService.getInstance(mContext).isGoldSale())
                    currentPurchase = "galvitec_gold_package_sale";
                SetGoldHighlighted();
                UpdateGold();
        }
    }


    /**
     * The context must be a PurchaseActivity. The package is chosen before the page so the
     * headline comes from the right tier.
     */
    public static void StartPaymentDialog(Context context, String packageName, int startingPoint, String message) {
        // The same object serves as context and as the PurchaseActivity that performs purchases.
        PaymentDialog paymentDialog = new PaymentDialog(context,(PurchaseActivity) context);
        paymentDialog.choosePackage(packageName);
        paymentDialog.setDialogStartingPoint(startingPoint);
        // The tooltip is added before Show, anchored to the headline of the chosen page.
        paymentDialog.setMessage(message);
        paymentDialog.Show();
    }
    /**
     * Shows the dialog without the onlyGold hiding that Show applies.
     */
    public void ShowWithShareDialog(){
        dialog.show();
    }

    public void Show() {
        // Cards hidden here stay hidden if the dialog is shown again.
        if(onlyGold){
            dialog.findViewById(R.id.silverCardView).setVisibility(View.GONE);
            dialog.findViewById(R.id.bronzeCardView).setVisibility(View.GONE);
        }
        dialog.show();
    }

    /**
     * Opens the dialog on gold only, starting on the last gold page.
     */
    public static void startOnlyGoldPaymentDialog(PurchaseActivity context) {
        PaymentDialog dialog = new PaymentDialog((Context) context,context);
        dialog.choosePackage("galvitec_gold_package");
        // STORIES_STATS is 8, so the headline shown is headlines[26].
        dialog.setDialogStartingPoint(STORIES_STATS);
        dialog.setOnlyGold(true);
        dialog.Show();
    }

    /**
     * Opens the triple-gold offer with the silver and bronze cards hidden.
     */
    public static void startTripleGoldPaymentDialog(PurchaseActivity context) {
        PaymentDialog dialog = new PaymentDialog((Context) context,context);
        dialog.choosePackage("galvitec_triple_gold_package");
        // Page 0 of the triple-gold slider is the intro page, whose headline sits at index 18.
        dialog.setDialogStartingPoint(KAZOOM_LIMIT);
        dialog.setOnlyGold(true);
        dialog.Show();
    }

    /**
     * Takes effect only at the next Show call.
     */
    public void setOnlyGold(boolean onlyGold) {
      this.onlyGold = onlyGold;
    }
}
