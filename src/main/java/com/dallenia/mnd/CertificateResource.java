/*
 * Reads a certificate's bytes from a stream into memory and records whether a non-empty result was
 * obtained, which getBytes checks before returning the bytes.
 */
package com.dallenia.mnd;

import java.io.IOException;
import java.io.InputStream;

public class CertificateResource {
    private boolean mReadSuccessfully;
    private byte[] mBytes;

    /**
     * A null or empty array leaves mReadSuccessfully false and mBytes null, so getBytes then
     * throws.
     */
    private CertificateResource(byte[] b) {
        if (b != null && b.length > 0) {
            mBytes = b;
            mReadSuccessfully = true;
        }
    }

    public byte[] getBytes() {
        if (!mReadSuccessfully) throw new IllegalStateException("Did not read the certificate's bytes successfully.");
        return mBytes;
    }
    
    boolean isReadSuccessfully() {
        return mReadSuccessfully;
    }

    /**
     * Returns null only for a null stream. An IOException mid-read leaves the result not read
     * successfully, and the stream is always closed.
     */
    public static CertificateResource readFromStream(InputStream responseIS) {
        if (responseIS == null) {
            return null;
        }

        byte[] buffer = new byte[1024];
        byte[] all = new byte[0];

        int bytesRead = 0;
        try {
            // The loop ends when read returns 0 or -1; each pass copies only the bytesRead bytes
            // actually filled in the buffer.
            while ((bytesRead = responseIS.read(buffer)) > 0) {
                all = concatenate(all, buffer, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            all = null;
        } finally {
            try {
                responseIS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new CertificateResource(all);
    }

    /**
     * Allocates a new array on every call; for example, 1024 existing bytes plus a 300-byte read
     * give 1324 bytes.
     */
    private static byte[] concatenate(byte[] a, byte[] b, int bDesiredLength) {
        int aLen = a.length;
        int bLen = bDesiredLength;
        byte[] c = new byte[aLen + bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }
}
