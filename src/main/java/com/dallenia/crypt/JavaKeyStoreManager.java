package com.dallenia.crypt;

import android.content.SharedPreferences;

import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Note: This class represents a KeyStore of the default
//       type that is persisted in a file, named by a
//       UUID, in the application's files directory.
class JavaKeyStoreManager extends KeyStoreManager {
  private static final String LOGTAG =
                              "MNDLOG_JAVA_JavaKeyStoreManager";

  private String m_WhoseName = null;

  private static final String REGEX_UUID =
      "([a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]" + "" + "{11})";
  private Pattern uuidPattern =
      Pattern.compile(REGEX_UUID);

  JavaKeyStoreManager() {
    MNDLog.v(LOGTAG, "Instantiating JavaKeyStoreManager()");
    initializeKeyStore();
  }

  @Override
  protected void abolish
      (KeyStoreManager pDestinationKeyStore) {
    // The base class runs first, and only then are the file and the saved name removed.
    super.abolish(pDestinationKeyStore);

    // Checking to ensure we haven't treated the
    // file being used for our keystore as some other 
    // file on the device. The string
    // representing our KeyStore file will only 
    // match a Universally Unique Identifier type 
    // of string!
    Matcher matcher =
        uuidPattern.matcher(m_WhoseName);

    // find() searches anywhere in the name, so any name containing a UUID-shaped part is accepted
    // as the keystore file.
    if (matcher.find() == false) {
      MNDLog.e(LOGTAG, "abolish() -> m_WhoseName "
          + "did not match a valid UUID.");
      // On a mismatch no file or preference is touched. Only the name held in memory is cleared.
      m_WhoseName = null;
    } else {
      File keystoreFile =
          new File(m_Context.getFilesDir(),
              m_WhoseName);

      if (keystoreFile.exists()
          && keystoreFile.delete() == false) {
        MNDLog.e(LOGTAG, "abolish() -> Failed to"
            + " delete keystore file!");
      }

      SharedPreferences sharedPref =
          m_Context.getSharedPreferences
              (Constants.PREFS_FILENAME, 4);
      // Without the saved name, the next initializeKeyStore() picks a fresh UUID and starts an
      // empty keystore.
      sharedPref.edit().remove
          (Constants.PREFS_KEY_KEYSTORE_NAME).commit();
    }
  }

  @Override
  protected void storeKeyPair
          (String pKeyAlias, PrivateKey pPrivateKey,
           Certificate[] pCertChain) {
    // After every stored pair the whole keystore is written back to its file, so the file always
    // mirrors memory.
    super.storeKeyPair(pKeyAlias, pPrivateKey,
        pCertChain);
    if (m_KeyStore == null) {
      return;
    }

    FileOutputStream keystoreStream = null;
    try {
      keystoreStream =
          UtilityFuncs.getInstance(m_Context)
              .openFileOutput(m_WhoseName, 4);
      if (keystoreStream != null) {
        // The keystore is written under the entries' password, which
        // protects its certificates and adds the integrity check.
        m_KeyStore.store(keystoreStream,
            ((KeyStore.PasswordProtection)
                m_ProtectionParameter).getPassword());
      }
    } catch (KeyStoreException e) {
      handleException(LOGTAG,
          "storeKeyPair()", e);
    } catch (NoSuchAlgorithmException e) {
      handleException(LOGTAG,
          "storeKeyPair()", e);
    } catch (CertificateException e) {
      handleException(LOGTAG,
          "storeKeyPair()", e);
    } catch (IOException e) {
      handleException(LOGTAG,
          "storeKeyPair()", e);
    } finally {
      if (keystoreStream != null) {
        try {
          keystoreStream.close();
        } catch (IOException e) {
          handleException(LOGTAG,
              "storeKeyPair()", e);
        }
      }
    }
  }

  private void initializeKeyStore() {
    SharedPreferences sharedPref =
        m_Context.getSharedPreferences
            (Constants.PREFS_FILENAME, 4);
    m_WhoseName =
        sharedPref.getString
            (Constants.PREFS_KEY_KEYSTORE_NAME,
                null);
    // A missing preference means there is no earlier keystore file to read.
    if (m_WhoseName == null) {
      // First run: name the keystore file with a
      // new UUID and remember it.
      m_WhoseName =
          UUID.randomUUID().toString();
      MNDLog.v(LOGTAG,
          "JavaKeyStoreManager.initialize"
              + "KeyStore() First Time Behaviour. "
              + "m_WhoseName: " + m_WhoseName);
      // commit() saves the name synchronously, before any keystore file exists, so later runs
      // reopen the same file.
      sharedPref.edit().putString
          (Constants.PREFS_KEY_KEYSTORE_NAME,
              m_WhoseName).commit();
    }

    // Note: The most empty of empty passwords will
    // be used on this KeyStore object and its file.
    m_ProtectionParameter =
        new KeyStore.PasswordProtection(
            "".toCharArray());

    FileInputStream keystoreStream = null;
    try {
      m_KeyStore =
          KeyStore.getInstance
              (KeyStore.getDefaultType());
      MNDLog.v(LOGTAG,
          "JavaKeyStoreManager() executing "
              + "'m_Context.openFileInput"
              + "(m_WhoseName)' and m_WhoseName: "
              + m_WhoseName);
      // On first run the file does not exist yet. That exception is only logged, and the stream
      // stays null.
      keystoreStream =
          m_Context.openFileInput(m_WhoseName);
    } catch (KeyStoreException e) {
      handleException(LOGTAG,
          "initializeKeyStore()", e);
    } catch (FileNotFoundException e) {
      MNDLog.v(LOGTAG,
          "initializeKeyStore(): File "
              + m_WhoseName + " does not exist!");
    }

    try {
      // The load uses the password the file was written under, so its certificates are read back
      // and its integrity is checked. A file written under a null password reads the same.
      if (m_KeyStore != null) {
        MNDLog.v(LOGTAG,
            "JavaKeyStoreManager() executing "
                + "'m_KeyStore.load(keystoreStream,"
                + " password)'...");

        // Loads the persisted keystore file when it
        // was opened; a null stream leaves an empty
        // keystore.
        m_KeyStore.load(keystoreStream,
            ((KeyStore.PasswordProtection)
                m_ProtectionParameter).getPassword());
      }
    } catch (NoSuchAlgorithmException e) {
      handleException(LOGTAG,
          "initializeKeyStore()", e);
    } catch (CertificateException e) {
      handleException(LOGTAG,
          "initializeKeyStore()", e);
    } catch (IOException e) {
      handleException(LOGTAG,
          "initializeKeyStore()", e);
    } finally {
      // The stream is closed whether or not the load succeeded.
      if (keystoreStream != null) {
        try {
          MNDLog.v(LOGTAG,
              "JavaKeyStoreManager() executing "
                  + "keystoreStream.close()");
          keystoreStream.close();
        } catch (IOException e) {
          handleException(LOGTAG,
              "initializeKeyStore()", e);
        }
      }
    }
  }
}
