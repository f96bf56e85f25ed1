/*
 * Holds the user's subscription and feature state in a process-wide singleton and completes in-app
 * purchases with the server. getPurchaseListener returns an IabHelper callback that posts each
 * successful purchase to order/create. An OK reply goes to tryUpdateBillingStatus, which
 * normalises the package id through updateCurrPackge and copies limits, NewsPullService settings,
 * trial flags and switches into this object. Getters such as isStoriesOpen, isPayingUser and
 * isActivitiesAggrigationEnabled derive feature access from currentPackage and those flags.
 * AppRater reads and sets the rate flag here.
 */
package com.galvitec.followers.Helpers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.galvitec.followers.Classes.FeaturesStat;
import com.galvitec.followers.Classes.User;
import com.galvitec.followers.Network.BaseNetworkApi;
import com.galvitec.followers.NewsPullService;
import com.galvitec.followers.R;
import com.galvitec.followers.util.IabHelper;
import com.galvitec.followers.util.IabResult;
import com.galvitec.followers.util.Purchase;
import com.galvitec.followers.util.SkuDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService {
    public static final String ADMIN = "admin";
    public static final String KAZOOM_TRIAL = "KAZOOM_TRIAL";
    public static final String STORIES_TRIAL = "STORIES_TRIAL";
    public static final String PROFILE_TRIAL = "PROFILE_TRIAL";
    public static final String TRIPLE_GOLD_SKU = "galvitec_triple_gold_package";
    public static final int REQUEST_CODE = 10001;

    private boolean isGoldSale;
    private boolean isFreeTrial;
    public static final String FREE = "free";
    public static final String BRONZE_SKU = "galvitec_bronze_package";
    public static final String SILVER_SKU = "galvitec_silver_package";
    public static final String GOLD_SKU = "galvitec_gold_package";
    public static final String GOLD_SALE = "galvitec_gold_package_sale";
    public static final String FREE_TRIAL = "free_trial";
    public static final String[] ALL_PACKAGES = {
            BRONZE_SKU, SILVER_SKU, GOLD_SALE, TRIPLE_GOLD_SKU,
            GOLD_SALE
    };

    /**
     * Created by the first getInstance call and reused for the rest of the process.
     */
    private static BillingService mInstance = null;
    private FeaturesStat featuresStat = new FeaturesStat();
    public SkuDetails bronzePackage = null;
    public SkuDetails silverPackage = null;
    public SkuDetails goldPackage = null;
    public SkuDetails goldSale = null;
    public SkuDetails tripleGoldPackage = null;
    /**
     * Starts as FREE and changes through updateCurrPackge or direct assignment, since the field is
     * public.
     */
    public String currentPackage = FREE;
    public List<Purchase> AllPurchase;
    public boolean isShared = false;
    /**
     * maxDedicated defaults to 3 until a server reply supplies max_dedicated.
     */
    public int  currDedicated = 0, maxDedicated = 3;
    public int hoursBack;
    /**
     * Starts true, which makes AppRater's launch counting and showRateDialogIfNeeded return early
     * until setRate(false) is called.
     */
    private boolean rate = true;
    public Context context;
    /**
     * Double-brace initialisation: an anonymous HashMap subclass seeded with the three trial keys,
     * all false until tryToLoadTrials reads the server's trial object.
     */
    private Map<String, Boolean> freeTrials = new HashMap<String, Boolean>() {
        {
            put(KAZOOM_TRIAL, false);
            put(STORIES_TRIAL, false);
            put(PROFILE_TRIAL, false);
        }
    };
    private boolean storiesOpen = false;
    private boolean popRateUs = false;
    private boolean oldGalvitecUser = false;

    public BillingService(Context context) {
        this.context = context;
    }

    /**
     * Maps bare and "com.galvitec."-prefixed ids onto the canonical constants. Triple gold and gold
     * sale both become GOLD_SKU; gold sale also sets isGoldSale, which nothing in this method
     * clears. Unknown ids fall back to FREE. A null id throws NullPointerException from the string
     * switch.
     */
    public void updateCurrPackge(String packageId) {
        switch (packageId) {
            case BillingService.BRONZE_SKU:
            case "com.galvitec.galvitec_bronze_package":
                currentPackage = BillingService.BRONZE_SKU;
                break;
            case BillingService.SILVER_SKU:
            case "com.galvitec.galvitec_silver_package":
                currentPackage = BillingService.SILVER_SKU;
                break;
            case BillingService.GOLD_SKU:
            case TRIPLE_GOLD_SKU:
            case "com.galvitec.galvitec_gold_package":
                currentPackage = BillingService.GOLD_SKU;
                break;
            case BillingService.FREE_TRIAL:
                currentPackage = BillingService.FREE_TRIAL;
                break;
            case ADMIN:
                currentPackage = BillingService.ADMIN;
                break;
            case GOLD_SALE:
                currentPackage = GOLD_SKU;
                this.isGoldSale = true;
                break;
            default:
                currentPackage = BillingService.FREE;
                break;
        }
    }

    /**
     * The context from the first call is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static BillingService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BillingService(context);
        }
        return mInstance;
    }

    /**
     * activity receives onPurchaseError on a failed purchase or an empty server reply, and
     * onPurchaseSuccess after an OK reply has updated the billing state.
     */
    public IabHelper.OnIabPurchaseFinishedListener getPurchaseListener(final PurchaseActivity activity) {
        return new IabHelper.OnIabPurchaseFinishedListener()  {
            public void onIabPurchaseFinished(IabResult result,
                                              Purchase purchase)
            {
                System.out.println("PURCHASE FINISH ! result is -" + result.toString());
                if (result.isFailure()) {
                    Log.d("ERROR", "Error purchasing: " + result.toString());
                    activity.onPurchaseError(result);
                    return;
                }
                BaseNetworkApi api;
                User user;
                try {
                        Log.d("PURCHASE","seccess purchase - " + purchase.getOriginalJson());
                        api = new BaseNetworkApi() {
                            @Override
                            protected void onPostExecute(JSONObject response) {
                                // A null response is treated as a connection failure: the purchase
                                // error is reported and a connection message is shown.
                                if (response == null){
                                    activity.onPurchaseError(result);
                                    MessagesHelper.ShowConnactionError(context);
                                    return;
                                }
                                try {
                                    // contains, not equals, so "OK" and a status such as
                                    // "ORDER_OK" both count as success.
                                    if (response.has("status") && response.getString("status").contains("OK")) {
                                        tryUpdateBillingStatus(response);
                                        activity.onPurchaseSuccess(response);
                                        return;
                                    }
                                } catch (JSONException e) {
                                    GalvitecLogger.exception(e);
                                }
                            }
                        };
                    user = UserService.getCurrentUser();
                    String userId = user.getId();
                    String accessToken = user.getAccessToken();
                    Map<String, String> call, params;
                    call = new HashMap<>();
                    params = new HashMap<>();
                    JSONObject obj = new JSONObject();
                    // The purchase JSON goes in as a string value, so order_obj carries it escaped
                    // inside the body rather than as a nested object.
                    obj.put("order_obj",purchase.getOriginalJson());
                    call.put("method", "POST");
                    call.put("responseRootKey", "result");
                    call.put("path", "order/create");
                    call.put("body", obj.toString());
                    // The server identifies the user by instagram_id and access_token, taken from
                    // UserService's current user.
                    params.put("instagram_id", userId);
                    params.put("access_token", accessToken);
                    api.execute(call, params);
                } catch (JSONException e) {
                   GalvitecLogger.exception(e);
                }
            }
        };
    }

    /**
     * Reads current_package, max_dedicated, hours_of_history_to_show, service_days_back,
     * service_iterations and service_enabled with getString/getInt, which throw JSONException when
     * a key is missing. Fields set before the missing key keep their new values. Writes go to the
     * getInstance singleton, not necessarily this object.
     */
    public void tryUpdateBillingStatus(JSONObject jsonObject) throws JSONException {
        BillingService.getInstance(context).updateCurrPackge(jsonObject.getString("current_package"));
        BillingService.getInstance(context).maxDedicated = jsonObject.getInt("max_dedicated");
        BillingService.getInstance(context).hoursBack = jsonObject.getInt("hours_of_history_to_show");
        // These NewsPullService values are static, so the update takes effect process-wide.
        NewsPullService.NUMBER_OF_DAYS_GO_BACK = jsonObject.getInt("service_days_back");
        NewsPullService.NUMBER_OF_ITERATIONS = jsonObject.getInt("service_iterations");
        // Boolean.parseBoolean is true only for "true" in any case: "TRUE" gives true, while "1"
        // or "yes" give false.
        NewsPullService.SERVICE_ENABLE =  Boolean.parseBoolean(jsonObject.getString("service_enabled"));
        // The remaining keys are optional; when one is absent, the previous value stays.
        if(jsonObject.has("trial")) tryToLoadTrials(jsonObject.getJSONObject("trial"));
        if(jsonObject.has("stories_open")) storiesOpen = Boolean.parseBoolean(jsonObject.getString("stories_open"));
        if(jsonObject.has("pop_rate_us")) popRateUs  = Boolean.parseBoolean(jsonObject.getString("pop_rate_us"));
        if(jsonObject.has("user_status_updated")) {
            Boolean updateStatus = Boolean.parseBoolean(jsonObject.getString("user_status_updated"));
            // A true user_status_updated calls GalvitecApp.initService with the stored context.
            if(updateStatus){
                GalvitecApp.initService(context);
            }
        }
    }

    private void tryToLoadTrials(JSONObject jsonObject) throws JSONException {
        // Server keys stories, profile and kazoom map to the three trial constants; a missing key
        // keeps the earlier value.
        if(jsonObject.has("stories")) freeTrials.put(STORIES_TRIAL,Boolean.parseBoolean(jsonObject.getString("stories")));
        if(jsonObject.has("profile")) freeTrials.put(PROFILE_TRIAL,Boolean.parseBoolean(jsonObject.getString("profile")));
        if(jsonObject.has("kazoom")) freeTrials.put(KAZOOM_TRIAL,Boolean.parseBoolean(jsonObject.getString("kazoom")));
    }

    /**
     * Shows the freeTrail icon only when the trial named by MESSAGE is true. MESSAGE must be one
     * of the three trial keys, since any other key returns null and unboxing it in the if throws
     * NullPointerException.
     */
    public void handleFreeTrialIcon(FragmentActivity activity, String MESSAGE){
        final ImageView freeTrail = (ImageView)activity.findViewById(R.id.freeTrail);
        freeTrail.setVisibility(View.GONE);
        if(this.freeTrials.get(MESSAGE)){
            freeTrail.setVisibility(View.VISIBLE);
        }
        freeTrail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Layout params are in pixels, so a tap sets the icon to 200 by 200 px; nothing
                // here shrinks it back.
                freeTrail.getLayoutParams().height = 200;
                freeTrail.getLayoutParams().width = 200;
                freeTrail.requestLayout();
            }
        });
    }

    public FeaturesStat getFeaturesStat() {
        return featuresStat;
    }

    public void setFeaturesStat(FeaturesStat featuresStat) {
        this.featuresStat = featuresStat;
    }

    public boolean isRate() {
        return rate;
    }

    public void setRate(boolean rate) {
        this.rate = rate;
    }

    /**
     * Stories open through the server flag, an active stories trial or the gold package. Gold sale
     * and triple gold count because updateCurrPackge maps them to GOLD_SKU.
     */
    public boolean isStoriesOpen() {
        return storiesOpen || freeTrials.get(STORIES_TRIAL) || currentPackage.equals(GOLD_SKU);
    }

    public boolean isOldGalvitecUser() {
        return oldGalvitecUser;
    }

    /**
     * Any package but free counts as paying, including free_trial and admin.
     */
    public boolean isPayingUser(){
        return !currentPackage.equals(FREE);
    }

    public void setOldGalvitecUser(boolean oldGalvitecUser) {
        this.oldGalvitecUser = oldGalvitecUser;
    }

    public boolean isPopRateUs() {
        return popRateUs;
    }
    public boolean isActivitiesAggrigationEnabled() {
        // Uses contains for admin but equals for gold, so any package id containing "admin"
        // passes.
        return (currentPackage.equals(GOLD_SKU) || currentPackage.contains(ADMIN));
    }

    public boolean isGoldSale() {
        return isGoldSale;
    }

    public void setGoldSale(boolean goldSale) {
        isGoldSale = goldSale;
    }

    public boolean isFreeTrial() {
        return isFreeTrial;
    }

    public void setFreeTrial(boolean freeTrial) {
        isFreeTrial = freeTrial;
    }
}
