/*
 * Manages RSA key pairs in the Android system keystore through the AndroidKeyStore provider,
 * building on the shared KeyStoreManager base. The constructor obtains and loads that keystore
 * into m_KeyStore. generateAndStoreKeys fetches a generator from the same provider and then relies
 * on the inherited generateKeyPair, while getKeySpec fills m_KeyParameterSpec for an alias.
 * isUnlocked probes the keystore by creating a throwaway key pair and deleting it. Checked
 * exceptions go to handleException instead of being thrown.
 */
package com.dallenia.crypt;

import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import com.dallenia.nwd.log.MNDLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

// Note: This class is backed by the "AndroidKeyStore"
//       provider. Key pair specs for it are only built
//       on Android API 18 and higher.
class HBKeyStoreManager extends KeyStoreManager {
  private static final String LOGTAG =
                                  "MNDLOG_JAVA_HBKeyStoreManager";
  private static final String PROVIDER_NAME =
                                          "AndroidKeyStore";

  HBKeyStoreManager() {
    MNDLog.v(LOGTAG, "Instantiating HBKeyStoreManager()");
    initializeKeyStore();
  }

  @Override
  protected boolean generateAndStoreKeys
      (String pKeyAlias) {
    try {
      m_KeyPairGenerator =
          KeyPairGenerator.getInstance
              (Constants.ALGORITHM_NAME,
                  PROVIDER_NAME);
    } catch (NoSuchAlgorithmException e) {
      handleException(LOGTAG,
          "generateAndStoreKeys()", e);
    } catch (NoSuchProviderException e) {
      handleException(LOGTAG,
          "generateAndStoreKeys()", e);
    }

    // Success is reported only when the inherited generateKeyPair returns a non-null result.
    return (generateKeyPair(pKeyAlias)
        != null);
  }

  @Override
  protected void getKeySpec
      (String pKeyAlias) {
    // A null or empty alias is rejected after logging, leaving m_KeyParameterSpec as it was.
    if (pKeyAlias == null
        || pKeyAlias.isEmpty() == true) {
      MNDLog.e(LOGTAG, "getKeySpec(), pKeyAlias "
          + "is invalid!");
      return;
    }

    Calendar validityCalendar =
        Calendar.getInstance();
    Date timeNow =
        validityCalendar.getTime();
    // timeNow is captured before the calendar is advanced, so the certificate is valid from now
    // until exactly one calendar year later.
    validityCalendar.add(Calendar.YEAR, 1);

    // Below API 18 KeyPairGeneratorSpec is unavailable, so no spec is built and m_KeyParameterSpec
    // keeps its previous value.
    if (android.os.Build.VERSION.SDK_INT >= 18) {
      // The serial is pre-incremented, so if m_SerialNumber is 0 this spec gets serial 1 and the
      // next call gets 2.
      m_KeyParameterSpec =
          new KeyPairGeneratorSpec.Builder
              (m_Context).setAlias(pKeyAlias)
              .setSubject
                  (new X500Principal
                      (getSubjectStringForCertificate
                          (pKeyAlias)))
              .setSerialNumber
                  (BigInteger.valueOf
                      (++m_SerialNumber))
              .setStartDate(timeNow)
              .setEndDate
                  (validityCalendar.getTime())
              .setEncryptionRequired().build();
    }
  }

  private void initializeKeyStore() {
    try {
      m_KeyStore = KeyStore.getInstance
          (PROVIDER_NAME);

      if (m_KeyStore != null) {
        // Note: The Android Credential Storage
        // system is loaded by passing "null" for
        // the load parameter.
        m_KeyStore.load(null);
      }
    } catch (KeyStoreException e) {
      handleException(LOGTAG,
          "initializeKeyStore()", e);
    } catch (FileNotFoundException e) {
      handleException(LOGTAG,
          "initializeKeyStore()", e);
    } catch (NoSuchAlgorithmException e) {
      handleException(LOGTAG,
          "initializeKeyStore()", e);
    } catch (CertificateException e) {
      handleException(LOGTAG,
          "initializeKeyStore()", e);
    } catch (IOException e) {
      handleException(LOGTAG,
          "initializeKeyStore()", e);
    }
  }

  @Override
  protected boolean isUnlocked() {
    // The probe uses LOGTAG as a scratch alias; a successful generation shows keys can be stored,
    // and the entry is then deleted so no probe key remains.
    boolean retValue = generateAndStoreKeys(LOGTAG);

    if (retValue) {
      try {
        if (m_KeyStore != null) {
          m_KeyStore.deleteEntry(LOGTAG);
        }
      } catch (KeyStoreException e) {
        handleException(LOGTAG,
            "initializeKeyStore()", e);
      }
    }

    return retValue;
  }
}
