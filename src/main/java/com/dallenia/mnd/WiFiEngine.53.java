package com.dallenia.mnd;

import com.dallenia.nwd.log.MNDLog;

/**
 * Records connection-phase durations from per-state timestamps. A stamp of zero is treated as a
 * state never reached.
 */
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler
{
   /**
    * After ResetParams each duration is -1, meaning not yet measured. measureAssociationTime may
    * store -2 instead, meaning ASSOCIATING was never stamped.
    */
   public static class ConnectionAnalytics {
      /**
       * This field is static, so it is shared by every ConnectionAnalytics instance. ResetParams
       * on any one instance sets it to INVALID for all of them, and measureConnectionTimes and
       * getLastConnectivityError on every instance read the same value.
       */
      private static String lastConnectionState;

      private int offloaded = 0;

      private int associationTime;
      private int authenticationTime;
      private int obtainingIpAddressTime;
      private int networkConnectTime;
      private int internetDetectionTime;
      private int captivePortalDurationTime;
      private int wisprAuthenticationTime;
      private String bssLastConnectionState;
      private int bssAssociationTime;
      private int bssLoginTimeForCaptivePortal;
      private int bssLoginTimeForInternetDetection;
      /**
       * Both arrays must already hold at least STATE.values().length entries. ResetParams,
       * ResetTimeCopyAndError and CopyTimeAndErrorData index them up to that bound, and throw
       * NullPointerException or ArrayIndexOutOfBoundsException otherwise.
       */
      private long[] time;
      private long[] timeCopy;
      private boolean isAuthenticationError;
      private boolean isAuthenticationErrorCopy;
      public void setObtainingIpAddressTime(int obtainingIpAddressTime) {
         this.obtainingIpAddressTime = obtainingIpAddressTime;
         MNDLog.v("MNDLOG_JAVA_WIFI","[NORTHWIND_KPI] ConnectionAnalytics::setObtainingIpAddressTime(" + obtainingIpAddressTime + ")");
     }
      public int getAuthenticationTime() {
         return authenticationTime;
     }

     public void setAuthenticationTime(int authenticationTime) {
         this.authenticationTime = authenticationTime;
         MNDLog.v("MNDLOG_JAVA_WIFI","[NORTHWIND_KPI] ConnectionAnalytics::setAuthenticationTime(" + authenticationTime + ")");
     }

     public int getNetworkConnectTime() {
         return networkConnectTime;
     }

     public void setNetworkConnectTime(int networkConnectTime) {
         this.networkConnectTime = networkConnectTime;
         MNDLog.v("MNDLOG_JAVA_WIFI","[NORTHWIND_KPI] ConnectionAnalytics::setNetworkConnectTime(" + networkConnectTime + ")");
     }

     public int getInternetDetectionTime() {
         return internetDetectionTime;
     }

     public void setInternetDetectionTime(int internetDetectionTime) {
         this.internetDetectionTime = internetDetectionTime;
         MNDLog.v("MNDLOG_JAVA_WIFI","[NORTHWIND_KPI] ConnectionAnalytics::setInternetDetectionTime(" + internetDetectionTime + ")");
     }

     public int getWisprAuthenticationTime() {
         return wisprAuthenticationTime;
     }

     public void setWisprAuthenticationTime(int wisprAuthenticationTime) {
         this.wisprAuthenticationTime = wisprAuthenticationTime;
         MNDLog.v("MNDLOG_JAVA_WIFI","[NORTHWIND_KPI] ConnectionAnalytics::setWisprAuthenticationTime(" + wisprAuthenticationTime + ")");
     }

     public String getBssLastConnectionState() {
         return bssLastConnectionState;
     }

     public void setBssLastConnectionState(String bssLastConnectionState) {
         this.bssLastConnectionState = bssLastConnectionState;
         MNDLog.v("MNDLOG_JAVA_WIFI","[NORTHWIND_KPI] ConnectionAnalytics::setBssLastConnectionState(" + bssLastConnectionState + ")");
     }

     public int getBssAssociationTime() {
         return bssAssociationTime;
     }

     public void setBssAssociationTime(int bssAssociationTime) {
         this.bssAssociationTime = bssAssociationTime;
         MNDLog.v("MNDLOG_JAVA_WIFI","[NORTHWIND_KPI] BssAnalytics::setBssAssociationTime(" + bssAssociationTime + ")");
     }

     public int getBssLoginTimeForCaptivePortal() {
         return bssLoginTimeForCaptivePortal;
     }

     public void setBssLoginTimeForCaptivePortal(int bssLoginTimeForCaptivePortal) {
         this.bssLoginTimeForCaptivePortal = bssLoginTimeForCaptivePortal;
         MNDLog.v("MNDLOG_JAVA_WIFI","[NORTHWIND_KPI] ConnectionAnalytics::setBssLoginTimeForCaptivePortal(" + bssLoginTimeForCaptivePortal + ")");
     }

     public int getBssLoginTimeForInternetDetection() {
         return bssLoginTimeForInternetDetection;
     }

     public void setBssLoginTimeForInternetDetection(int bssLoginTimeForInternetDetection) {
         this.bssLoginTimeForInternetDetection = bssLoginTimeForInternetDetection;
         MNDLog.v("MNDLOG_JAVA_WIFI","[NORTHWIND_KPI] ConnectionAnalytics::setBssLoginTimeForInternetDetection(" + bssLoginTimeForInternetDetection + ")");
     }

     /**
      * offloaded is set to 0 by ResetParams. Any other value comes only from setOffloaded.
      */
     public int getOffloaded() {
         MNDLog.v("MNDLOG_JAVA_WIFI","[NWD-2012] ConnectionAnalytics::getOffloaded returning " + offloaded);
         return offloaded;
      }
      public void setOffloaded(int offloadedInfo) {
         MNDLog.v("MNDLOG_JAVA_WIFI","[NWD-2012] ConnectionAnalytics::setOffloaded " + offloadedInfo);
         offloaded = offloadedInfo;
      }
      void setCaptivePortalDurationTime(int duration) {
         this.captivePortalDurationTime = duration;
         MNDLog.v("MNDLOG_JAVA_WIFI", "ConnectionAnalytics():" + " captivePortalDurationTime = " + duration);
     }
      int getCaptivePortalDurationTime() {
          return this.captivePortalDurationTime;
      }

     /* Measures the times of the intermediate states reached up to the last connection state */
     public void measureConnectionTimes() {
        // STATE.valueOf throws IllegalArgumentException when lastConnectionState names no STATE
        // constant, and NullPointerException when it is null. After ResetParams it holds INVALID,
        // which reaches the default branch, so nothing is measured.
        STATE state = STATE.valueOf(lastConnectionState);
        switch(state) {
        case ASSOCIATING:
            /* DO NOTHING */
            break;
        case ASSOCIATED:
        case FOUR_WAY_HANDSHAKE:
        case GROUP_HANDSHAKE:
        case SUPPLICANT_AUTHENTICATING:
            measureAssociationTime();
            break;
        case COMPLETED:
            measureAssociationTime();
            measureAuthenticationTime();
            break;
        case OBTAINING_IP_ADDRESS:
            measureAssociationTime();
            measureAuthenticationTime();
            /* ObtainingIP(DHCP) Time measurement is done in CONNECTED state */
            break;
        // Association and authentication are measured here as well, so a jump straight from
        // COMPLETED still fills them in.
        case CONNECTED:
            /* In case direct transition from COMPLETED to CONNECTED state,
              * just ignoring the time taken for ObtainingIP state */
            measureAssociationTime();
            measureAuthenticationTime();
            measureObtainingIpAddressTime();
            measureNetworkConnectTime();
            break;
        case NWD_CAPTIVE_PORTAL_RESULT:
            measureAssociationTime();
            measureAuthenticationTime();
            measureObtainingIpAddressTime();
            measureNetworkConnectTime();
            /* Internet Detection measured in LOGIN_COMPLETE state */
            break;
        case LOGIN_COMPLETE:
            measureAssociationTime();
            measureAuthenticationTime();
            measureObtainingIpAddressTime();
            measureNetworkConnectTime();
            measureInternetDetectionTime();
            measureCaptivePortalDurationTime ();
            break;
        default:
           /* No time measured for rest of the states */
           break;
        }
        MNDLog.v("MNDLOG_JAVA_WIFI", " lastConnectionState: " + state +
           " associationTime: " + associationTime+ " authenticationTime: " + authenticationTime+
           " obtainingIpAddressTime: " + obtainingIpAddressTime+ " networkConnectTime: " +networkConnectTime+
           " internetDetectionTime: " + internetDetectionTime + " wisprAuthenticationTime: " + wisprAuthenticationTime);
        MNDLog.v("MNDLOG_JAVA_WIFI", "captivePortalDurationTime: " + captivePortalDurationTime);
     }
     /**
      * The branches run in state order, so the first state stamped later than ASSOCIATING decides
      * the result. For example, ASSOCIATING at 1000 and ASSOCIATED at 1250 gives 250 even if
      * COMPLETED is also stamped. If ASSOCIATING is stamped but no listed state is later, both
      * fields keep their previous values.
      */
     public void measureAssociationTime() {
        if (getTimeForState(STATE.ASSOCIATING) != 0 && getTimeForState(STATE.ASSOCIATED) > getTimeForState(STATE.ASSOCIATING))
        {
            /* Fall through scenario when last state was ASSOCIATED */
            setAssociationTime((int) (getTimeForState(STATE.ASSOCIATED) - getTimeForState(STATE.ASSOCIATING)));
            setBssAssociationTime((int) (getTimeForState(STATE.ASSOCIATED) - getTimeForState(STATE.ASSOCIATING)));
        }
        else if (getTimeForState(STATE.ASSOCIATING) != 0 && getTimeForState(STATE.FOUR_WAY_HANDSHAKE) > getTimeForState(STATE.ASSOCIATING))
        {
            /* Fall through scenario when last state was FOUR_WAY_HANDSHAKE */
            setAssociationTime((int) (getTimeForState(STATE.FOUR_WAY_HANDSHAKE) - getTimeForState(STATE.ASSOCIATING)));
            setBssAssociationTime((int) (getTimeForState(STATE.FOUR_WAY_HANDSHAKE) - getTimeForState(STATE.ASSOCIATING)));
        }
        else if (getTimeForState(STATE.ASSOCIATING) != 0 && getTimeForState(STATE.GROUP_HANDSHAKE) > getTimeForState(STATE.ASSOCIATING))
        {
            /* Fall through scenario when last state was GROUP_HANDSHAKE */
            setAssociationTime((int) (getTimeForState(STATE.GROUP_HANDSHAKE) - getTimeForState(STATE.ASSOCIATING)));
            setBssAssociationTime((int) (getTimeForState(STATE.GROUP_HANDSHAKE) - getTimeForState(STATE.ASSOCIATING)));
        }
        else if (getTimeForState(STATE.ASSOCIATING) != 0 && getTimeForState(STATE.COMPLETED) > getTimeForState(STATE.ASSOCIATING))
        {
            /*
                Scenarios for fall-through states or a normal connection workflow
                - Last state was COMPLETED
                - Last state was OBTAINING_IP_ADDRESS
                - Last state was CONNECTED, pre-empted from OBTAINING_IP_ADDRESS
            */
            setAssociationTime((int) (getTimeForState(STATE.COMPLETED) - getTimeForState(STATE.ASSOCIATING)));
            setBssAssociationTime((int) (getTimeForState(STATE.COMPLETED) - getTimeForState(STATE.ASSOCIATING)));
        }
        else if (getTimeForState(STATE.ASSOCIATING) == 0)
        {
            /* When no association request has yet been sent */
            MNDLog.d("MNDLOG_JAVA_WIFI", "@NWD-1876 No prior Associating state");
            // -2 keeps "ASSOCIATING never stamped" apart from the -1 "not measured" value set by
            // ResetParams.
            setAssociationTime(-2);
            setBssAssociationTime(-2);
        }
     }
     /**
      * The start point is the earliest stamped handshake state that precedes COMPLETED. If none
      * matches, authenticationTime keeps its previous value.
      */
     public void measureAuthenticationTime() {
        if (getTimeForState(STATE.ASSOCIATED) != 0 && getTimeForState(STATE.COMPLETED) > getTimeForState(STATE.ASSOCIATED))
        {
            /* Fall through scenario when last state was ASSOCIATED */
            setAuthenticationTime((int) (getTimeForState(STATE.COMPLETED) - getTimeForState(STATE.ASSOCIATED)));
        }
        else if (getTimeForState(STATE.FOUR_WAY_HANDSHAKE) != 0 && getTimeForState(STATE.COMPLETED) > getTimeForState(STATE.FOUR_WAY_HANDSHAKE))
        {
            /* Fall through scenario when last state was FOUR_WAY_HANDSHAKE */
            setAuthenticationTime((int) (getTimeForState(STATE.COMPLETED) - getTimeForState(STATE.FOUR_WAY_HANDSHAKE)));
        }
        else if (getTimeForState(STATE.GROUP_HANDSHAKE) != 0 && getTimeForState(STATE.COMPLETED) > getTimeForState(STATE.GROUP_HANDSHAKE))
        {
            /* Fall through scenario when last state was GROUP_HANDSHAKE */
            setAuthenticationTime((int) (getTimeForState(STATE.COMPLETED) - getTimeForState(STATE.GROUP_HANDSHAKE)));
        }
        else if (getTimeForState(STATE.COMPLETED) != 0 && getTimeForState(STATE.COMPLETED) >= getTimeForState(STATE.COMPLETED))
        {
            setAuthenticationTime((int) (getTimeForState(STATE.COMPLETED) - getTimeForState(STATE.COMPLETED)));
        }
     }
     /**
      * Measured only when OBTAINING_IP_ADDRESS was stamped. A direct COMPLETED to CONNECTED path
      * leaves the previous value, which is -1 after ResetParams.
      */
     public void measureObtainingIpAddressTime() {
        if ((getTimeForState(STATE.OBTAINING_IP_ADDRESS) != 0) && (getTimeForState(STATE.CONNECTED) > getTimeForState(STATE.OBTAINING_IP_ADDRESS)))
            setObtainingIpAddressTime((int) (getTimeForState(STATE.CONNECTED) - getTimeForState(STATE.OBTAINING_IP_ADDRESS)));
     }
        /* measure and save time up to CONNECTED from the earliest recorded state */
     public void measureNetworkConnectTime() {
        // The earliest stamped state wins, so the result covers the longest recorded span. Only
        // the COMPLETED branch uses >=, so equal CONNECTED and COMPLETED stamps give 0. Equal
        // stamps on an earlier state fall through to the next branch.
        if (getTimeForState(STATE.ASSOCIATING) != 0 && getTimeForState(STATE.CONNECTED) > getTimeForState(STATE.ASSOCIATING))
        {
            // The long difference is narrowed to int. A gap beyond Integer.MAX_VALUE would wrap.
            setNetworkConnectTime((int) (getTimeForState(STATE.CONNECTED) - getTimeForState(STATE.ASSOCIATING)));
        }
        else if (getTimeForState(STATE.ASSOCIATED) != 0 && getTimeForState(STATE.CONNECTED) > getTimeForState(STATE.ASSOCIATED))
        {
            setNetworkConnectTime((int) (getTimeForState(STATE.CONNECTED) - getTimeForState(STATE.ASSOCIATED)));
        }
        else if (getTimeForState(STATE.FOUR_WAY_HANDSHAKE) != 0 && getTimeForState(STATE.CONNECTED) > getTimeForState(STATE.FOUR_WAY_HANDSHAKE))
        {
            setNetworkConnectTime((int) (getTimeForState(STATE.CONNECTED) - getTimeForState(STATE.FOUR_WAY_HANDSHAKE)));
        }
        else if (getTimeForState(STATE.GROUP_HANDSHAKE) != 0 && getTimeForState(STATE.CONNECTED) > getTimeForState(STATE.GROUP_HANDSHAKE))
        {
            setNetworkConnectTime((int) (getTimeForState(STATE.CONNECTED) - getTimeForState(STATE.GROUP_HANDSHAKE)));
        }
        else if (getTimeForState(STATE.COMPLETED) != 0 && getTimeForState(STATE.CONNECTED) >= getTimeForState(STATE.COMPLETED))
        {
            setNetworkConnectTime((int) (getTimeForState(STATE.CONNECTED) - getTimeForState(STATE.COMPLETED)));
        }
     }
        /* measure and save total time from ASSOCIATING to NWD_CAPTIVE_PORTAL_RESULT */
     public void measureBssLoginTimeForCaptivePortal() {
        // Same earliest-state-first order as measureNetworkConnectTime, ending at
        // NWD_CAPTIVE_PORTAL_RESULT instead of CONNECTED.
        if (getTimeForState(STATE.ASSOCIATING) != 0 && getTimeForState(STATE.NWD_CAPTIVE_PORTAL_RESULT) > getTimeForState(STATE.ASSOCIATING))
        {
            setBssLoginTimeForCaptivePortal ((int) (getTimeForState(STATE.NWD_CAPTIVE_PORTAL_RESULT) - getTimeForState(STATE.ASSOCIATING)));
        }
        else if (getTimeForState(STATE.ASSOCIATED) != 0 && getTimeForState(STATE.NWD_CAPTIVE_PORTAL_RESULT) > getTimeForState(STATE.ASSOCIATED))
        {
            setBssLoginTimeForCaptivePortal ((int) (getTimeForState(STATE.NWD_CAPTIVE_PORTAL_RESULT) - getTimeForState(STATE.ASSOCIATED)));
        }
        else if (getTimeForState(STATE.FOUR_WAY_HANDSHAKE) != 0 && getTimeForState(STATE.NWD_CAPTIVE_PORTAL_RESULT) > getTimeForState(STATE.FOUR_WAY_HANDSHAKE))
        {
            setBssLoginTimeForCaptivePortal ((int) (getTimeForState(STATE.NWD_CAPTIVE_PORTAL_RESULT) - getTimeForState(STATE.FOUR_WAY_HANDSHAKE)));
        }
        else if (getTimeForState(STATE.GROUP_HANDSHAKE) != 0 && getTimeForState(STATE.NWD_CAPTIVE_PORTAL_RESULT) > getTimeForState(STATE.GROUP_HANDSHAKE))
        {
            setBssLoginTimeForCaptivePortal ((int) (getTimeForState(STATE.NWD_CAPTIVE_PORTAL_RESULT) - getTimeForState(STATE.GROUP_HANDSHAKE)));
        }
        else if (getTimeForState(STATE.COMPLETED) != 0 &&  getTimeForState(STATE.NWD_CAPTIVE_PORTAL_RESULT) >= getTimeForState(STATE.COMPLETED))
        {
            setBssLoginTimeForCaptivePortal ((int) (getTimeForState(STATE.NWD_CAPTIVE_PORTAL_RESULT) - getTimeForState(STATE.COMPLETED)));
        }
     }
        /* measure and save total time from NWD_CAPTIVE_PORTAL_RESULT to LOGIN_COMPLETE */
     public void measureInternetDetectionTime() {
        // Both stamps are required, and LOGIN_COMPLETE must be strictly later, or
        // internetDetectionTime keeps its previous value.
        if (getTimeForState(STATE.NWD_CAPTIVE_PORTAL_RESULT) != 0 && getTimeForState(STATE.LOGIN_COMPLETE) > getTimeForState(STATE.NWD_CAPTIVE_PORTAL_RESULT)) {
            setInternetDetectionTime ((int) (getTimeForState(STATE.LOGIN_COMPLETE) - getTimeForState(STATE.NWD_CAPTIVE_PORTAL_RESULT)));
        }
     }

     void measureCaptivePortalDurationTime () {
         // Spans COMPLETED to LOGIN_COMPLETE. For example, 5000 and 9200 give 4200. Without both
         // stamps the field is left unchanged.
         if (getTimeForState(STATE.COMPLETED) != 0 && getTimeForState(STATE.LOGIN_COMPLETE) > getTimeForState(STATE.COMPLETED)) {
             setCaptivePortalDurationTime ((int) (getTimeForState(STATE.LOGIN_COMPLETE) - getTimeForState(STATE.COMPLETED)));
         }
     }

        /* measure and save total time from Associating to LOGIN_COMPLETE */
     public void measureBssLoginTimeForInternetDetection() {
        // Same earliest-state-first order, ending at LOGIN_COMPLETE. Only the COMPLETED branch
        // accepts equal stamps.
        if (getTimeForState(STATE.ASSOCIATING) != 0 && getTimeForState(STATE.LOGIN_COMPLETE) > getTimeForState(STATE.ASSOCIATING))
        {
            setBssLoginTimeForInternetDetection ((int) (getTimeForState(STATE.LOGIN_COMPLETE) - getTimeForState(STATE.ASSOCIATING)));
        }
        else if (getTimeForState(STATE.ASSOCIATED) != 0 && getTimeForState(STATE.LOGIN_COMPLETE) > getTimeForState(STATE.ASSOCIATED))
        {
            setBssLoginTimeForInternetDetection ((int) (getTimeForState(STATE.LOGIN_COMPLETE) - getTimeForState(STATE.ASSOCIATED)));
        }
        else if (getTimeForState(STATE.FOUR_WAY_HANDSHAKE) != 0 && getTimeForState(STATE.LOGIN_COMPLETE) > getTimeForState(STATE.FOUR_WAY_HANDSHAKE))
        {
            setBssLoginTimeForInternetDetection ((int) (getTimeForState(STATE.LOGIN_COMPLETE) - getTimeForState(STATE.FOUR_WAY_HANDSHAKE)));
        }
        else if (getTimeForState(STATE.GROUP_HANDSHAKE) != 0 && getTimeForState(STATE.LOGIN_COMPLETE) > getTimeForState(STATE.GROUP_HANDSHAKE))
        {
            setBssLoginTimeForInternetDetection ((int) (getTimeForState(STATE.LOGIN_COMPLETE) - getTimeForState(STATE.GROUP_HANDSHAKE)));
        }
        else if (getTimeForState(STATE.COMPLETED) != 0 && getTimeForState(STATE.LOGIN_COMPLETE) >= getTimeForState(STATE.COMPLETED))
        {
            setBssLoginTimeForInternetDetection ((int) (getTimeForState(STATE.LOGIN_COMPLETE) - getTimeForState(STATE.COMPLETED)));
        }
     }
     /**
      * CONNECTED and LOGIN_COMPLETE return success text, and every other listed state returns a
      * failure text. A STATE constant added without a case here reaches the default branch and
      * throws.
      */
     public String getLastConnectivityError() {
     STATE state = STATE.valueOf(lastConnectionState);
        switch(state) {
       case ASSOCIATING:
           return "Failed in ASSOCIATING state";
       case ASSOCIATED:
           return "Failed in ASSOCIATED state";
       case FOUR_WAY_HANDSHAKE:
           return "Failed in FOUR_WAY_HANDSHAKE state";
       case GROUP_HANDSHAKE:
           return "Failed in GROUP_HANDSHAKE state";
       case SUPPLICANT_AUTHENTICATING:
           return "Failed in AUTHENTICATING supplicant state";
       case COMPLETED:
           return "Failed in COMPLETED state";
       case OBTAINING_IP_ADDRESS:
           return "Failed in OBTAINING_IP_ADDRESS state";
       case CONNECTED:
           return "Successfull in CONNECTED state";
      case NWD_CAPTIVE_PORTAL_RESULT:
            return "Failed in NWD_CAPTIVE_PORTAL_RESULT state";
      case LOGIN_COMPLETE:
            return "Success in LOGIN_COMPLETE state";
       case INVALID:
           return "Failed in INVALID state";
       case UNINITIALIZED:
           return "Failed in UNINITIALIZED state";
       case INACTIVE:
           return "Failed in INACTIVE state";
       case INTERFACE_DISABLED:
           return "Failed in INTERFACE_DISABLED state";
       case SUPPLICANT_SCANNING:
           return "Failed in SCANNING supplicant state";
       case DETAILED_SCANNING:
           return "Failed in SCANNING detailed state";
       case DETAILED_AUTHENTICATING:
           return "Failed in AUTHENTICATING detailed state";
       case IDLE:
           return "Failed in IDLE state";
       case CONNECTING:
           return "Failed in CONNECTING state";
       case VERIFYING_POOR_LINK:
           return "Failed in VERIFYING_POOR_LINK state";
       case FAILED:
           return "Failed in FAILED state";
       case CAPTIVE_PORTAL_CHECK:
           return "Failed in CAPTIVE_PORTAL_CHECK state";
       case SUSPENDED:
           return "Failed in SUSPENDED state";
       case BLOCKED:
           return "Failed in BLOCKED state";
       case DISCONNECTING:
           return "Failed in DISCONNECTING state";
       case SUPPLICANT_DISCONNECTED:
           return "Failed in DISCONNECTED supplicant state";
       case DETAILED_DISCONNECTED:
           return "Failed in DISCONNECTED detailed state";
       case DORMANT:
           return "Failed in DORMANT state";
       case CONNECT_REQUEST:
           return "Failed in CONNECT_REQUEST state";
       case DISCONNECT_REQUEST:
           return "Failed in DISCONNECT_REQUEST state";
       default:
           throw new IllegalArgumentException("Can't yet handle " + state);
        }
     }
     /**
      * Clears the live timestamps and the error flag, but not timeCopy or
      * isAuthenticationErrorCopy. Call CopyTimeAndErrorData first if the previous attempt must be
      * kept.
      */
     public void ResetParams() {
        // Setting INVALID keeps the STATE.valueOf calls from failing after a reset.
        lastConnectionState = STATE.INVALID.toString();
        associationTime = -1;
        authenticationTime = -1;
        obtainingIpAddressTime = -1;
        networkConnectTime = -1;
        internetDetectionTime = -1;
        wisprAuthenticationTime = -1;
        bssLastConnectionState = STATE.INVALID.toString();
        bssAssociationTime = -1;
        bssLoginTimeForCaptivePortal = -1;
        bssLoginTimeForInternetDetection = -1;
        for (int i = 0; i < STATE.values().length; i++) {
           time[i] = 0;
        }
        isAuthenticationError = false;
        offloaded = 0;
     }
     /**
      * Clears only the snapshot; the live time array and error flag are left as they are.
      */
     public void ResetTimeCopyAndError() {
        for (int i = 0; i < STATE.values().length; i++) {
           timeCopy[i] = 0L;
        }
        isAuthenticationErrorCopy = false;
     }
     /**
      * Copies element by element into timeCopy, so a later ResetParams, which writes zeros into
      * time, leaves the snapshot as it was.
      */
     public void CopyTimeAndErrorData() {
        for (int i = 0; i < STATE.values().length; i++) {
           timeCopy[i] = time[i];
        }
        isAuthenticationErrorCopy = isAuthenticationError;
     }

   }
}
