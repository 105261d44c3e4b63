/*
 * Keeps one shared NWDKeyStore that forwards encryptValue and decryptValue to a current
 * KeyStoreManager, either a JavaKeyStoreManager or an Android manager picked by API level.
 * m_KeyStoreMgr is the manager in use. m_AndroidKeyStoreMgr is non-null only while the Java
 * manager is in use and an Android manager is held for a later switch. Every getInstance call
 * reruns initialize, which picks a manager on the first run and, on later runs with true, may
 * switch managers, moving the keys with abolish (copy, then delete from the old store). When
 * SpongyCastle classes are absent nothing is set up and both operations return null.
 */
package com.dallenia.crypt;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dallenia.mnd.SMSIMNDApplication;
import com.dallenia.nwd.log.MNDLog;

import org.spongycastle.crypto.digests.SHA512Digest;

public class NWDKeyStore
{
    private KeyStoreManager m_KeyStoreMgr = null;
    private KeyStoreManager m_AndroidKeyStoreMgr = null;
    private static NWDKeyStore m_Instance = null;
    
    private static final String LOGTAG = "MNDLOG_JAVA_NWDKeyStore";

    private NWDKeyStore()
    {
        MNDLog.v(LOGTAG, "initialize(), Build version: " + Build.VERSION.SDK_INT);
    }

    /**
     * On API 16 and later the answer comes straight from KeyguardManager.isKeyguardSecure. Below
     * that it asks a freshly created Android manager whether it is unlocked, and the
     * getInstance(true) call also runs initialize on the singleton as a side effect.
     */
    public static Boolean isKeyguardSecure(Context pContext)
    {
    	 Boolean bResult = true;
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    	{ //API16
    		KeyguardManager km = (KeyguardManager) pContext.getSystemService(Context.KEYGUARD_SERVICE) ;
    		if (km.isKeyguardSecure())
    		{
    			MNDLog.v(LOGTAG, "isKeyguardSecure() " + "KeyguardManager.isKeyguardSecure returned true");
                bResult = true;
    		}
    		else   		
    		{
    			MNDLog.v(LOGTAG, "isKeyguardSecure() " + "KeyguardManager.isKeyguardSecure returned false");
                bResult = false;
    		}
    	}
    	else
    	{
           NWDKeyStore keystore = NWDKeyStore.getInstance(true);
           KeyStoreManager keystoremngr = keystore.createAndroidKeyStoreMgr();
           
           if (keystoremngr != null)
           {
               if (keystoremngr.isUnlocked()) 
                   {
                       MNDLog.v(LOGTAG, "isKeyguardSecure() " + "KeyStoreManager.isUnlocked() returned true");
                       bResult = true;
                   }
               else   		
                   {
                       MNDLog.v(LOGTAG, "isKeyguardSecure() " + "KeyStoreManager.isUnlocked() returned false");
                       bResult = false;
                   }

           }
           else
           {
               MNDLog.e(LOGTAG, "isKeyguardSecure() " + "Failed to create KeyStoreManager");
               bResult = false;
           }

    	}
    	
    	return bResult ;
    }

    /**
     * Creates the singleton on first call and reruns initialize on every call, so a later call
     * with true can still switch key stores, while a later call with false changes nothing.
     */
    public static NWDKeyStore getInstance(boolean pUseAndroidKeyStoreIfAvailable)
    {
        if (m_Instance == null)
        {
            m_Instance = new NWDKeyStore();
        }
        m_Instance.initialize(pUseAndroidKeyStoreIfAvailable);
        return m_Instance;
    }

    /**
     * Null when no manager was set up, which is the case when SpongyCastle is missing.
     */
    public String encryptValue(String pValueToEncrypt, String pKeyAlias)
    {
        String lEncryptedValue = null;
        if (m_KeyStoreMgr != null)
        {
            lEncryptedValue = m_KeyStoreMgr.encryptValue(pValueToEncrypt, pKeyAlias);
        }
        return lEncryptedValue;
    }
    
    public String decryptValue(String pValueToDecrypt, String pKeyAlias)
    {
        String lDecryptedValue = null;
        if (m_KeyStoreMgr != null)
        {
            lDecryptedValue = m_KeyStoreMgr.decryptValue(pValueToDecrypt, pKeyAlias);
        }
        return lDecryptedValue;
    }
    
    /**
     * Below API 18 (JELLY_BEAN_MR2) this builds a PreJBKeyStoreManager, otherwise an
     * HBKeyStoreManager; each call builds a new instance.
     */
    private KeyStoreManager createAndroidKeyStoreMgr()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                ? new PreJBKeyStoreManager()
                : new HBKeyStoreManager();
    }

    /**
     * Makes the Java manager current and holds an Android manager for a later switch. If no Java
     * store was recorded and the Android store reports unlocked, the two fixed aliases are copied
     * from the Android store into the Java one and deleted from the Android store.
     */
    private void createJavaKeyStoreMgr()
    {
        // Read before the Java manager is constructed.
        boolean isPrevKeyStoreJava = isPreviousKeyStoreJava();
        m_KeyStoreMgr = new JavaKeyStoreManager();
        m_AndroidKeyStoreMgr = createAndroidKeyStoreMgr();
        if (false == isPrevKeyStoreJava && m_AndroidKeyStoreMgr.isUnlocked())
        {
            m_AndroidKeyStoreMgr.abolish(m_KeyStoreMgr);
        }
        
    }
    
    /**
     * Does nothing without SpongyCastle. On the first run, false selects the Java manager, and
     * true selects the Android manager when it is unlocked, first draining any recorded Java store
     * into it; otherwise it falls back to the Java manager. Later runs with true go to
     * toggleKeyStoreMgrIfRequired.
     */
    private void initialize(boolean pUseAndroidKeyStoreIfAvailable)
    {
        if (isSpongyCastlePackaged())
        {
            MNDLog.v(LOGTAG, "initialize(), pUseAndroidKeyStoreIfAvailable = " + pUseAndroidKeyStoreIfAvailable);

            /** 
             * First time with no keystore available. We will create either an Android or Java KeyStore manager
             * depending on if the Android KeyStore is available and if the Java KeyStore was used (previously).
             */
            if (m_KeyStoreMgr == null)
            {
                if (!pUseAndroidKeyStoreIfAvailable)
                {
                    createJavaKeyStoreMgr();
                }
                else
                {
                    m_KeyStoreMgr = createAndroidKeyStoreMgr();
                    if (m_KeyStoreMgr.isUnlocked())
                    {
                        //Use Android's KeyStore
                        if (isPreviousKeyStoreJava())
                        {
                            // This Java manager is built only so its keys can be moved out and
                            // deleted, and it is not kept.
                            KeyStoreManager javaKeyStoreMgr = new JavaKeyStoreManager();
                            javaKeyStoreMgr.abolish(m_KeyStoreMgr);
                        }
                    }
                    else
                    {
                        //Use the JavaKeyStore
                        createJavaKeyStoreMgr();
                    }
                }
            }
            /**
             * We have a keystore manager already and have been called again. Check if the Android KeyStore
             * has become unlocked and begin the move.
             */
            else if (pUseAndroidKeyStoreIfAvailable)
            {
                toggleKeyStoreMgrIfRequired();
            }
        }
}

    /** Check whether the SpongyCastle classes are available. */
    private boolean isSpongyCastlePackaged()
    {
        boolean isSpongyCastlePackaged = false;
        try
        {
            // Throws NoClassDefFoundError when the library is missing
            SHA512Digest digest = new SHA512Digest();
            // Reached only if SHA512Digest loaded; a missing library raises NoClassDefFoundError
            // on the line above.
            isSpongyCastlePackaged = true;
        }
        catch (NoClassDefFoundError lEx)
        {
            MNDLog.d(LOGTAG, "We do not have SpongyCastle libraries; nothing more to do");
        }
        return isSpongyCastlePackaged;
    }

    /** Check if the JavaKeyStore was previously used. */
    private boolean isPreviousKeyStoreJava()
    {
        // MODE_MULTI_PROCESS makes the preferences file reload so a value written by another
        // process is seen.
        SharedPreferences lSharedPreferences = SMSIMNDApplication.getContext().getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        // Only whether the key is present matters, not its value.
        return (lSharedPreferences.getString("prefs.key.keystore.name", null) != null)
                ? true
                : false;
    }
    
    /**
     * A held Android manager means the Java one is current: once it reports unlocked, keys move
     * into it and it becomes current. Otherwise the Android one is current. If it is locked, it is
     * parked in m_AndroidKeyStoreMgr and a new Java manager takes over without moving any keys. If
     * it is unlocked, any recorded Java store is drained into it.
     */
    private void toggleKeyStoreMgrIfRequired()
    {
        if (m_AndroidKeyStoreMgr != null)
        {
            /**
             * Our current keystore is the JavaKeyStore. Check if the Android Keystore has now been unlocked and
             * begin the move if it has.
             */
            MNDLog.v(LOGTAG, "Our current keystore is JavaKeyStore");
            if (m_AndroidKeyStoreMgr.isUnlocked())
            {
                MNDLog.v(LOGTAG, "The Android Keystore is now available...start the move");
                // The keys move before the swap so that abolish runs with the Java manager as the
                // source.
                m_KeyStoreMgr.abolish(m_AndroidKeyStoreMgr);
                m_KeyStoreMgr = m_AndroidKeyStoreMgr;
                m_AndroidKeyStoreMgr = null;
            }
        }
        else
        {
            /**
             * Our current keystore is the Android keystore. Check if the user has locked the Android Keystore and
             * fallback to JavaKeyStore if it is.
             */
            MNDLog.v(LOGTAG, "Our current keystore is Android's");
            if (!m_KeyStoreMgr.isUnlocked())
            {
                MNDLog.v(LOGTAG, "The Android Keystore is locked...fallback to JavaKeyStore");
                m_AndroidKeyStoreMgr = m_KeyStoreMgr;
                // No keys are copied on this fallback; the entries remain in the Android store.
                m_KeyStoreMgr = new JavaKeyStoreManager();
            }
            else
            {
                MNDLog.v(LOGTAG, "The Android Keystore is unlocked");
                if (isPreviousKeyStoreJava())
                {
                    /**
                     * There is an existing Java Keystore and we have become unlocked, so the Java Keystore
                     * needs to be moved.
                     */
                    MNDLog.v(LOGTAG, "We have an existing Java Keystore...start the move");
                    KeyStoreManager javaKeyStoreMgr = new JavaKeyStoreManager();
                    javaKeyStoreMgr.abolish(m_KeyStoreMgr);
                }
                // Keeps the rule that a null m_AndroidKeyStoreMgr means the Android manager is
                // current.
                m_AndroidKeyStoreMgr = null;
            }
        }
    }
}
