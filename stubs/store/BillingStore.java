// Stand-in for a store's in-app billing service, which on a phone lives in the store's own app.
// A plain Binder that answers the four calls of IInAppBillingService over transact. It owns nothing for the game
// and answers unpaid: only a test's own call to pay() buys an item, signed with the store's own key.
package store;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.app.PendingIntent;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingStore extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    private final Context context;
    private final KeyPair keys;
    // base64 X.509 of the store's public key: what the game passes to InitIAP
    public final String publicKey;
    // each paid item: {type, purchase data, signature, token}
    private final List<String[]> purchases = new ArrayList<>();

    public BillingStore(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code < FIRST_CALL_TRANSACTION + 1 || code > FIRST_CALL_TRANSACTION + 4) return false;
        data.enforceInterface(DESCRIPTOR);
        data.readInt();
        String packageName = data.readString();
        reply.writeNoException();
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        switch (code - FIRST_CALL_TRANSACTION) {
            case 1: {
                String type = data.readString();
                Bundle skus = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
                ArrayList<String> details = new ArrayList<>();
                for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                    // Each detail here carries only productId and type, whereas a v3 in-app
                    // billing service also returns price, title and description for each sku.
                    details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + "}");
                }
                answer.putStringArrayList("DETAILS_LIST", details);
                break;
            }
            case 2: {
                Intent buyScreen = new Intent("store.BUY").setPackage(packageName)
                        .putExtra("sku", data.readString())
                        .putExtra("type", data.readString())
                        .putExtra("payload", data.readString());
                answer.putParcelable("BUY_INTENT",
                        PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
                break;
            }
            case 3: {
                String type = data.readString();
                ArrayList<String> dataList = new ArrayList<>();
                ArrayList<String> signatureList = new ArrayList<>();
                for (String[] purchase : purchases) {
                    if (purchase[0].equals(type)) {
                        dataList.add(purchase[1]);
                        signatureList.add(purchase[2]);
                    }
                }
                // Only purchase data and signature lists are returned, and the continuation token
                // is never read; a v3 billing service also returns INAPP_PURCHASE_ITEM_LIST and
                // may page results with INAPP_CONTINUATION_TOKEN.
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
                break;
            }
            default: {
                String token = data.readString();
                for (Iterator<String[]> it = purchases.iterator(); it.hasNext(); ) {
                    String[] purchase = it.next();
                    if (purchase[0].equals("inapp") && purchase[3].equals(token)) {
                        it.remove();
                        reply.writeInt(0);
                        return true;
                    }
                }
                reply.writeInt(8);
                return true;
            }
        }
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    // A test's own call: pays for sku and gives the result that the buy screen sends back
    public synchronized Intent pay(String sku, String type, String payload) throws GeneralSecurityException, JSONException {
        String token = "token-" + (purchases.size() + 1) + "-" + System.nanoTime();
        String purchaseData = new JSONObject()
                .put("orderId", "order-" + token)
                .put("packageName", context.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", payload)
                .put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(purchaseData.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        purchases.add(new String[] {type, purchaseData, signature, token});
        return new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }
}
