package com.dallenia.crypt;

public class Constants {
  public static final String KEY_ALIAS_PFX = "key.alias.pfx";
  public static final String KEY_ALIAS_UID = "key.alias.uid";
  public static final String KEY_ALIAS_PID = "key.alias.pid";

  /**
   * Preference key under which the keystore file's UUID name is saved.
   */
  static final String PREFS_KEY_KEYSTORE_NAME = "prefs.key.keystore.name";
  /**
   * Preference file that holds the keystore name.
   */
  static final String PREFS_FILENAME = "netwise_preferences";

  // Algorithm used to generate the key pairs kept in the keystores.
  static final String ALGORITHM_NAME = "RSA";
}
