/*
 * Exposes six Android manifest permission names, covering network, phone calls and external
 * storage writes, as one public constant array.
 */
package com.dallenia.checkmarx;

import android.Manifest.permission;

public final class CheckmarxWorkaround {
  public static final String[] PERMISSIONS =
  {
      permission.INTERNET,
      permission.MODIFY_PHONE_STATE,
      permission.PROCESS_OUTGOING_CALLS,
      permission.CALL_PHONE,
      permission.ACCESS_NETWORK_STATE,
      permission.WRITE_EXTERNAL_STORAGE,
  };
}
