package com.dallenia.crypt;

import com.dallenia.nwd.log.MNDLog;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.spongycastle.crypto.AsymmetricBlockCipher;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.InvalidCipherTextException;

/**
 * Raw RSA block cipher over a key store entry, for the OAEP encoder of KeyStoreManager. The
 * public key of the entry's certificate encrypts and its private key decrypts; the work is done
 * by the key's own provider ("RSA/ECB/NoPadding"), so keys that never leave the Android key
 * store serve as well.
 */
class RSAEncryptionEngine implements AsymmetricBlockCipher
{
    private static final String LOGTAG = "MNDLOG_JAVA_RSAEncryptionEngine";

    private final KeyStore.PrivateKeyEntry m_Entry;
    private final boolean m_bLogBlocks;
    private boolean m_bForEncryption = true;
    private final int m_nModulusBytes;

    RSAEncryptionEngine(KeyStore.Entry pEntry, boolean pLogBlocks)
    {
        m_Entry = (KeyStore.PrivateKeyEntry) pEntry;
        m_bLogBlocks = pLogBlocks;
        m_nModulusBytes = (((RSAPublicKey) m_Entry.getCertificate().getPublicKey()).getModulus().bitLength() + 7) / 8;
    }

    /**
     * The parameters are not used: the keys come from the entry.
     */
    @Override
    public void init(boolean pForEncryption, CipherParameters pParam)
    {
        m_bForEncryption = pForEncryption;
    }

    /**
     * As for raw RSA: a plain block must be below the modulus, so it is one byte shorter.
     */
    @Override
    public int getInputBlockSize()
    {
        return m_bForEncryption ? m_nModulusBytes - 1 : m_nModulusBytes;
    }

    @Override
    public int getOutputBlockSize()
    {
        return m_bForEncryption ? m_nModulusBytes : m_nModulusBytes - 1;
    }

    @Override
    public byte[] processBlock(byte[] pIn, int pInOff, int pInLen) throws InvalidCipherTextException
    {
        if (pInLen > getInputBlockSize())
        {
            throw new InvalidCipherTextException("input too large for RSA cipher.");
        }
        byte[] lOut;
        try
        {
            Key lKey = m_bForEncryption ? m_Entry.getCertificate().getPublicKey() : m_Entry.getPrivateKey();
            Cipher lCipher = Cipher.getInstance("RSA/ECB/NoPadding");
            lCipher.init(m_bForEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, lKey);
            lOut = lCipher.doFinal(pIn, pInOff, pInLen);
        }
        catch (GeneralSecurityException lEx)
        {
            throw new InvalidCipherTextException("RSA " + (m_bForEncryption ? "encryption" : "decryption") + " failed: " + lEx, lEx);
        }
        // A decrypted block comes back at full modulus length; its leading zero byte goes.
        int lMax = getOutputBlockSize();
        if (lOut.length > lMax)
        {
            for (int i = 0; i < lOut.length - lMax; i++)
            {
                if (lOut[i] != 0)
                {
                    throw new InvalidCipherTextException("RSA block larger than the modulus allows.");
                }
            }
            byte[] lTrimmed = new byte[lMax];
            System.arraycopy(lOut, lOut.length - lMax, lTrimmed, 0, lMax);
            lOut = lTrimmed;
        }
        if (m_bLogBlocks)
        {
            MNDLog.v(LOGTAG, "processBlock(), " + pInLen + " bytes in, " + lOut.length + " bytes out");
        }
        return lOut;
    }
}
