package com.dallenia.mnd;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import com.dallenia.analytics.Events;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WiFiEngine extends ConnectivityEngine implements
		HttpRedirectChecker.ResultHandler {

	private BlacklistEngine m_blacklistEngine;

	// WLAN scan list as a <BSSID, NWDScanResult> map.
	Map<String, NWDScanResult> m_BSSIDListMap = new HashMap<String, NWDScanResult>();

	private String m_sLastConnectedSSID;
	private String m_sLastConnectedBSSID;
	/**
	 * This is passed as the message object when a pending message 120 is handled early on
	 * disconnect.
	 */
	private CSEvent csSavedConnectionNotifyEventForBSS;

	private BSSItem m_BSSItem;
	private ConnectionAnalytics m_BssAnalytics;

	private long m_AccumulatedBSSTxBytes, m_AccumulatedBSSRxBytes;
	/**
	 * This is the wall-clock time in ms of the first pending CHECK_CONNECTED_STATUS post, or 0
	 * after removal.
	 */
	private long m_Time_When_CHECK_CONNECTED_STATUS_Posted;

	private BSSItem GetCachedBSSItem() {
		return m_BSSItem;
	}

	/**
	 * This method updates the input list with profile-priority, profile type as
	 * MappedWiFiProfileInfo for each NWDScanResult.
	 * 
	 * @param networklist
	 * @return the scan results with a valid SSID and BSSID, updated with
	 *         their profile information
	 */
	private List<NWDScanResult> UpdateScanListWithProfilePriorityandType(
			List<NWDScanResult> networklist) {
		MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_SORT_PRIORITY_RSSI] "
				+ "UpdateMapToWiFiProfile ENTER input size is "
				+ networklist.size());

		NWDScanResult thisNWDScanResult = null;

		List<NWDScanResult> updatednetworklist = new ArrayList<NWDScanResult>();

		// Entries with no ScanResult, or with an empty SSID or BSSID, are dropped. The output can
		// be shorter than the input but keeps the input order.
		for (int n = 0; n < networklist.size(); n++) {
			ScanResult thisScanResult = networklist.get(n).ScanResult();

			if (thisScanResult == null) {
				// Moving to next SSID in the list.
				continue;
			}

			String ssid = thisScanResult.SSID;
			if (ssid == null || ssid.isEmpty()) {
				MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_SORT_PRIORITY_RSSI] UpdateMapToWiFiProfile SSID for index "
						+ n + " is invalid!");
				continue;
			}

			String sKey = thisScanResult.BSSID;
			if (sKey == null || sKey.isEmpty()) {
				MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_SORT_PRIORITY_RSSI] UpdateMapToWiFiProfile BSSID corresponding to "
						+ "SSID(" + ssid + ") is invalid!");
				continue;
			}

			thisNWDScanResult = networklist.get(n);

			// Map this scan result to its WiFi profile (priority, thresholds,
			// type).
			NWDScanResult thisNWDScanResultupdated = UpdateScanListWithProfilePriorityandType(thisNWDScanResult);

			String sprofiletype = NetWiseConstants.ProfileType
					.GetDescription(thisNWDScanResultupdated
							.MappedWiFiProfileInfo().Type());

			updatednetworklist.add(thisNWDScanResultupdated);

			// Put a trace at this level.
			{
				String sProfileDetails = thisNWDScanResultupdated.ScanResult().SSID
						+ "::"
						+ thisNWDScanResultupdated.ScanResult().BSSID
						+ "::priority:"
						+ thisNWDScanResultupdated.MappedWiFiProfileInfo()
								.Priority()
						+ "::level:"
						+ thisNWDScanResultupdated.ScanResult().level
						+ "<"
						+ thisNWDScanResultupdated.MappedWiFiProfileInfo()
								.RSSIThresholdToConnect()
						+ ","
						+ thisNWDScanResultupdated.MappedWiFiProfileInfo()
								.RSSIThresholdToDisconnect()
						+ ">::blacklisted:"
						+ thisNWDScanResultupdated.IsBlackListed()
						+ "::active:"
						+ thisNWDScanResultupdated.HasActiveData()
						+ "::type:" + sprofiletype;

				MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_SORT_PRIORITY_RSSI][UpdateMapToWiFiProfile][ProfileDetails]:- "
						+ "Key("
						+ sKey
						+ ")===>["
						+ sProfileDetails
						+ "]");
			}
		} // for

		MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_SORT_PRIORITY_RSSI] "
				+ "UpdateMapToWiFiProfile EXIT input size is "
				+ updatednetworklist.size());

		return updatednetworklist;
	}

	/**
	 * this function removes the CHECK_CONNECTED_STATUS message from the queue
	 */
	private void remove_CHECK_CONNECTED_STATUS() {
		if (null != m_handler) {
			// Message 9 is the CHECK_CONNECTED_STATUS message that send_CHECK_CONNECTED_STATUS
			// posts.
			m_handler.removeMessages(9);

			// Resetting to 0 lets the next send record a fresh post time. A negative value is left
			// unchanged.
			if (m_Time_When_CHECK_CONNECTED_STATUS_Posted >= 0) {
				m_Time_When_CHECK_CONNECTED_STATUS_Posted = 0;

				MNDLog.i("MNDLOG_JAVA_WIFI",
						"[NWD_438] remove_CHECK_CONNECTED_STATUS m_Time_When_CHECK_CONNECTED_STATUS_Posted is set to "
								+ m_Time_When_CHECK_CONNECTED_STATUS_Posted + "ms");
			}
		}
	}

	/**
	 * this function schedules a new CHECK_CONNECTED_STATUS message to the queue
	 * 
	 * @param nDelay
	 */
	private void send_CHECK_CONNECTED_STATUS(int nDelay) {
		if (null != m_handler) {
			m_handler
					.sendEmptyMessageDelayed(
							9, nDelay);

			// An existing post time is kept, so repeated sends do not move it forward. The field
			// keeps the time of the first post since the last removal.
			if (m_Time_When_CHECK_CONNECTED_STATUS_Posted > 0) {
				/* Do not reset the timer. */
				MNDLog.i("MNDLOG_JAVA_WIFI",
						"[NWD_438] send_CHECK_CONNECTED_STATUS m_Time_When_CHECK_CONNECTED_STATUS_Posted is > 0 and the val is "
								+ m_Time_When_CHECK_CONNECTED_STATUS_Posted
								+ " ms");
			} else {
				m_Time_When_CHECK_CONNECTED_STATUS_Posted = System
						.currentTimeMillis();

				MNDLog.i("MNDLOG_JAVA_WIFI",
						"[NWD_438] send_CHECK_CONNECTED_STATUS m_Time_When_CHECK_CONNECTED_STATUS_Posted is set to "
								+ m_Time_When_CHECK_CONNECTED_STATUS_Posted
								+ "ms");
			}
		}
	}

	/**
	 * This API fetches the security attributes of the configured network with
	 * the given SSID and adds them to the event object.
	 * 
	 * @param event
	 *            (Event object where attributes must be appended)
	 * @param pSSID
	 *            (Expects the SSID with out quotes)
	 */
	private void addSecurityAttributesToEvent(CSEvent event, String pSSID) {

		MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_3111] addSecurityAttributesToEvent() :: Start");

		// When the parameters are invalid, or no configured network matches, the event is left
		// unchanged.
		if (event == null || TextUtils.isEmpty(pSSID)) {
			MNDLog.e("MNDLOG_JAVA_WIFI",
					"[NWD_1766] addSecurityAttributesToEvent(), invalid parameters!");
			return;
		}

		WifiConfiguration thisConfiguration = null;

		WifiManager wifiManager = getWifiManager(m_context);

		if (wifiManager != null) {

			List<WifiConfiguration> wifiConfigurationList = wifiManager
					.getConfiguredNetworks();

			if (wifiConfigurationList == null || wifiConfigurationList.isEmpty()) {
				MNDLog.v("MNDLOG_JAVA_WIFI",
						"addSecurityAttributesToEvent(): [NWD_1958] Abort! "
								+ "Null or empty list returned by wifiManager.getConfiguredNetworks()");

				return;
			}

			for (Iterator<WifiConfiguration> i = wifiConfigurationList
					.iterator(); i.hasNext();) {

				thisConfiguration = i.next();

				if (thisConfiguration == null) {
					MNDLog.e("MNDLOG_JAVA_WIFI",
							"[NWD_1766] addSecurityAttributesToEvent(), invalid thisConfiguration!. null");
					continue;
				}

				// Look for the SSID
				if (thisConfiguration.SSID.compareToIgnoreCase("\"" + pSSID
						+ "\"") == 0) {

					int nwifisecurity_keymgmt = convert(thisConfiguration.allowedKeyManagement);
					int nwifisecurity_groupCiphers = convert(thisConfiguration.allowedGroupCiphers);

					event.SetInt("wifisecurity_keymgmt", nwifisecurity_keymgmt);
					event.SetInt("wifisecurity_groupCiphers",
							nwifisecurity_groupCiphers);

					MNDLog.d("MNDLOG_JAVA_WIFI",
							"[NWD_1766] addSecurityAttributesToEvent(), wifisecurity_keymgmt:"
									+ nwifisecurity_keymgmt
									+ ",wifisecurity_groupCiphers:"
									+ nwifisecurity_groupCiphers);

					// This block is for Android versions >= 18
					if (Build.VERSION.SDK_INT >= 18) {
						WifiEnterpriseConfig thisEnterpriseConfig = thisConfiguration.enterpriseConfig;

						if (thisEnterpriseConfig != null) {
							int nwifisecurity_eap = thisEnterpriseConfig
									.getEapMethod();
							int nwifisecurity_phase2 = thisEnterpriseConfig
									.getPhase2Method();

							event.SetInt("wifisecurity_eap", nwifisecurity_eap);
							event.SetInt("wifisecurity_phase2",
									nwifisecurity_phase2);

							MNDLog.e("MNDLOG_JAVA_WIFI",
									"[NWD_1766] addSecurityAttributesToEvent(), wifisecurity_eap:"
											+ nwifisecurity_eap
											+ ",wifisecurity_phase2:"
											+ nwifisecurity_phase2);
						}
					}

					MNDLog.d("MNDLOG_JAVA_WIFI",
							"[NWD_3111] addSecurityAttributesToEvent() :: End 0");

					break;
				}
			}
		}

		MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_3111] addSecurityAttributesToEvent() :: End 1");
	}

	/**
	 * Converts a BitSet into an integer
	 * 
	 * @param pBitSet
	 * @return int : integer representation of the BitSet
	 */
	private int convert(BitSet pBitSet) {
		MNDLog.d("MNDLOG_JAVA_WIFI", "convert(), pBitSet: " + pBitSet.toString());

		int value = 0;
		// length() is one past the highest set bit, so an empty BitSet gives 0. Bit i adds 2^i;
		// for example, bits {1, 3} give 2 + 8 = 10. The shift is an int shift, so bit 31 makes the
		// result negative, and bits from 32 up wrap, because Java masks the shift count to 5 bits.
		for (int index = 0; index < pBitSet.length(); ++index) {
			value += pBitSet.get(index) ? (1 << index) : 0;
		}

		return value;
	}

	/**
	 * Sends the given event. If no event is given, a new networknotify RSSI
	 * event is created for the SSID/BSSID and sent only if
	 * IsNetworkInfoValid() accepts it.
	 */
	private void SendNetworkNotify(CSEvent event, String ssid, String bssid,
			int rssi) {
		// With no event given, a networknotify event is built for the SSID and BSSID and then sent
		// only if IsNetworkInfoValid accepts it. A given event is sent as is.
		if (event == null) {
			Boolean bCanSendEvent = IsSendEventAllowedForSSID(
					ssid,
					NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API,
					false);

			MNDLog.v("MNDLOG_JAVA_WIFI", "SendNetworkNotify() - "
					+ "Creating networknotify for SSID = " + ssid + " BSSID = "
					+ bssid);

			CSEvent rssinotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
			rssinotify.SetFromJava();
			rssinotify.SetModule("smwifi");

			// SSIDs for which sending is not allowed are still reported, but under the
			// networknotify_unknown command.
			if (bCanSendEvent) {
				rssinotify.SetCommand("networknotify");
			} else {
				rssinotify
						.SetCommand("networknotify_unknown");
			}

			rssinotify.SetInt("rssi", rssi);
			rssinotify.SetString("ssid", ssid);
			rssinotify.SetString("bssid", bssid);

			Boolean bBlacklisted = false;

			// The blacklist is checked per access point when BSSID connectivity applies to this
			// SSID, and per SSID otherwise. The SSID is passed in quotes.
			if (ShouldUseBSSIDConnectivity(ssid)) {
				// check if this AP is blacklisted or not
				bBlacklisted = m_blacklistEngine
						.IsAccessPointBlacklisted("\"" + ssid + "\"", bssid);
			} else {
				bBlacklisted = m_blacklistEngine
						.IsAccessPointBlacklisted("\"" + ssid + "\"");
			}

			rssinotify.SetBool("blacklisted", bBlacklisted);

			NWDScanResult thisNWDScanResult = null;

			// Find the NWDScanResult object for this BSSID in the map.
			if (m_BSSIDListMap.containsKey(bssid)) {
				thisNWDScanResult = m_BSSIDListMap.get(bssid);

				if (thisNWDScanResult != null) {
					// Set the blacklisted!
					thisNWDScanResult.markBlackListed(bBlacklisted);

					ScanResult osScanresult = thisNWDScanResult.ScanResult();
					// The cached scan result takes the RSSI passed in, so the updated intent
					// carries the new level.
					osScanresult.level = rssinotify.GetInt("rssi");
					thisNWDScanResult.updateScanResult(osScanresult);

					// lets raise an intent so app can display this
					// updated scan result
					Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent(
							"networknotify",
							thisNWDScanResult);
				}
			}

			// Attribute for the WAG aggregator type
			rssinotify
					.SetInt("wagaggregatortype",
							thisNWDScanResult != null ? thisNWDScanResult
									.getWagType().ordinal()
									: WagType.WAG_TYPE_NONE.ordinal());

			// This overwrites the flag set above. When the BSSID is in the scan map it matches
			// bBlacklisted, because markBlackListed was just called. When the BSSID is not in the
			// map it is always false, whatever the blacklist engine returned.
			rssinotify.SetBool("blacklisted",
					thisNWDScanResult != null ? thisNWDScanResult
							.IsBlackListed() : false);

			// add error as 0
			rssinotify.SetError(0);

			if (IsNetworkInfoValid(rssinotify)) {
				MNDLog.v("MNDLOG_JAVA_WIFI", "SendNetworkNotify() - "
						+ "Sending networknotify for SSID = " + ssid
						+ " BSSID = " + bssid);
				// Recursing with a non-null event takes the else branch and calls SendEvent. The
				// recursion is therefore exactly one level deep.
				SendNetworkNotify(rssinotify, null, null, 0);
			} else {
				MNDLog.e("MNDLOG_JAVA_WIFI", "SendNetworkNotify() - "
						+ "Skipping SendEvent() - IsNetworkInfoValid() "
						+ "returns false.");
			}
		} else {
			MNDLog.v("MNDLOG_JAVA_WIFI", "SendNetworkNotify() - "
					+ "Sending event for SSID = " + ssid + " BSSID = " + bssid);
			SendEvent(event);
		}
	} // SendNetworkNotify

	/**
	 * This function populates the BSS Event param list based on the current WiFi connection and attributes of the connection event passed in
	 * 
	 * @param connectionevent  (CSEvent)
	 * @return Boolean
	 */
	private Boolean PopulateBSSAndSendEvent(CSEvent connectionevent) {
		// This is false only for a null connection event. Otherwise it is true, whichever states
		// matched.
		Boolean bRetVal = true;
		// This is read once on entry. The roaming branch uses this value, even if the state
		// changes while the events are being built.
		int nConnected = IsConnected(m_service);

		if (connectionevent == null) {
			MNDLog.d("MNDLOG_JAVA_WIFI",
					"[NWD_557] PopulateBSSAndSendEvent ENTER. connectionevent is null !!!!");
			bRetVal = false;
			return bRetVal;
		}

		MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557] PopulateBSSAndSendEvent ENTER. nConnected is " + nConnected);

		if (connectionevent.GetString("state").contentEquals("connected")) {
			m_BSSItem = PopulateBSSData(BSSItem.BSSType.BSSSTART, connectionevent);
			// BSSNONE means no event should go out, so the counters are not reset and nothing is
			// sent.
			if (m_BSSItem.GetBSSType() != BSSItem.BSSType.BSSNONE) {
				// Byte counters start from zero for each new BSS.
				m_AccumulatedBSSTxBytes = 0;
				m_AccumulatedBSSRxBytes = 0;

				// The latency check is skipped when the Performance event
				// will run and save the latency value.
				if (Events.Performance.IsEnabledForWIFI() == false) {
					BSS_ExecuteForceLatencyCheck();
				} else {
					MNDLog.d("MNDLOG_JAVA_WIFI",
							"[NWD_557][NWD_2176] Skip BSS_ExecuteForceLatencyCheck "
									+ "call for the [BSS] event since the "
									+ "Performance event will run and save the "
									+ "latency value");
				}

				SendBSSEvent(BSSItem.BSSType.BSSSTART);
			}
		}

		if (connectionevent.GetString("state").contentEquals("disconnected")) {
			// If a delayed BSS message is still queued, remove it and handle
			// it right away so the BSS event comes before the BSSEnd event.
			if (true == m_handler
					.hasMessages(120)) {
				m_handler
						.removeMessages(120);

				if (null != csSavedConnectionNotifyEventForBSS) {
					MNDLog.i("MNDLOG_JAVA_WIFI", "Executing  Handle_SEND_BSS_Message...");
					MNDLog.e("MNDLOG_JAVA_WIFI",
							"[NWD_1757][PopulateBSSAndSendEvent][Disconnected] "
									+ "Force send the BSS event so that it comes before "
									+ "the BSSEnd event.");

					// The message is rebuilt with the saved connection event as obj and handed to
					// the handler directly, rather than being reposted.
					Message msg = Message.obtain();
					msg.what = 120;
					msg.arg1 = 0;
					msg.obj = csSavedConnectionNotifyEventForBSS;

					// lets execute immediately.
					Handle_SEND_BSS_Message(msg);
				} else {
					MNDLog.e("MNDLOG_JAVA_WIFI",
							"[NWD_1757][PopulateBSSAndSendEvent]"
									+ "[Disconnected]  Skipping SEND_BSS_EVENT as csSavedConnectionNotifyEventForBSS is null");
				}
			}

			/* Send the BSS end event */
			m_BSSItem = PopulateBSSData(BSSItem.BSSType.BSSEND, connectionevent);

			if (m_BSSItem.GetBSSType() != BSSItem.BSSType.BSSNONE) {
				SendBSSEvent(BSSItem.BSSType.BSSEND);

				MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][disconnected] "
						+ "PopulateBSSAndSendEvent Executing m_BSSItem.Clear()");

				// The cached item is cleared only after its BSSEnd has been sent.
				m_BSSItem.Clear();
			}
		}

		// For roaming, BSSEnd for the old BSSID (bssid_from) is built and sent before BSSStart for
		// the new BSSID. Both events are sent only if nConnected was 1 when this method was
		// entered.
		if (connectionevent.GetString("state").contentEquals("roaming")) {
			// BSSEnd for the previous BSSID (bssid_from) is sent before the
			// BSSStart for the new one (bssid).
			/* Send the BSS end event for roaming */
			m_BSSItem = PopulateBSSData(BSSItem.BSSType.BSSEND, connectionevent);

			// The signal strength of the end item is replaced with the RSSI of the BSSID being
			// left.
			int scanResult = GetRSSIForBSSID(connectionevent
					.GetString("bssid_from"));
			m_BSSItem.SetTechnologysignalstrength(Integer.toString(scanResult));

			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2164][Roaming_BSSEnd] BSSID = "
					+ connectionevent.GetString("bssid_from")
					+ " ... RSSI = "
					+ scanResult);

			SendNetworkNotify(null, UtilityFuncs
					.removeEnclosingQuotes(connectionevent.GetString("ssid")),
					connectionevent.GetString("bssid"), scanResult);

			if (m_BSSItem.GetBSSType() != BSSItem.BSSType.BSSNONE) {
				{
					if (nConnected == 1) {
						SendBSSEvent(BSSItem.BSSType.BSSEND);
					}
				}
			}

			/* Send the BSS start event for roaming */
			m_BSSItem = PopulateBSSData(BSSItem.BSSType.BSSSTART, connectionevent);

			scanResult = GetRSSIForBSSID(connectionevent.GetString("bssid"));
			m_BSSItem.SetTechnologysignalstrength(Integer.toString(scanResult));

			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2164][Roaming_BSS] BSSID = "
					+ connectionevent.GetString("bssid")
					+ " ... RSSI = "
					+ scanResult);

			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1381] Updating RSSI for BSSStart, rssi="
					+ scanResult);
			SendNetworkNotify(null, UtilityFuncs
					.removeEnclosingQuotes(connectionevent.GetString("ssid")),
					connectionevent.GetString("bssid"), scanResult);

			if (m_BSSItem.GetBSSType() != BSSItem.BSSType.BSSNONE) {
				if (nConnected == 1) {
					m_AccumulatedBSSTxBytes = 0;
					m_AccumulatedBSSRxBytes = 0;

					BSS_ExecuteForceLatencyCheck();
					SendBSSEvent(BSSItem.BSSType.BSSSTART);
				}
			}

		}
		return bRetVal;
	}

	/**
	 * Gets the RSSI value for the BSSID from the last raw scan results of
	 * Android OS, falling back to the cached scan list.
	 * 
	 * @return RSSI - int - RSSI value with minus sign.
	 * */
	private int GetLastScanResultRssiValue(String bssid) {
		// -1 is returned only when there is no WifiManager and the BSSID is not in the cached scan
		// map.
		int nScanResult = -1;

		WifiManager wifimanager = getWifiManager(m_service);

		if (wifimanager != null) {
			// Original API call to get the List<ScanResult> from OS.
			List<ScanResult> rawnetworklist = getScanResults(wifimanager);

			// The first OS scan entry with this BSSID wins. Out-of-range levels are replaced by
			// the default error RSSI. The cached map is consulted only when no OS entry matches.
			for (ScanResult sr : rawnetworklist) {
				if (sr.BSSID.equals(bssid)) {
					MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1381] " + "GetLastScanResultRssiValue("
							+ bssid + ") from Android returns " + sr.level);

					if (RSSIItem.isInvalidWLANRSSIValue(sr.level)) {
						nScanResult = RSSIItem.DEFAULT_ERROR.RSSI_FROM_SCANRESULT
								.value();
					} else {
						nScanResult = sr.level;
					}

					return nScanResult;
				}
			}
		}

		if (m_BSSIDListMap.containsKey(bssid)) {
			ScanResult scanResult = m_BSSIDListMap.get(bssid).ScanResult();
			if (scanResult != null) {
				nScanResult = scanResult.level;

				if (RSSIItem.isInvalidWLANRSSIValue(scanResult.level)) {
					nScanResult = RSSIItem.DEFAULT_ERROR.RSSI_FROM_SCANRESULT
							.value();
				}
			} else {
				MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1381] " + "Scan result for " + "bssid("
						+ bssid + ") is null");
			}
		} else {
			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1381] " + "bssid(" + bssid
					+ ") was not found in the scan list");
		}

		MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1381] " + "GetLastScanResultRssiValue(" + bssid
				+ ") returns " + nScanResult);

		return nScanResult;
	}

	/**
	 * This Method creates connected WiFi item and returns back
	 * 
	 * @param eType
	 * @param connectionstate
	 * @return
	 */
	private BSSItem PopulateBSSData(BSSItem.BSSType eType, String connectionstate) {
		BSSItem item = new BSSItem();

		String radiomgmteventid = MNDProxy
				.GetRadioMgtSessionID(1);
		String connectedwifibssid = "";
		String connectedwifissid = "";
		// The signal strength is always read for the current BSSID, including for BSSEnd.
		String technologysignalstrength = Integer.toString(GetRSSIForBSSID(getCurrentBSSID(m_service
				.getApplicationContext())));

		String security = "";
		int channelfreq = getConnectedChannelFrequency();
		int channelwidth = getConnectedChannelWidth();
		int linkspeed = GetCurrentLinkSpeed();
		int associationtime = m_BssAnalytics.getBssAssociationTime();
		// The cached BSS item must already exist when this is called.
		int logintime = GetCachedBSSItem().GetLogintime();
		String mobileequipmentid = MNDProxy.GetDeviceUID(m_service);

		if (eType == BSSItem.BSSType.BSSSTART) {
			connectedwifibssid = getCurrentBSSID(m_service
					.getApplicationContext());
			connectedwifissid = getCurrentSSID(m_service
					.getApplicationContext());
		}

		// BSSEnd takes SSID and BSSID from the last connected network, not the current one, and
		// also writes them into the cached item. For types other than BSSSTART and BSSEND, both
		// stay empty.
		if (eType == BSSItem.BSSType.BSSEND) {
			// Fill the SSID and BSSID for BSSEnd from the last connected
			// network.
			if (null != m_sLastConnectedSSID && m_sLastConnectedSSID.length() > 0) {
				connectedwifissid = m_sLastConnectedSSID;

				GetCachedBSSItem().SetConnectedwifissid(m_sLastConnectedSSID);

				MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_557][SupplicantState.COMPLETED][SSID_SWITCH] "
						+ "Updating SetConnectedwifissid using m_sLastConnectedSSID."
						+ " SSID is " + m_sLastConnectedSSID);
			}

			if (null != m_sLastConnectedBSSID
					&& m_sLastConnectedBSSID.length() > 0) {
				connectedwifibssid = m_sLastConnectedBSSID;

				GetCachedBSSItem().SetConnectedwifibssid(m_sLastConnectedBSSID);

				MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_557][SupplicantState.COMPLETED][SSID_SWITCH] "
						+ "Updating SetConnectedwifibssid using m_sLastConnectedBSSID."
						+ " BSSID is " + m_sLastConnectedBSSID);
			}
		}

		item.Init(eType, mobileequipmentid, connectedwifissid,
				connectedwifibssid, connectedwifibssid, radiomgmteventid,
				technologysignalstrength, security, channelfreq, channelwidth, linkspeed,
				associationtime, logintime, 0, connectionstate);

		MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][BSS_Tracking] PopulateBSSData[0] item:" + item.toString());

		return item;
	}

} //WiFiEngine
