/*
 * Drives the payment dialog and BillingService against a local StandInServer with a signed-in
 * session. It checks which SKU reaches IabHelper, which owned tiers are refused, which headlines
 * and card variants are shown, and how a billing-status JSON sets the package, the limits and the
 * NewsPullService statics. setUp clears the BillingService singleton and the static fields of
 * NewsPullService and IabHelper, because they live across tests. Only then does it build the stats
 * list screen and ask for a fresh BillingService bound to it. The tests reach each dialog through
 * ShadowDialog's latest dialog, and openAs sets the owned package before a new dialog is shown.
 */
package com.galvitec.followers;

import static com.galvitec.followers.Helpers.BillingService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galvitec.followers.Classes.PaymentDialog;
import com.galvitec.followers.Helpers.BillingService;
import com.galvitec.followers.util.IabHelper;
import com.galvitec.followers.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Started per test in setUp and stopped in tearDown, so every test sees fresh server data.
     */
    private StandInServer server;
    private StoriesStatsListActivity activity;
    /**
     * Obtained after the singleton reset, so it belongs to this test's activity and not to an
     * earlier one.
     */
    private BillingService billing;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(false);
        TestSupport.pointAppAt(server);
        TestSupport.signIn();
        // Nulling the static mInstance makes getInstance below build a new BillingService;
        // otherwise a package left over from another test would carry over.
        Field instance = BillingService.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The statics start at 1, 1 and false so that the later 2, 2, true or 3, 4, true
        // assertions prove the billing code changed them.
        NewsPullService.NUMBER_OF_DAYS_GO_BACK = 1;
        NewsPullService.NUMBER_OF_ITERATIONS = 1;
        NewsPullService.SERVICE_ENABLE = false;
        // With no pending purchase and lastSku null, a store call can be detected by lastSku
        // becoming non-null, as ownedAndLowerTiersAreRefused checks with assertNull.
        IabHelper.setPendingPurchase(null);
        IabHelper.lastSku = null;
        // The payment dialogs need a live activity; the stats list is started with no user stat.
        activity = ScreensTest.statsList(null);
        billing = BillingService.getInstance(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The first click with no pending purchase only records GOLD_SKU as the requested SKU and
     * leaves the package FREE. The second click, with a purchase pending, completes the purchase
     * and posts one order/create that carries its order id.
     */
    @Test
    public void continueBuysGoldThroughTheStoreAndOrderCreate() {
        PaymentDialog.StartPaymentDialog(activity, GOLD_SKU, 0, "msg");
        View continueBtn = ShadowDialog.getLatestDialog().findViewById(R.id.continueBtn);
        continueBtn.performClick();
        assertEquals(GOLD_SKU, IabHelper.lastSku);
        assertEquals(FREE, billing.currentPackage);

        // The purchase JSON holds the order id GPA.1, which the server request body must later
        // contain.
        IabHelper.setPendingPurchase(new Purchase(GOLD_SKU, "{\"productId\":\"" + GOLD_SKU + "\",\"orderId\":\"GPA.1\"}"));
        continueBtn.performClick();
        // The purchase finishes asynchronously, so the main looper is driven until the package
        // flips before the server is inspected.
        TestSupport.waitFor(() -> billing.currentPackage.equals(GOLD_SKU));
        assertEquals(1, server.posted("order/create").size());
        assertTrue(server.posted("order/create").get(0).contains("GPA.1"));
        // The server's record of user 1001 is updated, not only the local BillingService state.
        assertEquals(GOLD_SKU, server.user("1001").path("package").asText());
        assertEquals(10, billing.maxDedicated);
        assertEquals(48, billing.hoursBack);
        assertEquals(2, NewsPullService.NUMBER_OF_DAYS_GO_BACK);
        assertEquals(2, NewsPullService.NUMBER_OF_ITERATIONS);
        assertTrue(NewsPullService.SERVICE_ENABLE);
    }

    @Test
    public void ownedAndLowerTiersAreRefused() {
        Dialog dialog = openAs(GOLD_SKU);
        click(dialog, R.id.silverCardView);
        click(dialog, R.id.continueBtn);
        assertEquals(activity.getString(R.string.already_gold_title), alertTitle());

        dialog = openAs(SILVER_SKU);
        click(dialog, R.id.bronzeCardView);
        click(dialog, R.id.continueBtn);
        assertEquals(activity.getString(R.string.already_silver_title), alertTitle());

        // Continuing straight away while owning bronze gives the bronze alert and never calls the
        // store, so lastSku stays null.
        dialog = openAs(BRONZE_SKU);
        click(dialog, R.id.continueBtn);
        assertEquals(activity.getString(R.string.already_bronze_title), alertTitle());
        assertNull(IabHelper.lastSku);

        // Silver is above bronze, so the same dialog now reaches the store with SILVER_SKU.
        click(dialog, R.id.silverCardView);
        click(dialog, R.id.continueBtn);
        assertEquals(SILVER_SKU, IabHelper.lastSku);
    }

    @Test
    public void headlinesVariantsAndDoubleClick() {
        // Silver is selected and page 3 of the pager shows the silver kazoomer headline. A second
        // click on the already selected bronze card buys BRONZE_SKU without the continue button.
        Dialog dialog = openAs(FREE);
        click(dialog, R.id.silverCardView);
        ((ViewPager) dialog.findViewById(R.id.viewPageAndroid)).setCurrentItem(3);
        assertEquals(activity.getString(R.string.silver_switch_kazoomer), text(dialog));
        click(dialog, R.id.bronzeCardView);
        click(dialog, R.id.bronzeCardView);
        assertEquals(BRONZE_SKU, IabHelper.lastSku);

        // With the gold sale on, continuing on a fresh FREE dialog sends GOLD_SALE instead of
        // GOLD_SKU. The sale is switched off again so the gold-only and triple dialogs below use
        // their normal SKUs.
        billing.setGoldSale(true);
        click(openAs(FREE), R.id.continueBtn);
        assertEquals(GOLD_SALE, IabHelper.lastSku);
        billing.setGoldSale(false);

        // The gold-only variant hides the silver and bronze cards and shows the gold story text.
        PaymentDialog.startOnlyGoldPaymentDialog(activity);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.silverCardView).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.bronzeCardView).getVisibility());
        assertEquals(activity.getString(R.string.gold_story), text(dialog));

        // The triple variant has its own headline and a 10-page pager; page 1 reads
        // gold_kazoomers, and a double click on the gold card buys TRIPLE_GOLD_SKU.
        PaymentDialog.startTripleGoldPaymentDialog(activity);
        dialog = ShadowDialog.getLatestDialog();
        ViewPager pager = dialog.findViewById(R.id.viewPageAndroid);
        assertEquals(activity.getString(R.string.tripleHeadline), text(dialog));
        assertEquals(10, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        assertEquals(activity.getString(R.string.gold_kazoomers), text(dialog));
        click(dialog, R.id.goldCardView);
        click(dialog, R.id.goldCardView);
        assertEquals(TRIPLE_GOLD_SKU, IabHelper.lastSku);
    }

    @Test
    public void billingStatusFromServer() throws Exception {
        billing.tryUpdateBillingStatus(status("com.galvitec.galvitec_silver_package", "true",
                "{\"trial\":{\"stories\":\"true\"},\"pop_rate_us\":\"true\"}"));
        assertEquals(SILVER_SKU, billing.currentPackage);
        assertEquals(5, billing.maxDedicated);
        assertEquals(24, billing.hoursBack);
        assertEquals(3, NewsPullService.NUMBER_OF_DAYS_GO_BACK);
        assertEquals(4, NewsPullService.NUMBER_OF_ITERATIONS);
        assertTrue(NewsPullService.SERVICE_ENABLE);
        assertTrue(billing.isPopRateUs());
        assertTrue(billing.isStoriesOpen());
        assertEquals(View.VISIBLE, trialIcon(STORIES_TRIAL));
        assertEquals(View.GONE, trialIcon(KAZOOM_TRIAL));

        // TRIPLE_GOLD_SKU is stored as GOLD_SKU, and service_enabled false clears SERVICE_ENABLE.
        // The kazoom trial icon now shows as well, while the stories icon from the previous status
        // stays visible.
        billing.tryUpdateBillingStatus(status(TRIPLE_GOLD_SKU, "false",
                "{\"trial\":{\"kazoom\":\"true\"},\"user_status_updated\":\"true\"}"));
        assertEquals(GOLD_SKU, billing.currentPackage);
        assertFalse(NewsPullService.SERVICE_ENABLE);
        assertEquals(View.VISIBLE, trialIcon(STORIES_TRIAL));
        assertEquals(View.VISIBLE, trialIcon(KAZOOM_TRIAL));
        // With the service disabled, user_status_updated starts no NewsPullService.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // GOLD_SALE is also stored as GOLD_SKU but turns the gold sale flag on.
        billing.tryUpdateBillingStatus(status(GOLD_SALE, "false", "{}"));
        assertEquals(GOLD_SKU, billing.currentPackage);
        assertTrue(billing.isGoldSale());

        // An unknown package name falls back to FREE and a stories trial of false closes stories.
        // With the service enabled, user_status_updated now records a NewsPullService start.
        billing.tryUpdateBillingStatus(status("platinum", "true",
                "{\"trial\":{\"stories\":\"false\"},\"user_status_updated\":\"true\"}"));
        assertEquals(FREE, billing.currentPackage);
        assertFalse(billing.isStoriesOpen());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NewsPullService.class.getName(), service.getComponent().getClassName());

        // stories_open opens stories even on the FREE package.
        billing.tryUpdateBillingStatus(status(FREE, "false", "{\"stories_open\":\"true\"}"));
        assertTrue(billing.isStoriesOpen());
    }

    /**
     * Sets the owned package first, so the dialog is built knowing it, then returns the dialog it
     * just showed.
     */
    private Dialog openAs(String owned) {
        billing.updateCurrPackge(owned);
        new PaymentDialog(activity, activity).Show();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.pagerTextView)).getText().toString();
    }

    private static String alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * Runs the icon update for one trial and reports the visibility of the activity's freeTrail
     * view: View.VISIBLE or View.GONE.
     */
    private int trialIcon(String trial) {
        billing.handleFreeTrialIcon(activity, trial);
        return activity.findViewById(R.id.freeTrail).getVisibility();
    }

    /**
     * The extra JSON is parsed first and the fixed keys are put on top, so any of those keys in
     * extra would be overwritten. serviceEnabled is sent as the string "true" or "false", not as a
     * boolean.
     */
    private static JSONObject status(String pkg, String serviceEnabled, String extra) throws JSONException {
        return new JSONObject(extra).put("current_package", pkg).put("max_dedicated", 5)
                .put("hours_of_history_to_show", 24).put("service_days_back", 3)
                .put("service_iterations", 4).put("service_enabled", serviceEnabled);
    }
}
