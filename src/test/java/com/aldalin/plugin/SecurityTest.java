/*
 * Checks Security.verifyPurchase on a purchase that BillingStore signs. The untouched text and
 * signature pass, while changed text, an empty signature or a key string that does not parse each
 * give false.
 */
package com.aldalin.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.aldalin.plugin.util.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.BillingStore;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Test
    public void verifiesOnlyAnUnchangedSignedText() throws Exception {
        BillingStore store = new BillingStore(RuntimeEnvironment.getApplication());
        Intent paid = store.pay("coins", "inapp", "");
        String data = paid.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = paid.getStringExtra("INAPP_DATA_SIGNATURE");

        assertTrue(Security.verifyPurchase(store.publicKey, data, signature));
        // Replacing "coins" with "gems" changes the signed bytes, so the original signature no
        // longer verifies.
        assertFalse(Security.verifyPurchase(store.publicKey, data.replace("coins", "gems"), signature));
        assertFalse(Security.verifyPurchase(store.publicKey, data, ""));
        assertFalse(Security.verifyPurchase("not a key", data, signature));
    }
}
