/*
 * Encrypts and decrypts SDK data with an AES key derived on the device, and writes and reads
 * serialized objects to files through those ciphers. The single instance from getInstance derives
 * its key once, at construction: the device serial plus a GUID kept in shared preferences, mixed
 * with a seed and hashed with SHA-256. Every GCM cipher is built from that key and the same fixed
 * IV, and the GCM byte methods log failures and return null. The CBC methods take the caller's
 * key, use a zero IV and throw RuntimeException instead. The static file methods choose encrypted
 * or plain object streams from SQLiteWrapper's setting and write through a temporary file that is
 * synced and then renamed onto the target.
 */
package com.dallenia.p2m.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.dallenia.p2m.plugin.framework.IAesWrapper;
import com.dallenia.p2m.sdk.transport.TransportUtil;
import com.dallenia.p2m.util.FileUtils;
import com.dallenia.p2m.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesWrapper implements IAesWrapper
{
    private final static String              logTag               = "AesWrapper";
    private static final String              guidPreferenceKey     = "GUID_ID";
    public static final Charset              UTF_8                 = Charset.forName("UTF-8");
    /**
     * Created lazily by getInstance and then kept for the life of the process, together with the
     * key it derived.
     */
    private static AesWrapper                instance              = null;

    /**
     * One-byte seed that deriveKey uses when it is passed null, as it is when the key is created.
     */
    private static final byte                defaultKeySeed[]      = { -1 };

    private final Context                    context;
    /**
     * Set once in the constructor. A later change to the stored GUID does not reach this instance
     * until the process starts again.
     */
    private final Key                        secretKey;

    /**
     * Double-checked creation. Only the context passed on the very first call is kept, and the
     * context argument of every later call is ignored. Key derivation, which reads and may write
     * preferences, runs once under the class lock.
     */
    public static AesWrapper getInstance(Context context)
    {
        if (instance == null) {
            synchronized (AesWrapper.class) {
                if (instance == null) {
                    instance = new AesWrapper(context);
                }
            }
        }
        return instance;

    }

    private AesWrapper(Context context)
    {
        this.context = context;
        // Deriving the key calls getOrCreateGuid, so on first run constructing the instance also
        // writes the GUID preference.
        secretKey = createSecretKey();
    }

    @Override
    public String encrypt(String input)
    {
        byte rawCipher[] = encrypt(input.getBytes(UTF_8));
        // A null from the byte encrypt is passed through. Otherwise the result is Base64 with
        // NO_WRAP, so the string has no line breaks.
        return rawCipher == null ? null : encodeBase64(rawCipher);
    }

    @Override
    public byte[] encrypt(byte[] raw)
    {
        return encrypt(raw, 0, raw.length);
    }

    @Override
    public byte[] encrypt(byte[] input, int offset, int len)
    {
        byte[] rawCipher = null;
        try {
            // A new Cipher is made for each call, so no cipher state is shared between calls or
            // threads.
            Cipher cipher = createGcmCipher(Cipher.ENCRYPT_MODE);
            rawCipher = cipher.doFinal(input, offset, len);
        } catch (Exception e) {
            Logger.e(logTag, e);
        }
        return rawCipher;
    }

    @Override
    public ObjectOutputStream getEncryptionOutputStream(OutputStream out)
    {
        ObjectOutputStream objectOutputStream = null;
        try {
            Cipher localCipher = createGcmCipher(Cipher.ENCRYPT_MODE);
            BufferedOutputStream local = new BufferedOutputStream(out);
            CipherOutputStream cipherOutputStream = new CipherOutputStream(local, localCipher);
            // The ObjectOutputStream constructor writes its stream header at once, and that header
            // goes through the cipher. Closing the returned stream closes the whole chain down to
            // out.
            objectOutputStream = new ObjectOutputStream(cipherOutputStream);
        } catch (GeneralSecurityException | IOException e) {
            Logger.e(logTag, e);
        }
        // Null when the cipher or the stream could not be set up; the cause is only logged.
        return objectOutputStream;
    }

    @Override
    public ObjectInputStream getDecryptionInputStream(InputStream in)
    {
        ObjectInputStream objectInputStream = null;
        try {
            Cipher localCipher = createGcmCipher(Cipher.DECRYPT_MODE);
            BufferedInputStream local = new BufferedInputStream(in);
            CipherInputStream cipherInputStream = new CipherInputStream(local, localCipher);
            // The ObjectInputStream constructor reads the stream header from in right away, so a
            // read error here is caught and gives null.
            objectInputStream = new ObjectInputStream(cipherInputStream);
        } catch (GeneralSecurityException | IOException e) {
            Logger.e(logTag, e);
        }
        return objectInputStream;
    }

    @Override
    public String decrypt(String encrypted)
    {
        String ret = null;
        // Base64 input is decoded first and then passed to the byte decrypt. A null at either step
        // leaves ret null.
        byte rawBytes[] = decodeBase64(encrypted);
        if (rawBytes != null) {
            byte decryptedRaw[] = decrypt(rawBytes);
            if (decryptedRaw != null) {
                ret = new String(decryptedRaw, UTF_8);
            }
        }

        return ret;
    }

    @Override
    public byte[] decrypt(byte[] encrypted)
    {
        return decrypt(encrypted, 0, encrypted.length);
    }

    @Override
    public byte[] decrypt(byte[] encrypted, int offset, int len)
    {
        byte[] decryptedCipher = null;
        try {
            Cipher cipher = createGcmCipher(Cipher.DECRYPT_MODE);
            // GCM doFinal checks the authentication tag. Altered input, or input sealed with a
            // different key, throws and ends in the catch below.
            decryptedCipher = cipher.doFinal(encrypted, offset, len);
        } catch (Exception e) { // Any failure is logged and null is returned.
            Logger.d(logTag, "Failed to decrypt cipher. Returning null");
            Logger.e(logTag, e);
        }
        return decryptedCipher;
    }

    /**
     * Returns the stored GUID. On the first call it generates a random UUID and persists it. The
     * key depends on this value, so losing the preference gives a different key, and data
     * encrypted earlier no longer decrypts.
     */
    String getOrCreateGuid()
    {
        SharedPreferences settings = context.getSharedPreferences("smsi_p2m_preferences", Context.MODE_PRIVATE);
        String guidStr = settings.getString(guidPreferenceKey, null);

        if (guidStr == null) {
            guidStr = UUID.randomUUID().toString();
            // commit writes synchronously, so the GUID is on disk before anything is encrypted
            // with a key derived from it.
            settings.edit().putString(guidPreferenceKey, guidStr).commit();
        }
        return guidStr;
    }

    private String buildKeySeed()
    {
        String serialNumber = TransportUtil.getDeviceSerial();
        // A null serial counts as empty. For example, with no serial the seed is just the GUID
        // string.
        String clientIdSeed = (serialNumber == null ? "" : serialNumber) + getOrCreateGuid();
        if (clientIdSeed.length() <= 0) {
            // Reached only when the serial is null or empty and the stored GUID is empty too.
            clientIdSeed = "LOG_INFO";
        }
        return clientIdSeed;
    }

    /**
     * Builds len bytes by chaining deriveKey, where each new block is derived from the previous
     * block. Example: with len 40 and 32-byte SHA-256 blocks, the first pass copies 32 bytes and
     * the second copies 8 bytes from the hash of the first block. A len of 0 returns an empty
     * array.
     */
    public byte[] getKeyingData(byte[] keySeed, int len)
    {
        byte[] result = new byte[len];
        int remaining = len;
        int outOffset = 0;
        while (outOffset < len) {
            // Each block is derived from the previous one.
            keySeed = deriveKey(keySeed);
            // Copies a whole block, or only what is still needed on the last pass.
            int cnt = remaining < keySeed.length ? remaining : keySeed.length;
            System.arraycopy(keySeed, 0, result, outOffset, cnt);
            remaining -= cnt;
            outOffset += cnt;
        }

        return result;
    }

    /**
     * XORs the key-seed bytes with seed, repeating seed cyclically, and then hashes the result
     * with SHA-256 to get 32 bytes. With the one-byte default seed, every key-seed byte is XORed
     * with that same byte. With a 32-byte block from getKeyingData, byte i is XORed with seed[i %
     * 32]. A non-null seed must not be empty, because i % seed.length divides by its length.
     */
    private byte[] deriveKey(byte[] seed)
    {
        // If no seed is supplied, use the default value instead.
        if (seed == null) {
            seed = defaultKeySeed;
        }

        // The key seed is rebuilt on each call, so preferences are read every time. getBytes uses
        // the platform default charset.
        byte[] unXorKey = buildKeySeed().getBytes();
        for (int i = 0; i < unXorKey.length; i++) {
            unXorKey[i] ^= seed[i % seed.length];
        }
        byte[] keyBytes = unXorKey;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            keyBytes = sha.digest(keyBytes);
        } catch (Exception e) {
            // If SHA-256 is not available, the XORed bytes are returned unhashed.
            Logger.e(logTag, e);
        }
        return keyBytes;
    }

    private SecretKey createSecretKey()
    {
        // The SHA-256 digest is 32 bytes, so the key is a 256-bit AES key.
        return new SecretKeySpec(deriveKey(null), "AES");
    }

    private Cipher createGcmCipher(int mode)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        Cipher cipher;
        // Every cipher gets the IV from this same string, so output from any earlier call decrypts
        // with a newly built cipher and no IV has to be stored beside the data.
        byte rawBytes[] = "0000000000000000".getBytes();
        cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, secretKey, new IvParameterSpec(rawBytes));
        return cipher;
    }

    private static byte[] decodeBase64(String base64)
    {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    private static String encodeBase64(byte[] data)
    {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Encrypt using AES/CBC
     */
    public byte[] encryptAesCbc(byte[] raw, byte[] key)
    {
        try {
            Cipher cipher = createCbcCipher(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(raw);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @deprecated Use the variant that takes the key as a byte array.
     */
    @Deprecated
    public byte[] encryptAesCbc(byte[] raw, String key)
    {
        try {
            Cipher cipher = createCbcCipher(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(raw);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypt string using AES/CBC
     */
    public byte[] encryptAesCbc(String stringToEncrypt, byte[] key)
    {
        return encryptAesCbc(stringToEncrypt.getBytes(UTF_8), key);
    }

    /**
     * @deprecated Use the variant that takes the key as a byte array.
     */
    @Deprecated
    public byte[] encryptAesCbc(String stringToEncrypt, String key)
    {
        return encryptAesCbc(stringToEncrypt.getBytes(UTF_8), key);
    }

    /**
     * Decrypt using AES/CBC
     */
    public byte[] decryptRawAesCbc(byte[] aesData, byte[] key)
    {
        try {
            Cipher cipher = createCbcCipher(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(aesData);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @deprecated Use the variant that takes the key as a byte array.
     */
    @Deprecated
    public byte[] decryptRawAesCbc(byte[] aesData, String key)
    {
        try {
            Cipher cipher = createCbcCipher(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(aesData);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypt using AES/CBC and store result in a string
     */
    public String decryptAesCbc(byte[] aesData, byte[] key)
    {
        // Decodes the plaintext with the platform default charset.
        return new String(decryptRawAesCbc(aesData, key));
    }

    /**
     * @deprecated Use the variant that takes the key as a byte array.
     */
    @Deprecated
    public String decryptAesCbc(byte[] aesData, String key)
    {
        return new String(decryptRawAesCbc(aesData, key));
    }

    /**
     * @deprecated As an alternative use the createCbcCipher that takes
     *             in a Byte array.
     */
    @Deprecated
    private Cipher createCbcCipher(int mode, String key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        // The key is the string's UTF-8 bytes. For example, a 16-character ASCII string gives a
        // 16-byte AES key.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(UTF_8), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = newZeroBytes(cipher.getBlockSize());
        cipher.init(mode, keySpec, new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Create an AES CBC cipher with zeroed IVs
     *
     * @param mode:
     *            Encryption or Decryption
     * @param key:
     *            key to use
     */
    private Cipher createCbcCipher(int mode, byte[] key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // getBlockSize is 16 for AES, so the IV is 16 zero bytes.
        byte[] iv = newZeroBytes(cipher.getBlockSize());
        cipher.init(mode, keySpec, new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Returns a zero-filled array of the given length.
     */
    private static byte[] newZeroBytes(int length)
    {
        // Java zero-fills new arrays, so no loop is needed.
        return new byte[length];
    }

    /**
     * Syncs a file whose cipher stream is closed: the cipher writes its final bytes only at close,
     * so a sync of the open stream misses them.
     */
    public static void syncClosedFile(File file) throws IOException
    {
        // Opened in append mode so that opening the file does not truncate what was already
        // written.
        FileOutputStream syncStream = new FileOutputStream(file, true);
        try {
            // Forces the file's contents out to the storage device before the stream is closed.
            syncStream.getFD().sync();
        } finally {
            syncStream.close();
        }
    }

    /**
     * Writes the object to a temporary file next to the target, closes and syncs it, then renames
     * it onto filepath. It returns true only if the rename succeeds, and the temporary file is
     * removed on any failure. Reading back with decryptAndDeserializeObjectFromFilePath needs the
     * same encryption setting at both times.
     */
    public static <T> boolean encryptAndSerializeObjectToFilePath(Context context, T objectToSerialize, String filepath)
    {
        boolean success = false;
        ObjectOutputStream objectOutputStream = null;

        // A null object first tries to delete the target. If the delete succeeds, nothing is
        // written. If the delete fails, for example because no file exists, a serialized null is
        // written in its place.
        if (objectToSerialize != null || !new File(filepath).delete()) {
            // For example, "state.bin" is written first as "state.bin_p2m.tmp".
            String tempFileName = filepath + "_p2m.tmp";
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(tempFileName);
                // Plain object streams are used when encryption is disabled.
                if (SQLiteWrapper.isEncryptionEnabled()) {
                    // If stream setup failed and returned null, writeObject throws, and the catch
                    // reports failure.
                    objectOutputStream = getInstance(context).getEncryptionOutputStream(fileOutputStream);
                } else {
                    objectOutputStream = new ObjectOutputStream(fileOutputStream);
                }
                objectOutputStream.writeObject(objectToSerialize);
                objectOutputStream.flush();
                // Closing finishes the cipher output before the sync below; flush alone does not.
                objectOutputStream.close();
                // Already closed; nothing left to close below.
                objectOutputStream = null;
                fileOutputStream = null;
                syncClosedFile(new File(tempFileName));

                File tempFile = new File(tempFileName);
                File targetFile = new File(filepath);
                // Without encryption the target is deleted before the temporary file is renamed onto it.
                if (!SQLiteWrapper.isEncryptionEnabled()) {
                    targetFile.delete();
                    Logger.d(logTag, "Deleting the target before renaming the original");
                }
                // On a failed rename the temporary file is deleted and success stays false.
                if (tempFile.renameTo(targetFile)) {
                    success = true;
                } else {
                    Logger.e(logTag, "encryptAndSerializeObjectToFile: failed to rename file");
                    tempFile.delete();
                }
            } catch (Exception e) {
                Logger.e(logTag, "Failed to serialize object.", e);
            } finally {
                // Closes only the outermost stream still open. Closing the object stream also
                // closes the file stream beneath it.
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (Exception e) {
                        Logger.e(logTag, "Closing output stream exception", e);
                    }
                } else if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception e) {
                        Logger.e(logTag, "Closing output stream exception", e);
                    }
                }
                // Any exception or failed rename leaves no temporary file behind.
                if (!success) {
                    new File(tempFileName).delete();
                }
            }
        } else {
            // Null object and the target was deleted, which counts as success.
            success = true;
        }

        return success;
    }

    public static <T> boolean encryptAndSerializeObjectToFile(Context context, T objectToSerialize, String fileName)
    {
        // fileName is resolved inside the app's private files directory.
        return encryptAndSerializeObjectToFilePath(context, objectToSerialize,
                FileUtils.join(context.getFilesDir().getAbsolutePath(), fileName));
    }

    /**
     * Reads one object from filepath, through the decrypting stream when encryption is enabled. It
     * returns null when the file is missing or when opening, decrypting or deserializing fails.
     */
    @SuppressWarnings("unchecked")
    public static <T> T decryptAndDeserializeObjectFromFilePath(Context context, String filepath)
    {
        T deserializedObject = null;
        ObjectInputStream objectInputStream = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(filepath);
            // Plain object streams are used when encryption is disabled.
            if (SQLiteWrapper.isEncryptionEnabled()) {
                objectInputStream = getInstance(context).getDecryptionInputStream(fileInputStream);
            } else {
                objectInputStream = new ObjectInputStream(fileInputStream);
            }
            // The cast to T is unchecked and erased, so an object of the wrong type fails only at
            // the caller's assignment, as a ClassCastException.
            deserializedObject = (T) objectInputStream.readObject();
            objectInputStream.close();
        } catch (FileNotFoundException e) {
            // A missing file is an expected case, logged only as a warning, and the method returns
            // null.
            Logger.w(logTag, "decryptAndDeserializeObjectFromFile: No file");
        } catch (Exception e) {
            Logger.e(logTag, "Deserializing object failed", e);
        } finally {
            // Covers a failure part way through the read: whichever stream was opened is still
            // closed.
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (Exception e) {
                    Logger.e(logTag, "Closing input stream exception", e);
                }
            } else if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    Logger.e(logTag, "Closing input stream exception", e);
                }
            }
        }

        return deserializedObject;
    }

    public static <T> T decryptAndDeserializeObjectFromFile(Context context, String fileName)
    {
        // fileName is resolved inside the app's private files directory, matching
        // encryptAndSerializeObjectToFile.
        return decryptAndDeserializeObjectFromFilePath(context,
                FileUtils.join(context.getFilesDir().getAbsolutePath(), fileName));
    }
}
