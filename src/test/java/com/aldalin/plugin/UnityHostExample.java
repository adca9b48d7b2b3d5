package com.aldalin.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The host's part: Android starts MainActivity, then the game calls it as Unity would.
// Run with: mvn test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        shadowOf(activity.getPackageManager()).installPackage(telegram);

        activity.isAppAvailable("Game Manager", "org.telegram.messenger");
        activity.isAppAvailable("Game Manager", "com.instagram.android");

        // the store's billing service (a stand-in) answers the bind action; the game asks for two items
        store.BillingStore store = BillingTest.serve(activity);
        activity.InitIAP(store.publicKey, BillingTest.BIND, "coins_100,coins_500");
        shadowOf(Looper.getMainLooper()).idle();
        BillingTest.awaitLog("UnitySendMessage", "onMarketItemsRefreshFinished");
    }
}
