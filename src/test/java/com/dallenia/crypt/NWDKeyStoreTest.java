/*
 * Round-trips values through NWDKeyStore and JavaKeyStoreManager. A value encrypted under an alias
 * must decrypt back under that alias and give null under another, a value longer than one block
 * must give null on encryption, and a value encrypted by one JavaKeyStoreManager must decrypt with
 * a new instance, as after a process restart.
 */
package com.dallenia.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.dallenia.start.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NWDKeyStoreTest {

    @Test
    public void aValueEncryptedUnderAnAliasDecryptsBack() {
        NWDKeyStore keyStore = NWDKeyStore.getInstance(false);
        String secret = keyStore.encryptValue("hotspot-password", "key.alias.pid");
        assertNotEquals("hotspot-password", secret);
        assertEquals("hotspot-password", keyStore.decryptValue(secret, "key.alias.pid"));
        // Decrypting under an alias that holds no key returns null rather than throwing.
        assertNull(keyStore.decryptValue(secret, "key.alias.none"));
    }

    @Test
    public void aValueTooLongForOneBlockGivesNull() {
        NWDKeyStore keyStore = NWDKeyStore.getInstance(false);
        StringBuilder value = new StringBuilder();
        // 20 × "password-" (9 characters) builds a 180-character value, which encryptValue must
        // refuse by returning null.
        for (int i = 0; i < 20; i++) {
            value.append("password-");
        }
        assertNull(keyStore.encryptValue(value.toString(), "key.alias.pid"));
    }

    @Test
    public void aValueEncryptedInTheJavaKeyStoreDecryptsAfterTheFileIsReopened() throws Exception {
        // the app's process starts afresh (the keystore file is written through UtilityFuncs' context)
        new Device().grantPermissions();
        // Two separate JavaKeyStoreManager instances are used so the decryption cannot rely on
        // state kept in the first one.
        String secret = new JavaKeyStoreManager().encryptValue("hotspot-password", "key.alias.pid");
        assertEquals("hotspot-password", new JavaKeyStoreManager().decryptValue(secret, "key.alias.pid"));
    }
}
