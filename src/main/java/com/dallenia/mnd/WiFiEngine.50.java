package com.dallenia.mnd;

import android.os.Message;
import android.os.SystemClock;
import com.dallenia.analytics.Data.RSSIHistogram;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Tracks Wi-Fi BSS sessions. BSSSTART and BSSEND events are sent strictly in alternation, and
 * per-BSS RSSI, throughput and byte counters are reset at each BSSEND.
 */
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {
  private long m_BssConnectedStartTime;
  private ConnectionAnalytics m_ConnectionAnalytics;
  private ConnectionAnalytics m_BssAnalytics;
  private RSSIHistogram m_RssiHistogram = new RSSIHistogram();
  private BSSItem m_BSSItem;
  private BSSItem.BSSType m_ExpectedBSSType;
  private boolean m_bBSSIDModeOTA;

  private CSEvent csSavedConnectionNotifyEventForBSS;

  /**
   * Builds a BSSItem from a connection event. Fields are filled from live radio queries first,
   * then adjusted by state: roaming, connected or disconnected.
   */
  private BSSItem PopulateBSSData(BSSItem.BSSType eType, CSEvent connectionevent) {
    // The "state" string is dereferenced without a check, so every event passed here must carry
    // one. m_BssAnalytics and m_BSSItem must also be set before this is called.
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557] PopulateBSSData[1] ENTER and state is "+ connectionevent.GetString("state"));
    BSSItem biItem = new BSSItem();

    String mobileequipmentid = "";
    String connectedwifissid = "";
    String connectedwifibssidTo = "";
    String connectedwifibssidFrom = "";
    String radiomgmteventid = "";
    String technologysignalstrength = "";
    String connectionState = "";
    String security = "";

    int channelfreq = 0;
    int linkspeed = 0;
    int associationtime = 0;
    int logintime = 0;
    int channelwidth = 0;
    int error = 0;

    radiomgmteventid = MNDProxy.GetRadioMgtSessionID(1);
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557] PopulateBSSData[1] radiomgmteventid is " + radiomgmteventid);

    technologysignalstrength =
      Integer.toString(GetRSSIForBSSID(connectionevent.GetString("bssid")));

    channelfreq = getConnectedChannelFrequency();
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557] PopulateBSSData[1] channelfreq is " + channelfreq);

    channelwidth = getConnectedChannelWidth();
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557] PopulateBSSData[1] channelwidth is " + channelwidth);

    linkspeed = GetCurrentLinkSpeed();
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557] PopulateBSSData[1] linkspeed is " + linkspeed);

    associationtime = m_BssAnalytics.getBssAssociationTime();
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557] PopulateBSSData[1] m_ConnectionAnalytics is " + associationtime);

    logintime = m_BSSItem.GetLogintime();
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557] PopulateBSSData[1] m_BssAnalytics login time is " + logintime);

    mobileequipmentid = MNDProxy.GetDeviceUID(m_service);
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557] PopulateBSSData[1] mobileequipmentid is " + mobileequipmentid);

    connectedwifissid = connectionevent.GetString("ssid");
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557] PopulateBSSData[1] mobileequipmentid is " + connectedwifissid);

    connectedwifibssidTo = connectionevent.GetString("bssid");
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557] PopulateBSSData[1] connectedwifibssidto is " + connectedwifibssidTo);

    connectionState = connectionevent.GetString("state");
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557] PopulateBSSData[1] connectionstate is " + connectionState);

    security = GetSecurityTypeString(connectionevent.GetString("security"));

    error = connectionevent.GetError();
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_941] PopulateBSSData[1] error is " + error);

    // A roaming event takes its "from" BSSID from "bssid_from" and always reports the roaming
    // error code, whatever error the event carried.
    if (connectionevent.GetString("state").contentEquals("roaming")) {
      connectedwifibssidFrom = connectionevent.GetString("bssid_from");
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557]PopulateBSSData[1] connectedwifibssidfrom is " + connectedwifibssidFrom);
      // Roaming error code
      error = 3214;
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_941] PopulateBSSData[1] error is " + error + " (overriding this because we are roaming");
    }

    // When connected, from and to are the same BSSID, and the RSSI is sampled again for it.
    if (connectionevent.GetString("state").contentEquals("connected")) {
      // So, Overriding the BSSID in case of connected...
      // BSSID connected will be the BSSID from the event...
      connectedwifibssidFrom = connectedwifibssidTo;

      // Re-calculate the RSSI for the connected BSSID
      int nRSSI = GetRSSIForBSSID(connectedwifibssidFrom);
      technologysignalstrength = Integer.toString(nRSSI);
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][NWD_2164][BSS] BSSID = " + connectedwifibssidFrom + " ... technologysignalstrength is " + technologysignalstrength);
    }

    // On disconnect the SSID and BSSID come from the cached item, not the event. "From" is set to
    // the same cached BSSID, so from and to are equal in a BSSEnd.
    if (connectionevent.GetString("state").contentEquals("disconnected")) {
      connectedwifissid = GetCachedBSSItem().GetConnectedwifissid();
      connectedwifibssidTo = GetCachedBSSItem().GetConnectedwifibssidTo();

      int nRSSI = GetRSSIForBSSID(connectedwifibssidTo);
      technologysignalstrength = Integer.toString(nRSSI);

      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][NWD_2164][BSSEnd] BSSID = " + connectedwifibssidTo + " ... technologysignalstrength is " + technologysignalstrength);

      // Use the cached BSSID as the "from" BSSID
      connectedwifibssidFrom = GetCachedBSSItem().GetConnectedwifibssidTo();
    }

    // The argument order must match BSSItem.Init exactly; several adjacent parameters share a type
    // and would not be caught if swapped.
    biItem.Init(eType, mobileequipmentid, connectedwifissid, connectedwifibssidTo, connectedwifibssidFrom, radiomgmteventid, technologysignalstrength,
        security, channelfreq, channelwidth, linkspeed, associationtime, logintime, error, connectionState);
    biItem.setDummy(connectionevent.GetBool("isDummy"));
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][BSS_Tracking] PopulateBSSData[1] item:" + biItem.toString());
    return biItem;
  }

  /**
   * Returns false and changes no state when eType is not the expected type; nothing is sent in
   * that case.
   */
  private Boolean SendBSSEvent(BSSItem.BSSType eType) {
    // Only the expected BSSStart/BSSEnd event is sent; the expected
    // type alternates after each sent event.

    Boolean bRetVal = true;
    String sCommand = "";
    String sType = eType.name();

    MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_1439][SendBSSEvent_" + sType + " ] m_ExpectedBSSType=" + m_ExpectedBSSType.ordinal() + ", eType=" + eType.ordinal());

    if(m_ExpectedBSSType != eType)
    {
      MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_1439][SendBSSEvent_" + sType + " ] Mismatched BSSStart/BSSEnd events detected, skip sending the event");
      bRetVal = false;
    }
    else
    {
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][SendBSSEvent_" + sType + " ][0]m_BSSItem.GetConnectedwifissid():      " + m_BSSItem.GetConnectedwifissid());
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][SendBSSEvent_" + sType + " ][0]m_BSSItem.GetConnectedwifibssidTo():   " + m_BSSItem.GetConnectedwifibssidTo());
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][SendBSSEvent_" + sType + " ][0]m_BSSItem.GetConnectedwifibssidFrom(): " + m_BSSItem.GetConnectedwifibssidFrom());


      CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);

      response.SetFromJava();
      response.SetModule("smwifi");
      response.SetSourcingModule("smwifi");
      response.SetOriginalModule("smwifi");

      response.SetString("ssid", m_BSSItem.GetConnectedwifissid());
      response.SetString("bssid", m_BSSItem.GetConnectedwifibssidTo());
      response.SetString("bssid_from", m_BSSItem.GetConnectedwifibssidFrom());
      response.SetString("mobileequipmentid", m_BSSItem.GetMobilEquipmentid());
      response.SetString("radiomgmteventid", m_BSSItem.GetRadiomgmteventid());
      response.SetString("state", m_BSSItem.GetConnectionState());
      // contains() is a substring test, so "offloaded" is added for "disconnected" as well as
      // "connected".
      if (m_BSSItem.GetConnectionState().contains("connected"))
      {
        response.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
      }
      response.SetInt("rssi", m_BSSItem.GetTechnologysignalstrengthAsInt());
      response.SetInt("channelFrequency", m_BSSItem.GetChannelfreq());
      response.SetInt("channelWidth", m_BSSItem.GetChannelwidth());
      response.SetInt("linkspeed", m_BSSItem.GetLinkspeed());
      response.SetInt("associationTime", m_BSSItem.GetAssociationtime());
      response.SetBool("isDummy", m_BSSItem.isDummy());
      response.SetError(m_BSSItem.GetError());

      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][SendBSSEvent_" + sType + " ][r0]response.GetString(ssid):       " + response.GetString("ssid"));
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][SendBSSEvent_" + sType + " ][r0]response.GetString(bssid):      " + response.GetString("bssid"));
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][SendBSSEvent_" + sType + " ][r0]response.GetString(bssid_from): " + response.GetString("bssid_from"));

      if (eType == BSSItem.BSSType.BSSSTART) {
        sCommand = "bssstart";
        // uptimeMillis stops during deep sleep, so the duration counts only the time the device
        // was awake.
        m_BssConnectedStartTime = SystemClock.uptimeMillis();
        MNDLog.d("MNDLOG_JAVA_WIFI", "[SendBSSEvent_" + sType + " ][NWD_681] Set BSS Connect Start Time: " + m_BssConnectedStartTime);
        MNDLog.d("MNDLOG_JAVA_WIFI", "[SendBSSEvent_" + sType + " ][NWD_2166] RSSI = " + m_BSSItem.GetTechnologysignalstrengthAsInt());
        // The start RSSI is one histogram sample and BSSEND adds another, so a histogram always
        // spans at least the start and end readings.
        m_RssiHistogram.AddRssi(m_BSSItem.GetTechnologysignalstrengthAsInt());

        m_ExpectedBSSType = BSSItem.BSSType.BSSEND;
      }

      if (eType == BSSItem.BSSType.BSSEND) {
        // If there are still un-sent throughput samples,
        // send them now.
        if (m_nTxThroughputSampleCount > 0 || m_nRxThroughputSampleCount > 0) {
          sendThroughputSamplesEvent(true);
        }

        sCommand = "bssend";
        MNDLog.d("MNDLOG_JAVA_WIFI", "[SendBSSEvent_" + sType + " ][NWD_2166] RSSI = " + m_BSSItem.GetTechnologysignalstrengthAsInt());
        m_RssiHistogram.AddRssi(m_BSSItem.GetTechnologysignalstrengthAsInt());
        m_RssiHistogram.CalculateAvgRssi(m_BSSItem.GetTechnologysignalstrengthAsInt());

        // Add RSSI related parameters
        response.SetInt("rssimin", m_RssiHistogram.GetRssiMin());
        response.SetInt("rssimax", m_RssiHistogram.GetRssiMax());
        response.SetInt("rssiavg", m_RssiHistogram.GetRssiAvg());
        response.SetString("rssihistogram", m_RssiHistogram.GetHistogramAsString());

        int bssLoginTime = m_BSSItem.GetLogintime();
        MNDLog.v("MNDLOG_JAVA_WIFI", "[SendBSSEvent_" + sType + " ][NWD-1907] Using BSSItem.GetLogintime(): " + bssLoginTime);
        response.SetInt("logintime", bssLoginTime);

        // Connection Duration in MS
        if (m_BssConnectedStartTime > 0) {
          long nBssConnectionDuration = SystemClock.uptimeMillis() - m_BssConnectedStartTime;
          m_BssConnectedStartTime = -1; // Invalidating here as soon as we know the exact duration value.
          MNDLog.d("MNDLOG_JAVA_WIFI", "[SendBSSEvent_" + sType + " ][NWD_681] Connection Duration: " + nBssConnectionDuration);

          if (nBssConnectionDuration > 0) {
            // The int cast holds durations up to 2,147,483,647 ms, about 24.8 days.
            response.SetInt("connectionduration", (int) nBssConnectionDuration);
          } else {
            response.SetInt("connectionduration", -1);
          }
        } else { // Setting the duration value to -1 if m_BssConnectedStartTime <= 0
          response.SetInt64("duration", (long) -1);
          MNDLog.d("MNDLOG_JAVA_WIFI", "[SendBSSEvent_" + sType + " ][NWD_681] m_BssConnectedStartTime: " + m_BssConnectedStartTime);
          MNDLog.d("MNDLOG_JAVA_WIFI", "[SendBSSEvent_" + sType + " ][NWD_681] BSS Connected Start Time is invalid");
        }

        // Totals are deltas from the BSS baseline. For example, current 5,000 and initial 1,200
        // give 3,800 octets. They must be computed before resetBssByteCount() clears the baseline.
        long lTotalRxByteCount = m_lCurrentRXByteCount - m_lInitialBssRXByteCount;
        long lTotalTxByteCount = m_lCurrentTXByteCount - m_lInitialBssTXByteCount;

        response.SetInt64("totalrxoctets", lTotalRxByteCount);
        response.SetInt64("totaltxoctets", lTotalTxByteCount);

        // This must follow the octet totals above, which read the baseline it clears.
        resetBssByteCount();


        // reset RSSI histogram values
        m_RssiHistogram.Reset();

        // reset the TX and RX Sample counters
        m_nTxThroughputSampleCount = 0;
        m_nRxThroughputSampleCount = 0;

        // Reset the Link Speed Data Set
        MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_2187][SendBSSEvent_" + sType + " ] Clearing the LinkSpeed... Count = " + m_LinkSpeedDataSet.size());
        m_LinkSpeedDataSet.clear();

        // The expected type flips back only after all per-BSS state is reset, so the next BSSSTART
        // begins from empty counters.
        m_ExpectedBSSType = BSSItem.BSSType.BSSSTART;
      }

      response.SetCommand(sCommand);
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][SMEVENT][SendBSSEvent_" + sType + " ] Executing SendEvent for command = " + sCommand);
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][SendBSSEvent_" + sType + " ][1]m_BSSItem.GetConnectedwifissid():      " + m_BSSItem.GetConnectedwifissid());
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][SendBSSEvent_" + sType + " ][1]m_BSSItem.GetConnectedwifibssidTo():   " + m_BSSItem.GetConnectedwifibssidTo());
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][SendBSSEvent_" + sType + " ][1]m_BSSItem.GetConnectedwifibssidFrom(): " + m_BSSItem.GetConnectedwifibssidFrom());
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][SendBSSEvent_" + sType + " ][r1]response.GetString(ssid):       " + response.GetString("ssid"));
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][SendBSSEvent_" + sType + " ][r1]response.GetString(bssid):      " + response.GetString("bssid"));
      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][SendBSSEvent_" + sType + " ][r1]response.GetString(bssid_from): " + response.GetString("bssid_from"));

      SendEvent(response);
      // The saved connection notify event is cleared only after a BSSSTART has actually been sent.
      if (eType == BSSItem.BSSType.BSSSTART) {
        csSavedConnectionNotifyEventForBSS = null;
      }
    }
    return bRetVal;
  }

  /**
   * Does nothing unless debug analytics is enabled. It always reports success, error 0.
   */
  private synchronized void SendAnalyticsDebugEvent(String type, String ssid, String bssid, String reason, int reasoncode) {
    if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled()) {
      CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
      response.SetFromJava();
      response.SetModule("smwifi");
      response.SetSourcingModule("smwifi");
      response.SetOriginalModule("smwifi");
      response.SetCommand("debuganalytics");
      response.SetString("analyticstype", type);
      response.SetString("ssid", ssid);
      response.SetString("bssid", bssid);
      response.SetString("reason", reason);
      response.SetInt("reasoncode", reasoncode);

      response.SetError(0);
      response.SetErrorString("ERROR_SUCCESS");

      MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][SMEVENT][debuganalytics_Tracking][] Executing SendEvent for command = debuganalytics type = " + type);
      SendEvent(response);
    }
  }

  /**
   * False when the policy engine is null or the flag is off.
   */
  public boolean IsActiveThroughputLimitedBySsidEnabled() {
    boolean bRetVal = false;
    if ((null != m_policySettingsEngine) && m_policySettingsEngine.m_bEnableValueForSsidListForLimitingSpeedTest) {
      bRetVal = true;
    }
    return bRetVal;
  }

  /**
   * Returns false for a null or empty SSID, when the policy flag is off, when the list is empty,
   * or when no entry matches.
   */
  public boolean IsConnectedSsidInLimitActiveThroughputList(String ssid) {
    boolean bResult = false;
    String connectedSSIDText = ssid;

    if ((connectedSSIDText != null) && (!connectedSSIDText.isEmpty())) {
      try {
        if (this.IsActiveThroughputLimitedBySsidEnabled()) {
          String sValue = m_policySettingsEngine.m_sSsidListForLimitingSpeedTest;
          MNDLog.d("MNDLOG_JAVA_WIFI", "IsConnectedSsidInLimitActiveThroughputList: Given SSID list from policy file to limit throughput is " + sValue);

          if ((sValue != null) && (sValue.length() > 0)) {
            // Entries are separated by ';' and may be patterns, example "MY_SSID;MY2_SSID;MY3_SSID.*"
            String[] ssidToFilter = sValue.split(";");
            // The first matching entry wins and ends the loop. An entry that fails to compile
            // throws out of the loop, so later entries are not tried and the result stays false.
            for (int i = 0; i < ssidToFilter.length; i++) {
              if (null != ssidToFilter[i]) {
                MNDLog.d("MNDLOG_JAVA_WIFI", "IsConnectedSsidInLimitActiveThroughputList: ssidToFilter[" + i + "] is " + ssidToFilter[i]);

                String ssidPattern = ssidToFilter[i];
                // Compiling the pattern to an object
                Pattern pattern = Pattern.compile(ssidPattern);
                // Creating a matcher object with the string
                Matcher matcher = pattern.matcher(connectedSSIDText);
                if (matcher.matches()) {
                  bResult = true;
                  MNDLog.d("MNDLOG_JAVA_WIFI", "IsConnectedSsidInLimitActiveThroughputList: Patterned Entry matched bResult = " + bResult + ", connectedSSIDText: " + connectedSSIDText + " ssidPattern: " + ssidPattern);
                  break;
                } else {
                  bResult = false;
                  MNDLog.d("MNDLOG_JAVA_WIFI", "IsConnectedSsidInLimitActiveThroughputList: Nothing matched !!!, bResult = " + bResult + ", connectedSSIDText: " + connectedSSIDText + " ssidPattern: " + ssidPattern);
                }
              } else {
                MNDLog.e("MNDLOG_JAVA_WIFI", "IsConnectedSsidInLimitActiveThroughputList: ssidToFilter[" + i + "] is " + "null");
              }
            }
          }
        }
      } catch (NullPointerException ex) {
        MNDLog.e("MNDLOG_JAVA_WIFI", "IsConnectedSsidInLimitActiveThroughputList() NullPointerException ex: " + ex.getMessage());
      } catch (PatternSyntaxException ex) {
        MNDLog.e("MNDLOG_JAVA_WIFI", "IsConnectedSsidInLimitActiveThroughputList() PatternSyntaxException ex: " + ex.getMessage());
      } catch (Exception ex) {
        MNDLog.e("MNDLOG_JAVA_WIFI", "IsConnectedSsidInLimitActiveThroughputList() Exception ex: " + ex.getMessage());
      }
    }
    return bResult;
  }

  /**
   * Runs the latency check immediately, then posts message 121 (BSS_CACHE_LATENCY) to run 30,000
   * ms later. The handler's case for 121 must stay in step with this value.
   */
  private void BSS_ExecuteForceLatencyCheck() {
    QoSItem qItem = new QoSItem();

    if (qItem != null) {
      qItem = SetQosItem(qItem);
    }

    Execute_FORCE_LATENCY_CHECK(qItem, false, LatencyQoSMetricProviderV2.NWDQoSLatencyErrorCodes.ErrorSuccess.getNumVal());

    // Post BSS_CACHE_LATENCY after 30 seconds
    Message msg = new Message();
    msg.what = 121;
    m_handler.sendMessageDelayed(msg, 30000L);
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_665] BSS_ExecuteForceLatencyCheck. Posting BSS_CACHE_LATENCY delayed message for 30 seconds");
  }

  /**
   * String.matches is a whole-string regex test; these names hold no metacharacters, so each acts
   * as an exact compare. Unknown values return -1, the same as AUTH_PROCEED_ASYNC. A null val
   * throws.
   */
  private int mapErrorCodeToIntValue(String val) {
    int nReturn = -1;
    if (val.matches("AUTH_PROCEED_ASYNC")) {
      nReturn = -1;
    } else if (val.matches("AUTH_LOGIN_SUCCESS")) {
      nReturn = 0;
    } else if (val.matches("AUTH_LOGIN_FAILURE")) {
      nReturn = 1;
    } else if (val.matches("AUTH_LOGOUT_SUCCESS")) {
      nReturn = 2;
    } else if (val.matches("AUTH_LOGOUT_FAILURE")) {
      nReturn = 3;
    } else if (val.matches("AUTH_REDIRECTED")) {
      nReturn = 4;
    } else if (val.matches("AUTH_NOT_REDIRECTED")) {
      nReturn = 5;
    } else if (val.matches("AUTH_REDIRECT_CONFIG_ERROR")) {
      nReturn = 6;
    } else if (val.matches("AUTH_REDIRECT_NETWORK_ERROR")) {
      nReturn = 7;
    } else if (val.matches("AUTH_QOSTEST_CONFIG_ERROR")) {
      nReturn = 8;
    } else if (val.matches("AUTH_QOSTEST_NETWORK_ERROR")) {
      nReturn = 9;
    } else if (val.matches("AUTH_PASSTHROUGH")) {
      nReturn = 10;
    }

    else {
      MNDLog.d("MNDLOG_JAVA_WIFI", "mapErrorCodeToIntValue: Error no match found for val: " + val);
    }

    return nReturn;
  }

  public boolean GetBSSIDModeOTA() {
    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_1088][GetBSSIDModeOTA()] m_bBSSIDModeOTA is  " + m_bBSSIDModeOTA);
    return m_bBSSIDModeOTA;
  }
}
