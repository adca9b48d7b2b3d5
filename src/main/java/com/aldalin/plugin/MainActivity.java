/*
 * Bridges a Unity game to Android features through one activity: in-app billing, store and social
 * links, dialogs, permissions, restarts and a signing-certificate check. onCreate fills the static
 * context, package name and preferences and builds the billing ServiceConnection, so it must run
 * before InitIAP. InitIAP binds that connection; once connected, a worker thread lists shop items
 * and checks subscriptions. Purchase and subscription flows return through onActivityResult,
 * matched by request codes 100 and 200. Results reach the game through UnitySendMessage or the
 * shared preferences.
 */
package com.aldalin.plugin;

import com.android.vending.billing.IInAppBillingService;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.aldalin.plugin.util.Security;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
    /**
     * Billing service proxy; null until onServiceConnected runs and again after a disconnect, so
     * every billing call depends on the bind having finished.
     */
    IInAppBillingService mService;

    ServiceConnection mServiceConn;
    /**
     * Set by InitIAP: the intent action used to find the billing service, and the package of the
     * first service that matched it.
     */
    static String IABIntent, IABPackage;
    /**
     * Public key passed to Security.verifyPurchase for every purchase and subscription check.
     */
    static String RSAKey;
    /**
     * Package name, filled in onCreate and sent as the package argument of every billing call.
     */
    static String bundleId;
    /**
     * Set only after bindService is called, so onDestroy unbinds only a connection that this
     * activity asked for.
     */
    boolean boundToService = false;

    /**
     * Static so that static helpers and callbacks reach the current activity; onCreate rewrites
     * these on each creation.
     */
    static Activity MyActivity;
    static Context ctx;
    static SharedPreferences playerPref;
    /**
     * SKU strings from InitIAP, sent as the item list in RefreshShopItems; null until InitIAP has
     * run.
     */
    static ArrayList shopItemSKUs;

    // SHA1 fingerprint (lowercase hex) of the app's signing certificate
    public static String FP()
    {
        // Reads the first signature of this package, parses it as an X.509 certificate, hashes its
        // encoded form with SHA1 and turns the digest into hex with b2H, giving 40 lowercase
        // characters. Each failure is printed and leaves its variable null.
        String fingerPrint = null;
        PackageManager pm = ctx.getPackageManager();
        String packageName = ctx.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName,
                    flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        byte[] cert = packageInfo.signatures[0].toByteArray();

        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        try {
            fingerPrint = MainActivity.b2H(MessageDigest.getInstance("SHA1").digest(c.getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return fingerPrint;
    }

    /**
     * The tag argument is not used; each message is logged at info level under the tag "Unity"
     * with a fixed prefix.
     */
    public static void ParsisDebug(String tag,String message){
        Log.i("Unity","ParsisDebug : " + message);
    }


    /**
     * Needs mService to be bound. The developerPayload key must be present even though its value
     * is dropped, because getString throws JSONException when a key is missing.
     */
    public void ConsumeSingleItem(String purchaseData) {
        int response;
        try {
            JSONObject jo = new JSONObject(purchaseData);
            String sku = jo.getString("productId");
            jo.getString("developerPayload");
            String token = jo.getString("purchaseToken");
            ParsisDebug("ContentValues", "Buy Item Completed: " + sku);

            // The token from the purchase JSON identifies the purchase to consume; 3 is the
            // billing API version used in every call here, and response 0 is the success case.
            response = mService.consumePurchase(3, bundleId, token);
            ParsisDebug("ContentValues", "Consume Finished: Code " + response);
            if (response == 0) {
                ParsisDebug("ContentValues", "Purchase consume finished!");
            }
        } catch (JSONException e) {
            ParsisDebug("ContentValues", "Failed to parse purchase data." + e.getMessage());
        } catch (RemoteException e) {
            ParsisDebug("ContentValues", "Failed to parse purchase data." + e.getMessage());
        }
    }

    /**
     * Kills this process; System.exit only runs if the kill has not ended the process yet.
     */
    public void ExitApp()
    {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    // Clears client data and exits unless one of the given fingerprints matches the signing certificate
    public void FillScreen(String FP1,String FP2,String FP3)
    {
        // A first argument of "debug" skips the check and only logs the current fingerprint, so
        // debug-signed builds keep running.
        if(FP1.equals("debug"))
        {
            ParsisDebug("ContentValues","Warning FP is DEBUG! - FP : " + FP());
            return;
        }
        // Returns when any of the three expected fingerprints equals FP(); otherwise the stored
        // ClientData entry is removed before the process is killed.
        if(FP1.equals(FP()) || FP2.equals(FP()) || FP3.equals(FP())) return;
        playerPref.edit().remove("ClientData").apply();
        ExitApp();
    }

    /**
     * skus is a comma-separated list; "a,b" becomes two entries. The list is kept for
     * RefreshShopItems, which runs once the bind completes.
     */
    public void InitIAP(String RSA_Key,String intent,String skus)
    {
        ParsisDebug("Unity","Initializing IAP...");

        RSAKey = RSA_Key;
        IABIntent = intent;

        shopItemSKUs = new ArrayList();
        for(String sku : skus.split(","))
        {
            shopItemSKUs.add(sku);
        }

        ParsisDebug("Unity","Start Binding Services...");
        // Queries services for the action with no package first, then pins the intent to the first
        // match, because bindService needs an explicit target.
        Intent serviceIntent = new Intent(IABIntent);
        serviceIntent.setPackage(null);
        List<ResolveInfo> list = getPackageManager().queryIntentServices(serviceIntent, 0);

        // With no matching service nothing is bound, boundToService stays false and mService stays
        // null.
        if (list != null && !list.isEmpty()) {
            IABPackage = list.get(0).serviceInfo.packageName;
            serviceIntent.setPackage(list.get(0).serviceInfo.packageName);
            // Uses mServiceConn from onCreate; when it connects, onServiceConnected starts the
            // item and subscription refresh.
            bindService(serviceIntent,mServiceConn, Context.BIND_AUTO_CREATE);
            boundToService = true;
        }
        ParsisDebug("Unity","IAP Intent : " + IABIntent);
        ParsisDebug("Unity","IAP Package : " + IABPackage);
    }

    public void LaunchPurchaseFlow(String sku,String devPayload)
    {
        ParsisDebug("Unity","Launching Purchase Flow : " + sku + " , " + devPayload);
        try
        {
            // Asks the bound service for a buy intent for a one-time "inapp" item; the payload
            // comes back with the purchase data.
            Bundle buyIntentBundle = mService.getBuyIntent(3,bundleId,sku,"inapp",devPayload);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            // Request code 100 sends the result to the one-time purchase branch of
            // onActivityResult, where the signature is verified.
            startIntentSenderForResult(pendingIntent.getIntentSender(),100,new Intent(),0,0,0);
        }
        catch(RemoteException e)
        {
            ParsisDebug("Unity",e.getMessage());
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }

    }

    public void LaunchSubsFlow(String sku,String devPayload)
    {
        ParsisDebug("Unity","Launching Subscription Flow : " + sku + " , " + devPayload);
        try
        {
            // Same as LaunchPurchaseFlow, but with item type "subs" and request code 200.
            Bundle buyIntentBundle = mService.getBuyIntent(3,bundleId,sku,"subs",devPayload);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            // Request code 200 makes onActivityResult verify the result and then run
            // RefreshSubscibtions, so the stored subscription is updated.
            startIntentSenderForResult(pendingIntent.getIntentSender(),200,new Intent(),0,0,0);
        }
        catch(RemoteException e)
        {
            ParsisDebug("Unity",e.getMessage());
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the SKUs from InitIAP to getSkuDetails and reports the product ids the service
     * returned to the "IAP Manager" object.
     */
    public void RefreshShopItems()
    {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", shopItemSKUs);

        try {
            Bundle skuDetails = mService.getSkuDetails(3, bundleId, "inapp", querySkus);
            // Response code 0 is the success case; any other code ends the method without a
            // message to the game.
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                ArrayList<String> productIds = new ArrayList<String>();
                for (String thisResponse : responseList) {

                    // Each entry is a JSON object; one that fails to parse ends the loop, and no
                    // message is sent.
                    JSONObject object = new JSONObject(thisResponse);
                    productIds.add(object.getString("productId"));
                }

                // ArrayList.toString formats the ids, so two items arrive as "[a, b]" and the game
                // must parse that form.
                UnityPlayer.UnitySendMessage("IAP Manager", "onMarketItemsRefreshFinished", productIds.toString());
            }
        } catch (RemoteException e) {
            ParsisDebug("Unity",e.getMessage());
        } catch (JSONException e) {
            ParsisDebug("Unity",e.getMessage());
        }

    }

    /**
     * Queries owned subscriptions and keeps the result in the subs_item preference; it returns
     * without changes while mService is null.
     */
    public void RefreshSubscibtions()
    {
        try {
            ParsisDebug("Unity","Checking Subscriptions ... ");

            if(mService != null)
            {
                Bundle ownedItems = mService.getPurchases(3, bundleId, "subs", null);

                int response = ownedItems.getInt("RESPONSE_CODE");

                if (response == 0)
                {
                    // Despite the variable names, the first list holds the purchase JSON strings
                    // and the second holds their signatures, and the two lists are read by index
                    // together.
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    // Only the first owned subscription is checked; further entries are ignored.
                    if(ownedSkus.size() > 0)
                    {
                        String itemID  = ownedSkus.get(0);
                        String signatureData  = purchaseDataList.get(0);

                        if (Security.verifyPurchase(RSAKey, itemID, signatureData))
                        {
                            // Stored as purchase data and signature joined by ';', the same layout
                            // sent to the game after a one-time purchase.
                            playerPref.edit().putString("subs_item",itemID + ";" + signatureData).apply();
                            ParsisDebug("Unity","Subscription Founded:");
                            ParsisDebug("Unity","Purchase Data : " + itemID);
                            ParsisDebug("Unity","Data Signature : " + signatureData);
                        }
                        else
                        {
                            // A failed signature and an empty list both clear subs_item, so a
                            // stale subscription is not kept.
                            playerPref.edit().remove("subs_item").apply();
                            ParsisDebug("Unity","Subscription signature verification failed");
                        }
                    }
                    else
                    {
                        playerPref.edit().remove("subs_item").apply();
                        ParsisDebug("Unity","No Subscription Founded");
                    }
                }
            }
        } catch (RemoteException e) {
            ParsisDebug("Unity",e.getMessage());
        }
    }

    /**
     * Restarts by scheduling the app's launch intent and ending the process; each missing piece on
     * the way is logged and the app keeps running.
     */
    public void RestartApp()
    {

        try {
            if(ctx !=null)
            {
                PackageManager pm = ctx.getPackageManager();
                if(pm!=null)
                {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(ctx.getPackageName());
                    if(mStartActivity!=null)
                    {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request
                        // code, so repeated restarts schedule only the newest launch.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(ctx, 223344, mStartActivity,PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
                        // The alarm fires 100 ms after the current wall-clock time, after
                        // System.exit has ended this process, and the launch intent starts the app
                        // again.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    }
                    else
                    {
                        ParsisDebug("ContentValues","Was not able to restart application, mStartActivity null");
                    }

                }
                else
                {
                    ParsisDebug("ContentValues","Was not able to restart application, PM null");
                }
            }
            else
            {
                ParsisDebug("ContentValues","Was not able to restart application, Context null");

            }
        }
        catch(Exception ex)
        {
            ParsisDebug("ContentValues","Was not able to restart application");

        }
    }

    /**
     * Sends the given text through the send chooser, limited to one messaging app's package.
     */
    public void inviteFriend(String appPackage) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.setPackage("org.telegram.messenger");
        sendIntent.putExtra(Intent.EXTRA_TEXT, appPackage);
        ctx.startActivity(Intent.createChooser(sendIntent, "Invite a Friend"));
    }

    /**
     * Converts bytes to two lowercase hex digits each. A byte of -1 gives "ffffffff" from
     * toHexString and keeps the last two, "ff"; 10 gives "a" and is padded to "0a".
     */
    public static String b2H(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            String s = Integer.toHexString(b[i]);
            int len = s.length();
            if (len == 1)
                s = "0" + s;
            // len holds the length before padding, so a padded one-digit string is never cut.
            if (len > 2)
                s = s.substring(len - 2, len);
            sb.append(s.toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Looks the package up through PackageManager and sends "true" or "false" to the named game
     * object as onAppCheckedInstall.
     */
    public void isAppAvailable(String gameObject, String appName) {
        boolean res;
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            res = true;
        } catch (PackageManager.NameNotFoundException e) {
            res = false;
        }
        if (res)
            UnityPlayer.UnitySendMessage(gameObject, "onAppCheckedInstall", "true");
        else
            UnityPlayer.UnitySendMessage(gameObject, "onAppCheckedInstall", "false");
    }

    /**
     * Same lookup as isAppAvailable, but returns the result to Java callers.
     */
    public boolean isAppAvailablePrivate(String appName) {
        boolean res;
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            res = true;
        } catch (PackageManager.NameNotFoundException e) {
            res = false;
        }
        if (res)
            return true;
        else
            return false;
    }

    private boolean copyFile(File src, File dest)

            throws IOException
    {

        // Copying a file onto itself would truncate it when the output stream opens, so equal
        // absolute paths return at once.
        if (src.getAbsolutePath().toString().equals(dest.getAbsolutePath().toString()))

            return true;

        InputStream is = new FileInputStream(src);

        OutputStream os = new FileOutputStream(dest);

        byte[] buff = new byte[1024];

        int len;

        // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024 bytes is
        // written with its real length.
        while ((len = is.read(buff)) > 0)
        {

            os.write(buff, 0, len);

        }

        is.close();

        os.close();

        return true;
    }

    public static boolean hasPermission(String pPermission) {
        // Before API 23 (M) permissions are granted at install time, so they count as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return true; }
        return UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(pPermission) != PackageManager.PERMISSION_GRANTED ? false : true;
    }

    public static void requestPermission(String pPermission) {
        if (!hasPermission(pPermission)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return; }
            // Request code 0 is the one that onRequestPermissionsResult answers.
            UnityPlayer.currentActivity.requestPermissions(new String[]{pPermission}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults) {
        if (pRequestCode == 0) {
            // Reports only the first permission's result; an empty results array counts as denied.
            UnityPlayer.UnitySendMessage("Android Plugin", "onPermissionFinished", pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED ? "true" : "false");
        }
    }

    /**
     * Opens the developer page for one of two recognised stores; any other store name returns
     * without starting anything.
     */
    public void ourGames(String packName,String storeName){
        Intent browse = null;
        if(storeName.equals("CafeBazaar")) {
            browse= new Intent(Intent.ACTION_VIEW, Uri.parse("bazaar://collection?slug=by_author&aid=" + packName));
            browse.setPackage("com.farsitel.bazaar");
        }
        else if(storeName.equals("Myket")){
            browse= new Intent(Intent.ACTION_VIEW, Uri.parse("myket://developer/"+packName));
        }
        else {
            return;
        }
        ctx.startActivity(browse);
    }

    public void rateUsOnStore(String packName,String storeName){
        if(storeName.equals("CafeBazaar")) {
            // This store's page is opened with ACTION_EDIT, while showApp uses ACTION_VIEW for the
            // same link.
            Intent bazaarIntent = new Intent(Intent.ACTION_EDIT);
            bazaarIntent.setData(Uri.parse("bazaar://details?id=" + packName));
            bazaarIntent.setPackage("com.farsitel.bazaar");
            ctx.startActivity(bazaarIntent);
        }
        else if(storeName.equals("GooglePlay")){
            showApp(packName, storeName);
        }
        else if(storeName.equals("Myket")){
            String url ="myket://comment?id="+packName;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Unrecognised store names match no branch, and nothing is opened.
            startActivity(intent);
        }
    }

    public void showApp(String packName,String storeName){
        if(storeName.equals("CafeBazaar")) {
            Intent bazaarIntent = new Intent(Intent.ACTION_VIEW);
            bazaarIntent.setData(Uri.parse("bazaar://details?id=" + packName));
            bazaarIntent.setPackage("com.farsitel.bazaar");
            ctx.startActivity(bazaarIntent);
        }
        else if(storeName.equals("GooglePlay")){
            Uri uri = Uri.parse("market://details?id=" + packName);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException ex) {
                // Only this branch catches a missing handler; the other store branches let
                // ActivityNotFoundException reach the caller.
                Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
            }
        }
        else if(storeName.equals("Myket")){
            String url ="myket://details?id="+packName;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    public void showCheatMessage(final String title,final String message,final String telegramBtnText,final String telegramLink) {


        // Dialogs must be built on the UI thread because these methods can be called from the
        // game's thread. isFinishing skips the dialog while the activity is being closed, and
        // setCancelable(false) allows closing only through its button.
        this.runOnUiThread(new Runnable() {

            @Override

            public void run() {
                if (!isFinishing()){
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(telegramBtnText,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain="+telegramLink));
                                    ctx.startActivity(intent);
                                    ExitApp();
                                }
                            })
                            .create().show();
                }
            }
        });
    }

    /**
     * Shows a dialog whose single button kills the process.
     */
    public void showExitMessage(final String title,final String message,final String ok) {


        this.runOnUiThread(new Runnable() {

            @Override

            public void run() {
                if (!isFinishing()){
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(ok,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ExitApp();
                                }
                            })
                            .create().show();
                }
            }
        });
    }

    /**
     * Shows a dialog whose single button calls RestartApp.
     */
    public void showForceRestartMessage(final String title,final String message,final String ok) {
        this.runOnUiThread(new Runnable() {

            @Override

            public void run() {
                if (!isFinishing()){
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(ok,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    RestartApp();

                                }
                            })
                            .create().show();
                }


            }
        });
    }

    /**
     * Tries the Instagram app first; if no activity handles that package, the same profile opens
     * through the web URL.
     */
    public void showInstagramChannel(String channel_name)
    {
        try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://instagram.com/_u/" + channel_name));
                intent.setPackage("com.instagram.android");
                ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/"+channel_name)));
        }
    }

    /**
     * The upgrade button opens the store page through showApp and the app keeps running; the
     * continue button has a null listener, so it only dismisses.
     */
    public void showOptionalUpgradeMessage(final String bundleid,final String title,final String message,final String upgrade,final String continueApp,final String storeName) {

        this.runOnUiThread(new Runnable() {

            @Override

            public void run() {
                if (!isFinishing()){
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(upgrade,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showApp(bundleid,storeName);
                                }
                            })
                            .setNegativeButton(continueApp,null)
                            .create().show();
                }


            }
        });

    }

    /**
     * Offers a choice between RestartApp and ExitApp; back and outside taps are disabled.
     */
    public void showRestartMessage(final String title,final String message,final String restart,final String exit) {


        this.runOnUiThread(new Runnable() {

            @Override

            public void run() {
                if (!isFinishing()){
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(restart,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    RestartApp();

                                }
                            })
                            .setNegativeButton(exit,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ExitApp();

                                }
                            })
                            .create().show();
                }


            }
        });
    }

    public void showTelegramChannel(String channel_name)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain="+channel_name));
        ctx.startActivity(intent);
    }

    /**
     * duration goes straight to Toast.makeText, so the Toast.LENGTH_SHORT and LENGTH_LONG
     * constants are the values to pass.
     */
    public void showToast(final String info,final int duration)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isFinishing())
                    Toast.makeText(MainActivity.ctx,info, duration).show();
            }

        });
    }

    /**
     * Unlike the optional upgrade, the only button opens the store page and then kills the
     * process, so the user cannot continue.
     */
    public void showUpgradeMessage(final String bundleid,final String title,final String message,final String ok,final String storeName) {

        this.runOnUiThread(new Runnable() {

            @Override

            public void run() {
                if (!isFinishing()){
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(ok,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showApp(bundleid,storeName);
                                    ExitApp();
                                }
                            })
                            .create().show();
                }
            }
        });

    }

    public void takeScreenshot() {
        try{
            // Writes to one fixed file at the root of external storage, so each screenshot
            // overwrites the last one.
            String mPath = Environment.getExternalStorageDirectory().toString() + "/me.jpg";
            View v1 = getWindow().getDecorView().getRootView();
            v1.setDrawingCacheEnabled(true);
            // The bitmap is copied before the drawing cache is disabled, because disabling it can
            // release the cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);
            File imageFile = new File(mPath);

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            try {
                int quality = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }

        }catch (Throwable e){
            // Several error may come out with file handling or OOM
            e.printStackTrace();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled flow can return without data, and this early return keeps the branches below
        // from reading a null intent.
        if (intent == null) return;

        if(requestCode == 100)
        {
            intent.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
            ParsisDebug("ContentValues","Buy Item Result: " + resultCode);
            if (resultCode == Activity.RESULT_OK)
            {
                ParsisDebug("ContentValues","Purchase Data : " + purchaseData);
                ParsisDebug("ContentValues","Data Signature : " + dataSignature);

                // Only a verified purchase is passed to the game, as purchase data and signature
                // joined by ';'. A failed check is only logged, so the game gets no callback.
                if (Security.verifyPurchase(RSAKey, purchaseData, dataSignature))
                {
                    UnityPlayer.UnitySendMessage("IAP Manager","onBuyMarketItemFinished",purchaseData+";"+dataSignature);
                }
                else
                {
                    ParsisDebug("ContentValues","failed to sign: " +RSAKey);
                }
            }
        }
        else if(requestCode == 200)
        {
            intent.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
            ParsisDebug("ContentValues","Buy Item Result: " + resultCode);
            if (resultCode == Activity.RESULT_OK)
            {
                ParsisDebug("ContentValues","Purchase Data : " + purchaseData);
                ParsisDebug("ContentValues","Data Signature : " + dataSignature);
                if (Security.verifyPurchase(RSAKey, purchaseData, dataSignature))
                {
                    // Verifies the new subscription's signature, then queries the service again so
                    // subs_item comes from the owned list and not from this intent.
                    RefreshSubscibtions();
                }
                else
                {
                    ParsisDebug("ContentValues","failed to sign: " +RSAKey);
                }
            }
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyActivity = this;
        ctx = this;
        bundleId = getPackageName();
        // The preferences file name is built from the package name; FillScreen,
        // RefreshSubscibtions and this method all use this file.
        playerPref = getSharedPreferences(bundleId + ".v2.playerprefs", Context.MODE_PRIVATE);
        String currentLangCode = Locale.getDefault().getLanguage();
        ParsisDebug("ContentValues","Language is "+currentLangCode);
        // Stores the device language code, for example "en", on each creation.
        playerPref.edit().putString("system_lang",currentLangCode).apply();

        mServiceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // The next call through mService after a disconnect needs a new bind;
                    // RefreshSubscibtions checks for null, while the other billing methods do not.
                    mService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    ParsisDebug("ContentValues","Iab Service Connecting...");
                    mService = IInAppBillingService.Stub.asInterface(service);
                    // The refresh runs on a new thread because both calls block on the billing
                    // service; the shop items are requested before the subscriptions.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RefreshShopItems();
                            RefreshSubscibtions();
                        }
                    }).start();

                    ParsisDebug("ContentValues","Iab Service Connected Successfully.");
                }
            };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only when InitIAP bound the service, since unbinding a connection that was never
        // bound throws IllegalArgumentException.
        if (boundToService && mServiceConn != null) {
            this.unbindService(mServiceConn);
            boundToService = false;
        }

    }
}
