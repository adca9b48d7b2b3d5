/*
 * Starts MainActivity under Robolectric and calls its entry points outside billing the way the
 * game would. Effects are checked through Robolectric shadows: stored preferences, started
 * intents, shown dialogs and toasts, scheduled alarms, requested permissions and log messages to
 * the game. Calls that would end the process run through exitStatus, which catches System.exit and
 * returns its status, so a test can assert 0, 1 or no exit at all. The helpers shown and opened
 * read the latest dialog or the next started Intent, so each check must come right after the call
 * that produced it.
 */
package com.aldalin.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// MainActivity's start and its calls beside billing, made as the game makes them
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void startKeepsTheSystemLanguageAndBecomesUnitysActivity() {
        // Start-up is expected to save the device language under system_lang and to leave this
        // activity as UnityPlayer.currentActivity.
        assertEquals(Locale.getDefault().getLanguage(), prefs().getString("system_lang", null));
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void signatureCheckClearsClientDataAndExitsOnlyForAnotherCertificate() throws Exception {
        // Installs the certificate from the test resource as the app's only signature, so that
        // FP() has a known certificate to fingerprint.
        byte[] cert = Files.readAllBytes(new File(getClass().getResource("/signing-cert.der").toURI()).toPath());
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature(cert)};
        String fingerprint = "6ccd93edeebb122887e8e32f30782d43c51e9940";
        assertEquals(fingerprint, MainActivity.FP());
        prefs().edit().putString("ClientData", "saved").apply();

        // No exit is expected when the first argument is "debug" or the third equals the
        // fingerprint; otherwise ClientData is expected to be removed and the app to exit with
        // status 1.
        assertNull(exitStatus(() -> activity.FillScreen("debug", "", "")));
        assertNull(exitStatus(() -> activity.FillScreen("other", "", fingerprint)));
        assertEquals("saved", prefs().getString("ClientData", null));
        assertEquals(Integer.valueOf(1), exitStatus(() -> activity.FillScreen("other", "", "")));
        assertNull(prefs().getString("ClientData", null));
    }

    @Test
    public void restartSetsAnAlarmForTheLaunchActivityThenExits() {
        // ExitApp is expected to exit with 1, while RestartApp exits with 0 after scheduling an
        // alarm.
        assertEquals(Integer.valueOf(1), exitStatus(activity::ExitApp));

        long now = System.currentTimeMillis();
        assertEquals(Integer.valueOf(0), exitStatus(activity::RestartApp));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm must fire between 100 ms and 1 s after the call; for example, with now = 5000
        // ms a trigger at 5100 passes and one at 6000 fails.
        assertTrue(alarm.getTriggerAtMs() >= now + 100 && alarm.getTriggerAtMs() < now + 1000);
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void inviteSharesTheTextOnTelegram() {
        activity.inviteFriend("Play with me");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share Intent arrives wrapped in a chooser and is read back from the chooser's
        // EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("org.telegram.messenger", send.getPackage());
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void appCheckTellsAnInstalledAppFromAMissingOne() {
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        // Only the package installed here counts as present, so both the message to the game and
        // the private check are expected to say false for the other one.
        shadowOf(activity.getPackageManager()).installPackage(telegram);

        activity.isAppAvailable("Menu", "org.telegram.messenger");
        activity.isAppAvailable("Menu", "com.instagram.android");
        assertTrue(BillingTest.sent("Menu.onAppCheckedInstall: true"));
        assertTrue(BillingTest.sent("Menu.onAppCheckedInstall: false"));
        assertTrue(activity.isAppAvailablePrivate("org.telegram.messenger"));
        assertFalse(activity.isAppAvailablePrivate("com.instagram.android"));
    }

    @Test
    public void permissionRequestReachesAndroidAndItsAnswerTheGame() {
        String camera = Manifest.permission.CAMERA;
        assertFalse(MainActivity.hasPermission(camera));
        MainActivity.requestPermission(camera);
        assertArrayEquals(new String[] {camera}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Each answer is sent to the game as true or false; the test checks a denial first and
        // then a grant.
        activity.onRequestPermissionsResult(0, new String[] {camera}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(BillingTest.sent("Android Plugin.onPermissionFinished: false"));
        activity.onRequestPermissionsResult(0, new String[] {camera}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(BillingTest.sent("Android Plugin.onPermissionFinished: true"));

        // hasPermission follows the application's grant state, so it turns true only after the
        // shadow grants the permission.
        shadowOf(activity.getApplication()).grantPermissions(camera);
        assertTrue(MainActivity.hasPermission(camera));
    }

    @Test
    public void storePagesOpenForEachStore() {
        activity.showApp("com.game", "CafeBazaar");
        Intent bazaar = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.farsitel.bazaar", bazaar.getPackage());
        assertEquals("bazaar://details?id=com.game", bazaar.getDataString());
        activity.rateUsOnStore("com.game", "CafeBazaar");
        // Rating on the first store is expected to send an ACTION_EDIT Intent, while the other
        // stores open a URI whose scheme names the store.
        assertEquals(Intent.ACTION_EDIT, shadowOf(activity).getNextStartedActivity().getAction());
        activity.ourGames("dev", "CafeBazaar");
        assertEquals("bazaar://collection?slug=by_author&aid=dev", opened());

        activity.showApp("com.game", "Myket");
        assertEquals("myket://details?id=com.game", opened());
        activity.rateUsOnStore("com.game", "Myket");
        assertEquals("myket://comment?id=com.game", opened());
        activity.ourGames("dev", "Myket");
        assertEquals("myket://developer/dev", opened());

        activity.rateUsOnStore("com.game", "GooglePlay");
        assertEquals("market://details?id=com.game", opened());
        // The null next Intent shows that listing the developer's games on the last store starts
        // nothing, and neither does an unknown store name.
        activity.ourGames("dev", "GooglePlay");
        activity.showApp("com.game", "Other");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // checkActivities(true) makes starting an Intent that no activity resolves throw, and
        // MainActivity is expected to answer with this toast text, leading space included.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.showApp("com.game", "GooglePlay");
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogsShowTheirTextAndTheirButtonsAct() {
        activity.showExitMessage("Bye", "Closing", "OK");
        // Each positive button is expected to exit with a status: 1 for the exit, cheat and forced
        // upgrade dialogs and 0 for the forced restart; the cheat button also opens the support
        // contact.
        assertEquals(Integer.valueOf(1), click(shown("Bye", "Closing"), DialogInterface.BUTTON_POSITIVE, "OK"));

        activity.showCheatMessage("Cheat", "Found", "Support", "support_bot");
        assertEquals(Integer.valueOf(1), click(shown("Cheat", "Found"), DialogInterface.BUTTON_POSITIVE, "Support"));
        assertEquals("tg://resolve?domain=support_bot", opened());

        activity.showForceRestartMessage("Update", "Restart now", "OK");
        assertEquals(Integer.valueOf(0), click(shown("Update", "Restart now"), DialogInterface.BUTTON_POSITIVE, "OK"));

        activity.showRestartMessage("Error", "Restart?", "Restart", "Exit");
        // exitStatus catches the first exit, so the same dialog can still be clicked again for its
        // other button.
        AlertDialog restart = shown("Error", "Restart?");
        assertEquals(Integer.valueOf(1), click(restart, DialogInterface.BUTTON_NEGATIVE, "Exit"));
        assertEquals(Integer.valueOf(0), click(restart, DialogInterface.BUTTON_POSITIVE, "Restart"));

        activity.showUpgradeMessage("com.game", "Old", "Upgrade needed", "Upgrade", "Myket");
        assertEquals(Integer.valueOf(1), click(shown("Old", "Upgrade needed"), DialogInterface.BUTTON_POSITIVE, "Upgrade"));
        assertEquals("myket://details?id=com.game", opened());

        activity.showOptionalUpgradeMessage("com.game", "New", "Upgrade?", "Upgrade", "Later", "Myket");
        AlertDialog optional = shown("New", "Upgrade?");
        // The optional upgrade is expected never to exit: its positive button opens the store
        // page, and its negative button only closes the dialog.
        assertNull(click(optional, DialogInterface.BUTTON_POSITIVE, "Upgrade"));
        assertEquals("myket://details?id=com.game", opened());
        activity.showOptionalUpgradeMessage("com.game", "New", "Upgrade?", "Upgrade", "Later", "Myket");
        optional = shown("New", "Upgrade?");
        assertNull(click(optional, DialogInterface.BUTTON_NEGATIVE, "Later"));
        assertFalse(optional.isShowing());
    }

    @Test
    public void channelsOpenInTheirAppsOrTheWeb() {
        activity.showTelegramChannel("news");
        assertEquals("tg://resolve?domain=news", opened());
        activity.showInstagramChannel("news");
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", app.getPackage());
        assertEquals("http://instagram.com/_u/news", app.getDataString());

        // With a browser registered for the web address and checkActivities on, the app Intent
        // resolves to nothing, so the web address is expected to open instead.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/news"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.showInstagramChannel("news");
        assertEquals("https://www.instagram.com/news", opened());
    }

    @Test
    public void toastShowsTheText() {
        activity.showToast("Saved", Toast.LENGTH_SHORT);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenshotIsAJpegOfTheWindow() throws Exception {
        activity.takeScreenshot();
        // The screenshot is expected as me.jpg in external storage, and 0xFF 0xD8 is the JPEG
        // start-of-image marker.
        byte[] jpeg = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "me.jpg").toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    SharedPreferences prefs() {
        return activity.getSharedPreferences("com.aldalin.plugin.v2.playerprefs", 0);
    }

    String opened() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    AlertDialog shown(String title, String message) {
        // Returns the latest dialog after checking that it is showing with the given title and
        // message, and fails the test otherwise.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle());
        assertEquals(message, shadowOf(dialog).getMessage());
        return dialog;
    }

    // clicks the button, named as given, and answers the status the app exits with, if it tries
    static Integer click(AlertDialog dialog, int which, String text) {
        // Checks the button's label, then clicks and idles the main looper, so that posted work
        // runs inside exitStatus, where an exit can still be caught.
        assertEquals(text, dialog.getButton(which).getText());
        return exitStatus(() -> {
            dialog.getButton(which).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    // System.exit would end the test run: it is turned into an exception, and its status kept
    static Integer exitStatus(Runnable call) {
        // A one-element array lets the anonymous manager record the status, which stays null if no
        // exit was attempted.
        Integer[] status = {null};
        System.setSecurityManager(new SecurityManager() {
            // checkPermission allows everything, so only exiting is intercepted and the rest of
            // the call runs normally.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // The exception leaves the call at once, so nothing after the exit inside the call
                // runs; the catch below absorbs it.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            call.run();
        } catch (SecurityException e) {
            // the process would end here
        } finally {
            // The manager is removed in finally, so later code and tests run without it even when
            // the call throws something else.
            System.setSecurityManager(null);
        }
        return status[0];
    }
}
