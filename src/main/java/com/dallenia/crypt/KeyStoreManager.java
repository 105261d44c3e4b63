/*
 * Wraps a java.security.KeyStore to hold RSA key pairs under string aliases, and encrypts and
 * decrypts short strings with RSA-OAEP over SHA-512 through SpongyCastle's OAEPEncoding and the
 * RSAEncryptionEngine. To encrypt, it generates a 2048-bit pair and wraps the public key in a
 * one-year X.509 certificate signed with the pair's own private key. It stores the private key and
 * that certificate as a PrivateKeyEntry, reads the entry back, and returns the ciphertext as
 * NO_WRAP Base64; decryption reads the same entry and reverses the steps. Every lookup and write
 * goes through m_KeyStore with m_ProtectionParameter, and while m_KeyStore is null each operation
 * only logs and yields null or does nothing. Failures are logged through handleException rather
 * than thrown. moveKeys and abolish copy two fixed aliases to another manager, and abolish then
 * deletes them here.
 */
package com.dallenia.crypt;

import android.content.Context;
import android.util.Base64;

import com.dallenia.mnd.SMSIMNDApplication;
import com.dallenia.nwd.log.MNDLog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.Date;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.digests.SHA512Digest;
import org.spongycastle.crypto.encodings.OAEPEncoding;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

class KeyStoreManager
{
    /**
     * Key generation parameters, filled lazily by getKeySpec and then reused for every later key
     * pair.
     */
    protected AlgorithmParameterSpec            m_KeyParameterSpec              = null;
    /**
     * Backing store for every lookup, write and delete; while it is null, lookups return null,
     * writes are skipped with an error log, and abolish deletes nothing.
     */
    protected KeyStore                          m_KeyStore                      = null;
    /**
     * Passed unchanged to every getEntry and setEntry call, so entries are written and read back
     * under the same protection.
     */
    protected KeyStore.ProtectionParameter      m_ProtectionParameter           = null;

    protected Context                           m_Context                       = null;

    private static final String                 LOGTAG                          = "MNDLOG_JAVA_KeyStoreManager";
    private static final String                 RFC1779_DN_COUNTRY              = "US";
    private static final String                 RFC1779_DN_LOCALITY             = "Springfield";
    private static final String                 RFC1779_DN_ORGANIZATION         = "Example Widgets Corp";
    private static final String                 RFC1779_DN_STATE                = "PA";

    /**
     * Modulus size in bits; with OAEP over SHA-512 a 2048-bit key allows at most 256 - 2*64 - 2 =
     * 126 plaintext bytes per encryptValue call.
     */
    private static final int                    RSA_MODULUS_SIZE                = 2048;
    private static final String                 ISSUER_RFC1779_FORMAT           = "OU=%s";
    private static final String                 SUBJECT_RFC1779_FORMAT          = "CN=%s,L=%s,ST=%s,O=%s,C=%s";
    private static final String                 SIGNATURE_ALGORITHM             = "SHA1withRSA";


    /***********
    * Members  *
    ***********/
    protected int m_SerialNumber = 1;

    /**
     * Created lazily by generateAndStoreKeys; generateKeyPair produces nothing while it is null.
     */
    protected KeyPairGenerator m_KeyPairGenerator = null;

    /**
     * Single-slot chain reused across calls: generateCertificate overwrites slot 0 and
     * generateAndStoreKeys hands the same array to storeKeyPair, so it holds the most recently
     * built certificate.
     */
    private Certificate[] m_CertificateChain = null;


    /**
     * Associated with java.lang.String.getBytes(String charsetName)
     * java.io.UnsupportedEncodingException - If the named charset is not supported
     *
     */
    protected static final String ENCODING_CHARSET = "UTF-8";

    /******************
     *
     * Constructors
     *
     ******************/
    protected KeyStoreManager()
    {
        MNDLog.v(LOGTAG, "Instantiating KeyStoreManager()");
        // Needed later by getIssuerStringForCertificate, which uses the package name as the
        // certificate issuer.
        this.m_Context = SMSIMNDApplication.getContext();
    }
    
    /**
     * Returns the value's UTF-8 bytes encrypted with RSA-OAEP and Base64 encoded, or null for null
     * or empty input, a missing entry, or any caught encryption error. Keys for the alias are
     * generated and stored first, and setEntry replaces whatever the alias held; the entry is then
     * read back so the engine is built from what the store holds.
     */
    String encryptValue(String pValueToEncrypt, String pKeyAlias)
    {
        String lEncryptedValue = null;
        // Null and empty input are rejected before any key work, so no keys are generated for
        // them.
        if (pValueToEncrypt == null ||
            pValueToEncrypt.isEmpty() )
        {
            if (pValueToEncrypt == null)
            {
                MNDLog.e(LOGTAG, "encryptValue(), pValueToEncrypt is invalid! . pValueToEncrypt == null");
            }
            else if (pValueToEncrypt.isEmpty())
            {
                MNDLog.e(LOGTAG, "encryptValue(), pValueToEncrypt is invalid! . pValueToEncrypt is Empty");
            }
            MNDLog.w(LOGTAG, "encryptValue() return null");
        }
        else
        {
            //We are gonna store the keys in the keystore first
            generateAndStoreKeys(pKeyAlias);
            // Null here if m_KeyStore is null, the lookup failed, or the write failed, since
            // generateAndStoreKeys reports storage errors only through the log.
            KeyStore.Entry lEntry = getEntryFromKeyStore(pKeyAlias);
            if ( lEntry != null )
            {
                RSAEncryptionEngine lRsaEngine = new RSAEncryptionEngine(lEntry,false);
                //OAEP Encoder
                OAEPEncoding lOAEPEncoder = new OAEPEncoding( lRsaEngine,
                        new SHA512Digest(),
                        new SHA512Digest(),
                        null);
                //Initialize the OAEP Encoder
                lOAEPEncoder.init(true, null);

                //Encrypt the plain text using OAEP encoder and RSA Encryption Engine
                byte[] lBytesOfClearTxt = null;
                byte[] lCiphered = null;
                try
                {
                    lBytesOfClearTxt = pValueToEncrypt.getBytes(ENCODING_CHARSET);
                    // One block only: with the 2048-bit key from getKeySpec, input longer than 126
                    // UTF-8 bytes raises DataLengthException, which is caught below, so 126 ASCII
                    // characters encrypt and 127 return null.
                    lCiphered = lOAEPEncoder.processBlock(lBytesOfClearTxt, 0, lBytesOfClearTxt.length);
                }
                catch (UnsupportedEncodingException lEx)
                {
                    handleException(LOGTAG, "_encryptValue()", lEx);
                }
                catch (InvalidCipherTextException lEx)
                {
                    handleException(LOGTAG, "_encryptValue()", lEx);
                }
                catch (DataLengthException lEx)
                {
                    handleException(LOGTAG, "_encryptValue()", lEx);
                }
                // lCiphered stays null after any caught exception, which leaves the result null.
                if (lCiphered != null)
                {
                    // NO_WRAP keeps the result on one line; decryptValue decodes with the same
                    // flag.
                    lEncryptedValue = Base64.encodeToString(lCiphered, Base64.NO_WRAP);
                }
            }
            else
            {
                MNDLog.w(LOGTAG, "encryptValue() return null .getEntryFromKeyStore(pKeyAlias) is null");
            }
        }
        return lEncryptedValue;
    }

    /**
     * Reverses encryptValue for the same alias: Base64 decode, OAEP decrypt, then UTF-8 decode.
     * Unlike encryptValue it never creates keys, so an alias with no stored entry yields null.
     */
    String decryptValue(String pValueToDecrypt, String pKeyAlias)
    {
        String lDecryptedValue = null;
        if ( pValueToDecrypt == null ||
             pValueToDecrypt.isEmpty() )
        {
            if (pValueToDecrypt == null)
            {
                MNDLog.e(LOGTAG, "_decryptValue(), pValueToDecrypt is invalid! . pValueToDecrypt == null");
            }
            else if (pValueToDecrypt.isEmpty())
            {
                MNDLog.e(LOGTAG, "_decryptValue(), pValueToDecrypt is invalid! . pValueToDecrypt is Empty");
            }

            MNDLog.e(LOGTAG, "_decryptValue(), returns null");
        }
        else
        {
            //Set the components required for Decryption

            KeyStore.Entry lEntry = getEntryFromKeyStore(pKeyAlias);
            if ( lEntry != null )
            {
                //RSA Engine
                RSAEncryptionEngine lRsaEngine = new RSAEncryptionEngine(lEntry,false);
                //OAEP Encoder
                OAEPEncoding lOAEPEncoder = new OAEPEncoding( lRsaEngine,
                        new SHA512Digest(),
                        new SHA512Digest(),
                        null);
                //Initialize the OAEP Encoder for Decryption
                lOAEPEncoder.init(false, null);

                // The input must be the NO_WRAP Base64 text from encryptValue; this decode sits
                // outside the try block below, so its exceptions are not caught here.
                byte[] bytesOfCipheredTxt = Base64.decode(pValueToDecrypt, Base64.NO_WRAP);

                try
                {
                    // Ciphertext that fails the OAEP padding check, for example one made under a
                    // different key for this alias, raises InvalidCipherTextException and leaves
                    // the result null.
                    byte[] bytesOfClearTxt = lOAEPEncoder.processBlock(bytesOfCipheredTxt, 0, bytesOfCipheredTxt.length);
                    lDecryptedValue =  new String(bytesOfClearTxt, ENCODING_CHARSET);
                }
                catch (InvalidCipherTextException lEx)
                {
                    handleException(LOGTAG, "_decryptValue()", lEx);
                }
                catch (UnsupportedEncodingException lEx)
                {
                    handleException(LOGTAG, "_decryptValue()", lEx);
                }
            }
            // One check covers both a missing entry and a caught exception, since either leaves
            // the result null.
            if ( lDecryptedValue == null )
            {
                MNDLog.e(LOGTAG, "_decryptValue(), returns null. getEntryFromKeyStore(pKeyAlias) is null or exception encountered");
            }
        }
        return lDecryptedValue;
    }

    /**
     * Returns a boolean value indicating whether the keystore has been
     * unlocked or not.
     *
     * @return
     *      A boolean value set to true if the keystore is unlocked, false
     *      otherwise.
     */
    protected boolean isUnlocked()
    {
        // The base version reports unlocked unconditionally; NWDKeyStore treats true as permission
        // to use this store or move keys into it.
        return true;
    }

    /**
     * Moves the keys stored in the current KeyStoreManager to the
     * specified KeyStoreManager instance.
     *
     * This method does NOT protect the PidVid as no Encyption is involved
     *
     * @param pDestinationKeyStore
     *      The KeyStoreManager instance to which the keys should be
     *      moved.
     */
    protected void moveKeys(KeyStoreManager pDestinationKeyStore)
    {
        // Each entry is cast to PrivateKeyEntry; an absent alias comes back null from
        // getEntryFromKeyStore and is skipped, so a source holding only one of the two keys copies
        // just that one.
        KeyStore.PrivateKeyEntry lPlatformVidEntry = null;
        if (pDestinationKeyStore == null)
        {
            MNDLog.e(LOGTAG, "moveKeys(), pDestinationKeyStore is null!");
        }
        else
        {
            lPlatformVidEntry = (KeyStore.PrivateKeyEntry)this.getEntryFromKeyStore("key.alias.uid");
            if (lPlatformVidEntry != null)
            {
                // Written under the same alias through the destination's own key store and
                // protection parameter.
                pDestinationKeyStore.storeKeyPair("key.alias.uid", lPlatformVidEntry.getPrivateKey(), lPlatformVidEntry.getCertificateChain());
            }

            KeyStore.PrivateKeyEntry lPlatformPidEntry = (KeyStore.PrivateKeyEntry)this.getEntryFromKeyStore("key.alias.pid");
            if (lPlatformPidEntry != null)
            {
                pDestinationKeyStore.storeKeyPair("key.alias.pid", lPlatformPidEntry.getPrivateKey(), lPlatformPidEntry.getCertificateChain());
            }
        }
    }

    /**
     * Copies the two fixed aliases to pDestinationKeyStore and then deletes them here; the copy
     * has to come first or the keys would be gone. Both deletes share one try block, so if the
     * first throws the second is not attempted. With a null destination, moveKeys only logs, and
     * the deletes still run.
     */
    protected void abolish(KeyStoreManager pDestinationKeyStore)
    {
        moveKeys(pDestinationKeyStore);
        if (m_KeyStore != null)
        {
            try
            {
                m_KeyStore.deleteEntry("key.alias.uid");
                m_KeyStore.deleteEntry("key.alias.pid");
            }
            catch (KeyStoreException lKse)
            {
                handleException(LOGTAG, "abolish()", lKse);
            }
        }
    }

    /**
     * Runs the whole creation chain for one alias: obtain the RSA generator once, build a pair,
     * certify its public key, and store the private key with m_CertificateChain. Returns false if
     * the generator is unavailable or either build step fails; storeKeyPair only logs its errors,
     * so true means the pair and certificate were built.
     */
    protected boolean generateAndStoreKeys(String pKeyAlias)
    {
        boolean success = false;

        if (m_KeyPairGenerator == null)
        {
            try
            {
                m_KeyPairGenerator = KeyPairGenerator.getInstance("RSA");
            }
            catch (final NoSuchAlgorithmException nsae)
            {
                handleException(LOGTAG, "generateAndStoreKeys()", nsae);
                // The field stays null here, so the next call tries getInstance again.
                return success;
            }
        }

        KeyPair keyPair = this.generateKeyPair(pKeyAlias);
        if (keyPair != null)
        {
            if (this.generateCertificate(pKeyAlias, keyPair))
            {
                this.storeKeyPair(pKeyAlias, keyPair.getPrivate(), this.m_CertificateChain);
                success = true;
            }
        }
        return success;
    }

    /**
     * Ensures the spec exists, then initializes the shared generator with it and draws one pair;
     * returns null when the spec or generator is missing or initialization fails.
     */
    protected KeyPair generateKeyPair(String pKeyAlias)
    {
        // Builds m_KeyParameterSpec on first use only, so every alias gets the same parameters.
        getKeySpec(pKeyAlias);

        KeyPair lReturnKeyPair = null;

        if (m_KeyParameterSpec == null )
        {
            MNDLog.e(LOGTAG, "generateKeyPair(), return nullm_KeyParameterSpec is null!");
        }
        else
        {
            try
            {
                if (m_KeyPairGenerator != null)
                {
                    // Re-initialized with the cached spec on every call before a pair is drawn.
                    m_KeyPairGenerator.initialize(m_KeyParameterSpec);
                    lReturnKeyPair = m_KeyPairGenerator.generateKeyPair();
                }
            }
            catch (InvalidAlgorithmParameterException iape)
            {
                this.handleException(LOGTAG, "generateKeyPair()", iape);
            }
            catch (IllegalStateException ise)
            {
                // Logged at debug level only; the null result is then reported by the warning
                // below.
                MNDLog.d(LOGTAG, "generateKeyPair(), Illegal State as Key pair does not have credentials yet.");
            }

            if( lReturnKeyPair == null )
            {
                MNDLog.w(LOGTAG, "generateKeyPair(), returns null");
            }
        }
        return lReturnKeyPair;
    }

    /**
     * Looks up the alias with m_ProtectionParameter and returns null, logging a warning, when the
     * store is missing, the alias is absent, or the lookup throws.
     */
    protected KeyStore.Entry getEntryFromKeyStore(String pKeyAlias)
    {
        KeyStore.Entry lReturnEntry = null;
        if ( m_KeyStore == null )
        {
            MNDLog.e(LOGTAG, "getEntryFromKeyStore(), m_KeyStore is null!");
        }
        else
        {
            try
            {
                lReturnEntry = this.m_KeyStore.getEntry(pKeyAlias, this.m_ProtectionParameter);
                if (lReturnEntry == null)
                {
                    MNDLog.d(LOGTAG, "KeyStore does not have an entry for alias " + pKeyAlias);
                }
            }
            catch (final NoSuchAlgorithmException nsae)
            {
                handleException(LOGTAG, "getEntryFromKeyStore()", nsae);
            }
            catch (final UnrecoverableEntryException uxe)
            {
                handleException(LOGTAG, "getEntryFromKeyStore()", uxe);
            }
            catch (final KeyStoreException kse)
            {
                handleException(LOGTAG, "getEntryFromKeyStore()", kse);
            }
        }

        if( lReturnEntry == null )
        {
            MNDLog.w(LOGTAG, "getEntryFromKeyStore(), returns null");
        }

        return lReturnEntry;
    }

    /**
     * Stores rather than returns: on first call it sets a spec with a 2048-bit modulus and public
     * exponent F4 (65537), and it ignores the alias.
     */
    protected void getKeySpec(String pKeyAlias)
    {
        if (m_KeyParameterSpec == null)
        {
            m_KeyParameterSpec = new RSAKeyGenParameterSpec(RSA_MODULUS_SIZE, RSAKeyGenParameterSpec.F4);
        }
    }

    /**
     * Puts the alias in CN, followed by the fixed locality, state, organization and country
     * constants; for alias key.alias.uid the result begins CN=key.alias.uid,L=.
     */
    protected String getSubjectStringForCertificate(String pKeyAlias)
    {
        return String.format(SUBJECT_RFC1779_FORMAT, pKeyAlias, RFC1779_DN_LOCALITY, RFC1779_DN_STATE, RFC1779_DN_ORGANIZATION, RFC1779_DN_COUNTRY);
    }

    /**
     * Logs the method name with the exception text and prints the stack trace without rethrowing,
     * so callers carry on and signal failure only through null or false.
     */
    protected void handleException(String pTag, String pMethodName, Exception pException)
    {
        MNDLog.e(pTag, pMethodName + ": " + pException.toString());
        pException.printStackTrace();
    }

    /**
     * setEntry replaces any entry already under the alias; a failure or a null store is only
     * logged, so callers cannot tell whether the write happened.
     */
    protected void storeKeyPair(String pKeyAlias, PrivateKey pPrivateKey, Certificate[] pCertificateChain)
    {
        if (this.m_KeyStore != null)
        {
            try
            {
                m_KeyStore.setEntry(pKeyAlias, new KeyStore.PrivateKeyEntry(pPrivateKey, pCertificateChain), this.m_ProtectionParameter);
            }
            catch (KeyStoreException kse)
            {
                this.handleException(LOGTAG, "storeKeyPair()", kse);
            }
        }
        else
        {
            MNDLog.e(LOGTAG, "storeKeyPair() Skipping as m_KeyStore is null");
        }
    }

    /**
     * Builds a one-year X.509 v3 certificate for the pair's public key, signs it with the pair's
     * private key using SHA1withRSA, and puts it in slot 0 of m_CertificateChain, allocating the
     * one-slot array on first use. Returns false if building the signer or converting the
     * certificate fails, which leaves the previous certificate in the slot.
     */
    private boolean generateCertificate(String pKeyAlias, KeyPair pKeyPair)
    {
        boolean success = false;
        // The validity period runs from now to the same moment one year later.
        Calendar calendar = Calendar.getInstance();
        Date notBefore = calendar.getTime();
        calendar.add(Calendar.YEAR, 1);
        Date notAfter = calendar.getTime();
        // The serial number is pre-incremented per instance, so a new manager's first certificate
        // gets serial 2 and the next gets 3; the issuer is OU= followed by the package name.
        X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder( new X500Name(getIssuerStringForCertificate()),
                BigInteger.valueOf(++m_SerialNumber),
                notBefore,
                notAfter,
                new X500Name(getSubjectStringForCertificate(pKeyAlias)),
                SubjectPublicKeyInfo.getInstance(pKeyPair.getPublic().getEncoded() ));

        try
        {
            if (this.m_CertificateChain == null)
            {
                this.m_CertificateChain = new Certificate[1];
            }

            ContentSigner contentSigner = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                    .build(pKeyPair.getPrivate());
            if( this.m_CertificateChain != null )
            {
                this.m_CertificateChain[0] = new JcaX509CertificateConverter()
                        .getCertificate(certBuilder.build(contentSigner));
                success = true;
            }
        }
        catch (OperatorCreationException oce)
        {
            this.handleException(LOGTAG, "generateCertificate()", oce);
        }
        catch (CertificateException ce)
        {
            this.handleException(LOGTAG, "generateCertificate()", ce);
        }
        return success;
    }

    /**
     * Formats OU= followed by the application package name; m_Context must be non-null here.
     */
    private String getIssuerStringForCertificate()
    {
        return String.format(ISSUER_RFC1779_FORMAT, this.m_Context.getPackageName());
    }
}
