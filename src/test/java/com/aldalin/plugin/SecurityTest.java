package com.aldalin.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.aldalin.plugin.util.Security;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Test
    public void verifiesOnlyAnUnchangedSignedText() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"productId\":\"coins\"}".getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, "{\"productId\":\"coins\"}", signature));
        assertFalse(Security.verifyPurchase(key, "{\"productId\":\"gems\"}", signature));
        assertFalse(Security.verifyPurchase(key, "{\"productId\":\"coins\"}", ""));
        assertFalse(Security.verifyPurchase("not a key", "{\"productId\":\"coins\"}", signature));
    }
}
