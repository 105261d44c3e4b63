package com.dallenia.crypt;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.dallenia.nwd.log.MNDLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;

class PreJBKeyStoreManager extends KeyStoreManager
{
  /** The Constant LOGTAG. */
  private static final String LOGTAG = "MNDLOG_JAVA_PreJBKeyStoreManager";
  
  /** The Constant for specifying the certificate type. */
  private static final String CERTIFICATE_TYPE = "X.509";
  
  /** The Constant prepended to the key alias to form the private key part of the key value pair for the keystore. */
  private static final String PRIVATEKEY_PREFIX_FOR_ALIAS = "private.";
  
  /**
   *  The Constant prepended to the key alias to form the certificate part of the key value pair 
   *  for the keystore.
   */
  private static final String CERTIFICATE_PREFIX_FOR_ALIAS = ".certificate";
  
  /**
   * Instance of a nested class to manage the pre-JellyBean keystore implementation.
   */
  private KeyStoreDaemonMgr m_KeyStoreMgr = null;
  
  /**
   * Instantiates a new pre jb key store manager. Instantiates a new KeyStoreDaemonMgr object to
   * retrieve keys from the keystore.
   */
  PreJBKeyStoreManager()
  {
    //Instantiate KeyStoreDaemonMgr to get keystore keys.
    MNDLog.v(LOGTAG, "Instantiating PreJBKeyStoreManager()");
    m_KeyStoreMgr = new KeyStoreDaemonMgr();
  }
  
  /*
   * (non-Javadoc)
   * @see com.dallenia.crypt.KeyStoreManager#abolish(com.dallenia.crypt.KeyStoreManager)
   */ 
  @Override
  protected void abolish(KeyStoreManager pDestinationKeyStore)
  {
    // Keys are copied to the destination before they are deleted here.
    moveKeys(pDestinationKeyStore);
    
    // delete uid keys
    if (m_KeyStoreMgr != null)
    {
      // These literals are the stored names for the aliases "key.alias.uid" and "key.alias.pid":
      // the prefix constant followed by the alias, as built in getEntryFromKeyStore() and
      // storeKeyPair().
      m_KeyStoreMgr.delete(getBytes("private.key.alias.uid"));
      m_KeyStoreMgr.delete(getBytes(".certificatekey.alias.uid"));
      
      // delete pid keys
      m_KeyStoreMgr.delete(getBytes("private.key.alias.pid"));
      m_KeyStoreMgr.delete(getBytes(".certificatekey.alias.pid"));
    }
  }
  
  /**
   * Retrieves KeyStore entries based on the key name alias.
   */
  @Override
  protected KeyStore.Entry getEntryFromKeyStore(String pKeyAlias)
  {
    KeyStore.Entry thisEntry = null;
    
    if (null == m_KeyStoreMgr)
    {
      MNDLog.e(LOGTAG, "getEntryFromKeyStore(), m_KeyStoreMgr is null!");
    }
    else 
    {
      // Retrieve the key and certificate data from the keystore.
      byte[] privateKeyBytes = m_KeyStoreMgr.get(getBytes(PRIVATEKEY_PREFIX_FOR_ALIAS + pKeyAlias));
      byte[] certificateBytes = m_KeyStoreMgr.get(getBytes(CERTIFICATE_PREFIX_FOR_ALIAS + pKeyAlias));
     
      // An entry needs both parts; if either is missing, null is returned.
      if ((null == privateKeyBytes) || (null == certificateBytes))
      {
        thisEntry = null;
      }
      else 
      {
        try        
        {
          // Decode retrieved key and certificate bytes
          PKCS8EncodedKeySpec thisKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
          // The stored private key must be PKCS#8-encoded RSA; any decode failure is handled below
          // and leaves the result null.
          KeyFactory thisKeyFactory = KeyFactory.getInstance("RSA");
          PrivateKey thisKey = thisKeyFactory.generatePrivate(thisKeySpec);
          
          CertificateFactory thisCertFactory = CertificateFactory.getInstance(CERTIFICATE_TYPE);
          // Only one certificate is stored, so the rebuilt chain always has length one.
          Certificate[] thisCertificate = 
                  new Certificate[] {thisCertFactory.generateCertificate(
                      new ByteArrayInputStream(certificateBytes))};
          
          // Create a new keystore entry using the newly decoded key and certificate data.
          thisEntry = new KeyStore.PrivateKeyEntry(thisKey, thisCertificate);
        }
        catch (InvalidKeySpecException e) 
        {
          handleException(LOGTAG, "getEntryFromKeyStore()", e);
        }
        catch (NoSuchAlgorithmException e) 
        {
          handleException(LOGTAG, "getEntryFromKeyStore()", e);
        }
        catch (CertificateException e) 
        {
          handleException(LOGTAG, "getEntryFromKeyStore()", e);
        }
      }
    }
    
    return thisEntry;
  }
  
  /*
   * (non-Javadoc)
   * @see com.dallenia.crypt.KeyStoreManager#isUnlocked()
   */ 
  @Override
  protected boolean isUnlocked()
  {
    return (m_KeyStoreMgr != null && m_KeyStoreMgr.state() == KEYSTORE_STATE.UNLOCKED);
  }
  
  /*
   * (non-Javadoc)
   * @see com.dallenia.crypt.KeyStoreManager#storeKeyPair(java.lang.String, java.security.PrivateKey, java.security.cert.Certificate[])
   */
  @Override
  protected void storeKeyPair(String pKeyAlias, PrivateKey pPrivateKey, Certificate[] pCertChain) 
  {
    // The private key is written even when no certificate is stored or its encoding fails;
    // getEntryFromKeyStore() then returns null for that alias. Only the first certificate of the
    // chain is kept.
    if ((m_KeyStoreMgr != null) && (pPrivateKey != null))
    {
      // put private key
      m_KeyStoreMgr.put(getBytes(PRIVATEKEY_PREFIX_FOR_ALIAS + pKeyAlias), pPrivateKey.getEncoded());

      // put cert
      if ((pCertChain != null) && (pCertChain[0] != null))
      {
        try
        {
          m_KeyStoreMgr.put(getBytes(CERTIFICATE_PREFIX_FOR_ALIAS + pKeyAlias), pCertChain[0].getEncoded());
        }
        catch (CertificateEncodingException e)
        {
          handleException(LOGTAG, "storeKeyPair()", e);
        }
      }
    }
  }

  /**
   * Returns null for null input. UTF-8 is a charset every Java platform must support, so the catch
   * branch is not expected to run.
   */
  private byte[] getBytes(String pString)
  {
    byte[] result = null;
    if (pString != null)
    {
      try
      {
        result = pString.getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException eException)
      {
        handleException(LOGTAG, "getBytes()", eException);
      }
    }
    return result;
  }

  /**
   * Handles interaction with (pre-JellyBean) keystore daemon. Requests to retrieve key and
   * certificate (using socket connection to keystore daemon process) as well as methods to
   * delete and store keys
   */
  private class KeyStoreDaemonMgr
  {
    // ResponseCodes
    private static final int NO_ERROR = 1;
    private static final int LOCKED = 2;
    private static final int UNINITIALIZED = 3;
    private static final int PROTOCOL_ERROR = 5;
    
    private final LocalSocketAddress sAddress =
        new LocalSocketAddress("keystore", LocalSocketAddress.Namespace.RESERVED);
    
    private int mError = NO_ERROR;
    
    KEYSTORE_STATE state()
    {
      execute('t');
      
      MNDLog.d(LOGTAG, "KeyStoreDaemonMgr.get(), mError = " + mError);
      
      // Any code other than these three, including PROTOCOL_ERROR when the daemon cannot be
      // reached, is reported as LOCKED, so isUnlocked() returns false.
      switch (mError)
      {
        case NO_ERROR:
          return KEYSTORE_STATE.UNLOCKED;
        case LOCKED:
          return KEYSTORE_STATE.LOCKED;
        case UNINITIALIZED:
          return KEYSTORE_STATE.UNINITIALIZED;
        default:
          return KEYSTORE_STATE.LOCKED;
      }
    }
    
    private boolean delete(byte[] key)
    {
      execute('d', key);
      return mError == NO_ERROR;
    }
    
    private byte[] get(byte[] key)
    {
      ArrayList<byte[]> arrayList = execute('g', key);
      
      MNDLog.d(LOGTAG, "KeyStoreDaemonMgr.get(), mError = " + mError);
      
      // Only the first returned value is used; a missing entry or any error gives null.
      return (arrayList == null || arrayList.isEmpty()) ? null : arrayList.get(0);
    }
    
    private boolean put(byte[] key, byte[] value)
    {
      execute('i', key, value);
      MNDLog.d(LOGTAG, "KeyStoreDaemonMgr.get(), mError = " + mError);
      return mError == NO_ERROR;
    }
    
    /**
     * Sends a keystore command to the keystore daemon: the command byte followed by each
     * argument, each prefixed with its two-byte big-endian length. Returns the length-prefixed
     * values of a successful response, or null on any error. This method blocks until it has
     * sent the command and received a response.
     */
    private ArrayList<byte[]> execute(int cmd, byte[]... args)
    {
      // Start in the error state so every early return, including the argument checks below,
      // leaves mError at PROTOCOL_ERROR; only a complete, well-formed response clears it.
      mError = PROTOCOL_ERROR;
      
      for (byte[] arg : args)
      {
        // Each argument is sent with a two-byte length prefix, so anything longer than 0xFFFF
        // bytes cannot be encoded; a null argument is rejected the same way.
        if (arg == null || arg.length > 0xFFFF)
        {
          return null;
        }
      }
      
      LocalSocket socket = new LocalSocket();
      try
      {
        socket.connect(sAddress);        
        final OutputStream out = socket.getOutputStream();
        out.write(cmd);
        for (byte[] arg : args)
        {
          // OutputStream.write(int) keeps only the low eight bits, so these two writes send the
          // length big-endian; for 300 bytes (0x012C) they send 0x01 then 0x2C.
          out.write(arg.length >> 8);
          out.write(arg.length);
          out.write(arg);
        }
        out.flush();
        // Half-closing the socket marks the end of the request for the daemon before the response
        // is read.
        socket.shutdownOutput();
        
        InputStream in = socket.getInputStream();
        int response = in.read();
        
        // An immediate end of stream (-1) is not recorded as a response code, so mError stays
        // PROTOCOL_ERROR.
        if (response != NO_ERROR)
        {
          if (response != -1)
          {
            mError = response;
          }
          return null;
        }
        
        ArrayList<byte[]> results = new ArrayList<byte[]>();
        while (true)
        {
          int count = in.read();
          // End of stream where a new length prefix would start is the normal end of the response
          // and the only place success is recorded.
          if (count == -1)
          {
            mError = NO_ERROR;
            break;
          }
          
          int upperByte = count;
          count = in.read();
          // End of stream inside a length prefix or inside a value means the response was cut
          // short; null is returned with mError still PROTOCOL_ERROR.
          if (count == -1)
          {
            return null;
          }
          
          int checkedLength = (upperByte << 8) | count;
          
          if (checkedLength > 0xFFFF)
          {
            MNDLog.d(LOGTAG, "execute() checkedLength of byte array is too large.");
            return null;
          }
          
          byte[] bytes = new byte[checkedLength];
          // read() may return fewer bytes than asked for, so keep reading until the value is
          // filled.
          for (int i = 0; i < bytes.length; )
          {
            count = in.read(bytes, i, bytes.length - i);
            if (count == -1)
            {
              return null;
            }
            i += count;
          }
          results.add(bytes);
        }
        
        return results;
      }
      catch (IOException ex)
      {
        return null;
      }
      finally
      {
        try
        {
          socket.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }
  
  /**
   * Specify the possible keystore states (unlocked, locked, uninitialized).
   */
  private enum KEYSTORE_STATE
  {
    /** The unlocked. */
    UNLOCKED, 
    /** The locked. */
    LOCKED, 
    /** The uninitialized. */
    UNINITIALIZED
  }
}
