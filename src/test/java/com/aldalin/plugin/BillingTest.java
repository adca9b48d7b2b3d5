/*
 * Drives MainActivity's billing calls against a BillingStore bound through the bind action and
 * checks their effects in the log. Messages to the game carry the UnitySendMessage tag, and plugin
 * notes carry the Unity tag. Every test first runs connect(), which serves the store, calls
 * InitIAP with the store's key and two skus, and waits for the subscription refresh to end.
 * Payments come from store.pay, whose Intent is passed on as the buy screen's result.
 */
package com.aldalin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import store.BillingStore;

// The game's billing calls, reaching the store's stand-in as a phone would
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * serve() registers the service for BIND in package STORE, and InitIAP receives BIND and binds
     * to whatever resolves it.
     */
    static final String BIND = "ir.cafebazaar.pardakht.InAppBillingService.BIND";
    static final String STORE = "com.farsitel.bazaar";

    MainActivity activity;
    BillingStore store;

    @Before
    public void connect() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        store = serve(activity);
        activity.InitIAP(store.publicKey, BIND, "coins_100,coins_500");
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the refresh's last log line, so that no test step runs before the connection
        // is ready.
        awaitLog("Unity", "No Subscription Founded");
    }

    @Test
    public void connectingRefreshesTheShopItems() {
        assertTrue(sent("IAP Manager.onMarketItemsRefreshFinished: [coins_100, coins_500]"));
    }

    @Test
    public void subscriptionsKeepOnlyAVerifiedOne() throws Exception {
        // The refresh is expected to clear a saved subscription that the store does not report.
        prefs().edit().putString("subs_item", "stale").apply();
        activity.RefreshSubscibtions();
        assertNull(prefs().getString("subs_item", null));

        Intent paid = store.pay("vip", "subs", "");
        activity.RefreshSubscibtions();
        // The saved value is the purchase data and the signature joined by ';', the same form
        // result() builds.
        assertEquals(result(paid), prefs().getString("subs_item", null));

        // A fresh store's key did not sign the existing purchase, so reconnecting with it fails
        // verification and clears the saved subscription.
        activity.InitIAP(new BillingStore(activity).publicKey, BIND, "coins_100");
        shadowOf(Looper.getMainLooper()).idle();
        awaitLog("Unity", "Subscription signature verification failed");
        assertNull(prefs().getString("subs_item", null));
    }

    @Test
    public void buyingSendsOnlyAVerifiedPurchaseToTheGame() throws Exception {
        activity.LaunchPurchaseFlow("coins_100", "payload-1");
        ShadowActivity.IntentForResult buyScreen = shadowOf(activity).getNextStartedActivityForResult();
        // Items are expected on request code 100, and subscriptions, in the test below, on 200.
        assertEquals(100, buyScreen.requestCode);
        assertEquals("coins_100", buyScreen.intent.getStringExtra("sku"));

        Intent paid = store.pay("coins_100", "inapp", "payload-1");
        // The forged result swaps the sku in the signed text but keeps the signature, so it fails
        // verification and nothing may reach the game.
        Intent forged = new Intent(paid).putExtra("INAPP_PURCHASE_DATA",
                paid.getStringExtra("INAPP_PURCHASE_DATA").replace("coins_100", "coins_500"));
        shadowOf(activity).receiveResult(buyScreen.intent, Activity.RESULT_OK, forged);
        assertFalse(sent("IAP Manager.onBuyMarketItemFinished"));

        shadowOf(activity).receiveResult(buyScreen.intent, Activity.RESULT_OK, paid);
        assertTrue(sent("IAP Manager.onBuyMarketItemFinished: " + result(paid)));
    }

    @Test
    public void subscribingRefreshesTheSubscription() throws Exception {
        activity.LaunchSubsFlow("vip", "payload-2");
        ShadowActivity.IntentForResult buyScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, buyScreen.requestCode);
        assertEquals("subs", buyScreen.intent.getStringExtra("type"));

        Intent paid = store.pay("vip", "subs", "payload-2");
        shadowOf(activity).receiveResult(buyScreen.intent, Activity.RESULT_OK, paid);
        assertEquals(result(paid), prefs().getString("subs_item", null));
    }

    @Test
    public void consumingRemovesTheItemFromTheStore() throws Exception {
        String purchase = store.pay("coins_100", "inapp", "").getStringExtra("INAPP_PURCHASE_DATA");
        activity.ConsumeSingleItem(purchase);
        // The first consume finds the token among the store's paid inapp items and removes it; the
        // second finds none and gets code 8.
        assertTrue(logged("Unity", "Consume Finished: Code 0"));
        activity.ConsumeSingleItem(purchase);
        assertTrue(logged("Unity", "Consume Finished: Code 8"));

        // Text that is not JSON is refused with a parse note in the log.
        activity.ConsumeSingleItem("{not json");
        assertTrue(logged("Unity", "Failed to parse purchase data."));
    }

    // the host's part: the store's app answers the bind action with its billing service
    static BillingStore serve(Activity activity) throws Exception {
        BillingStore store = new BillingStore(activity);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = STORE;
        service.serviceInfo.name = "BillingService";
        // Resolving BIND finds the store's package, and binding with BIND and that package then
        // returns the store itself as the binder.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(BIND), service);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage(STORE), new ComponentName(STORE, "BillingService"), store);
        return store;
    }

    SharedPreferences prefs() {
        return activity.getSharedPreferences("com.aldalin.plugin.v2.playerprefs", 0);
    }

    static String result(Intent paid) {
        return paid.getStringExtra("INAPP_PURCHASE_DATA") + ";" + paid.getStringExtra("INAPP_DATA_SIGNATURE");
    }

    static boolean sent(String message) {
        return logged("UnitySendMessage", message);
    }

    static boolean logged(String tag, String text) {
        // Matches by substring, so a message counts if it contains the text anywhere among the
        // entries logged so far in the test.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    // the refresh after connecting runs on MainActivity's own thread
    static void awaitLog(String tag, String text) throws InterruptedException {
        // Polls every 20 ms for at most 500 rounds, about ten seconds, and then fails with the
        // awaited text as the message.
        for (int i = 0; i < 500 && !logged(tag, text); i++) Thread.sleep(20);
        assertTrue(text, logged(tag, text));
    }
}
