/*
 * Checks that AESEncryptDecrypt round-trips a string both as bytes under a static key set
 * beforehand and as a V2 string under a per-call passcode. It also checks that a V2 value with a
 * damaged tail decrypts to an empty string.
 */
package com.dallenia.nwd.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESEncryptDecryptTest {

    @Test
    public void stringsRoundTrip() {
        AESEncryptDecrypt.setKey("0123456789abcdefghijklmn".getBytes());
        byte[] sealed = AESEncryptDecrypt.encryptString("secret password");
        assertNotEquals("secret password", new String(sealed));
        assertEquals("secret password", AESEncryptDecrypt.decryptString(sealed));

        String v2 = AESEncryptDecrypt.encryptV2("portal login", "1234");
        assertEquals("portal login", AESEncryptDecrypt.decryptV2(v2, "1234"));
    }

    @Test
    public void aCutV2ValueDecryptsToNoPassword() {
        String v2 = AESEncryptDecrypt.encryptV2("portal login", "1234");
        // Keeps everything up to and including the last ']' and replaces the rest with four
        // characters.
        String cut = v2.substring(0, v2.lastIndexOf(']') + 1) + "AAAA";
        assertEquals("", AESEncryptDecrypt.decryptV2(cut, "1234"));
    }
}
