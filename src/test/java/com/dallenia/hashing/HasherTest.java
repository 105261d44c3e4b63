/*
 * Checks that off Android getDefaultHasher gives a Murmur2 hasher whose 64-bit hash depends on all
 * appended data, repeats while nothing changes, and is rebuilt after clear. FNV-1 is checked
 * against a known test vector.
 */
package com.dallenia.hashing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HasherTest {

    @Test
    public void defaultHasherOffAndroidIsMurmur2AndHashesTheBufferedData() {
        Hasher hasher = Hasher.getDefaultHasher(4);
        assertTrue(hasher instanceof Murmur2);

        long first = hasher.append("ssid").append(42).append(7L).toHashCode64bit();
        // A second toHashCode64bit with no appends in between returns the same value, so reading
        // the hash does not consume the buffer.
        assertEquals(first, hasher.toHashCode64bit());

        hasher.clear();
        assertEquals(first, hasher.append("ssid").append(42).append(7L).toHashCode64bit());
        hasher.clear();
        // Only 42 changes to 43, and the hash must differ.
        assertNotEquals(first, hasher.append("ssid").append(43).append(7L).toHashCode64bit());
    }

    @Test
    public void fnv1HashesAsItGoes() {
        // Published FNV-1 64-bit value of "a".
        assertEquals(0xaf63bd4c8601b7beL, new FNV1().append("a").toHashCode64bit());
    }
}
