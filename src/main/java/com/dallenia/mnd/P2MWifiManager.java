/*
 * Manages saved Wi-Fi network profiles through Android's WifiManager, keyed by an SSID and a
 * SECURITY value. Each entry point builds a probe WifiConfiguration with a quoted SSID and the
 * bits from SetConfigSecurity, then scans getConfiguredNetworks with wifiConfigsMatch to find a
 * saved profile. updateOrCreateWifiConfiguration removes any match and can then add a new profile
 * at top priority and reconnect. Removals asked for while Wi-Fi is off are queued as numbered
 * entries in the "netwise_preferences" shared preferences, and ProcessPendingRemovals applies them
 * when called with Wi-Fi on. Each successful add or remove also updates SmartOffloadFeatures'
 * managed-network list.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.dallenia.eulastamper.SmartOffloadFeatures;
import com.dallenia.mnd.P2MSDK_wrapper.SECURITY;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.BitSet;
import java.util.List;

/**
 * Holds only the Context and the lowercased device brand and model; every method looks WifiManager
 * up again, so no Wi-Fi state is kept between calls.
 */
public class P2MWifiManager {
	final static String LOG_TAG = "P2MSDK_WifiManager";
	Context m_Context = null;
	/**
	 * Lowercased once at construction and passed to
	 * WiFiEngine.require_WifiManager_reassociate_method to choose between reassociate and
	 * reconnect.
	 */
	private final String sBrand = android.os.Build.BRAND.toLowerCase();
	private final String sModel = android.os.Build.MODEL.toLowerCase();

	// Constructor
	public P2MWifiManager (Context context) {
		m_Context = context;
	}

	/**
	 * Does nothing when Wi-Fi is disabled. Any existing match is removed first, and with
	 * bRemoveOnly true the method stops there. A negative p2mInstance skips the credential status
	 * update and both broadcasts but still runs the Wi-Fi work. Matching compares SSID, key
	 * management and auth algorithms, not credentials, so a saved profile with a different
	 * password is also replaced.
	 */
	public void updateOrCreateWifiConfiguration (long p2mInstance, String ssid, SECURITY security, String username, String password, boolean bRemoveOnly)
	{
		Log.v(LOG_TAG, "updateOrCreateWifiConfiguration ENTER for ssid:" + ssid + ",security:" + security.name());

		WifiManager wifiManager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {

			WifiConfiguration newWifiConfig = new WifiConfiguration();
			// wifiConfigsMatch compares SSIDs with contentEquals, so the probe must carry the same
			// surrounding quotes as the saved configs, e.g. Home becomes "Home".
			newWifiConfig.SSID = "\"" + ssid + "\"";	// note that SSID requires double quotes around it

			// Must run before findConfig: wifiConfigsMatch needs overlapping allowedKeyManagement,
			// and a probe with no key management bits matches nothing.
			SetConfigSecurity(newWifiConfig, security);

			// Need to first test if there is already a profile for this SSID
			// and delete it if it is the same CREDENTIALS
			int nMatchedID = findConfig(newWifiConfig, wifiManager);

			// findConfig also returns -2, -3 or -4 when no search was possible, so the >= 0 test
			// treats all of those as no match.
			if(nMatchedID >= 0){
				// A matching profile already exists, so REMOVE the previous profile.

				if (wifiManager.removeNetwork(nMatchedID)) {

					MNDLog.i(LOG_TAG, "updateOrCreateWifiConfiguration removeNetwork - removing managed offload network: " + ssid);
					SmartOffloadFeatures.getInstance(m_Context).removeManagedNetwork(ssid);

				} else {

					// A failed removal does not stop the add path below.
					MNDLog.e(LOG_TAG, "[NWD_1535] WifiManager.removeNetwork Failed for " + ssid + ", p2m_profile_failure Extra set to true");

					// report the failed removal to listeners
					if (p2mInstance >= 0) {
						Intent intent = new Intent("android.net.wifi.NETWORK_IDS_CHANGED");
						intent.putExtra("p2m_profile_failure", true);
						intent.putExtra("ssid", ssid);
						UtilityFuncs.SendBroadcast(m_Context, intent);
					}
				}
			}

			if(!bRemoveOnly) {
				MNDLog.v(LOG_TAG, "Calling SetConfigEAPPArams()");
				SetConfigEAPParams(newWifiConfig, security, username, password);
				MNDLog.v(LOG_TAG, "Calling SetConfigKey()");
				SetConfigKey(newWifiConfig, security, password);

				MNDLog.v(LOG_TAG, "Calling SetPriority");
				// Computed after the removal above, so the removed profile's priority no longer
				// counts; CalculateHighestPriority may also reset every other priority to 0.
				SetConfigPriority(newWifiConfig, wifiManager);

				newWifiConfig.status = WifiConfiguration.Status.ENABLED;

				// addNetwork returns -1 on failure; the id it returns otherwise is not kept, and
				// the list is searched again below.
				if (wifiManager.addNetwork(newWifiConfig) == -1) {
					MNDLog.e(LOG_TAG, "WifiManager.addNetwork Failed");
					MNDLog.e(LOG_TAG, "newWifiConfig: " + newWifiConfig.toString());
				} else {
					if (!wifiManager.saveConfiguration()) {
						MNDLog.e(LOG_TAG, "WifiManager.saveConfiguration Failed");
					} else {

						MNDLog.i(LOG_TAG, "updateOrCreateWifiConfiguration - adding managed offload network: " + ssid);
						SmartOffloadFeatures.getInstance(m_Context).addManagedNetwork(ssid);

						//success adding network
						//now locate it again (gets new NetworkID)

						List<WifiConfiguration> newlist = wifiManager.getConfiguredNetworks();
						// Stays -1 if no saved configuration matches the probe, which sends
						// control to the error log instead of enabling.
						int nAddedID = -1;
						for (WifiConfiguration wc : newlist) {
							if (wifiConfigsMatch(newWifiConfig, wc)) {
								nAddedID = wc.networkId;
								break;
							}
						}

						if (nAddedID != -1) {
							MNDLog.d(LOG_TAG,"Successfully Added and Enabled network");

							// The same p2mInstance gate as the failure broadcast above: only
							// non-negative instances get a STORED credential status and the
							// NETWORK_IDS_CHANGED broadcast with the p2m extra.
							if (p2mInstance >= 0) {
								// p2m stuff
								// Update the Credential status as stored.
								P2MSDK_wrapper.getInstance().updateCredentialStatus(p2mInstance, P2MSDK_wrapper.CREDENTIAL_STATUS.STORED);

								// Notify listeners that the network IDs changed
								Intent intent = new Intent("android.net.wifi.NETWORK_IDS_CHANGED");
								intent.putExtra("p2m",true);
								UtilityFuncs.SendBroadcast(m_Context, intent);
							}

							wifiManager.enableNetwork(nAddedID,false); // leave the other networks enabled

							// Ensure that we re-connect ASAP
							if (WiFiEngine.IsConnected(true, m_Context) == 0) {
								if (WiFiEngine.require_WifiManager_reassociate_method(sBrand,sModel)) {
									MNDLog.d(LOG_TAG, "Calling wifiManager.reassociate()");
									wifiManager.reassociate();
								} else {
									MNDLog.d(LOG_TAG, "Calling wifiManager.reconnect()");
									wifiManager.reconnect();
								}
							}
						}
						else
							MNDLog.e(LOG_TAG,"Failed to match created WifiConfiguration");
					}
				}
			}
		}
	}

	private void SetConfigPriority( WifiConfiguration newWifiConfig, WifiManager wifiManager) 
	{
		newWifiConfig.priority = CalculateHighestPriority(wifiManager);
	}


	//Function to set the WEP key OR the PSK info.
	private void SetConfigKey(WifiConfiguration wifiConfig, SECURITY security, String key) 
	{
		// Only WEP and PSK types change the config; for them key must be non-null because its
		// length or value is used. A WEP key of 5, 13, 16 or 29 characters is quoted as ASCII,
		// e.g. abcde becomes "abcde", while any other length, such as a 10-digit hex key, is
		// stored unquoted in slot 0.
		switch(security) {
		case WEP_64:
		case WEP_128:
			String s = key;
			if (key.length() == 5 || key.length() == 13 || key.length() == 16 || key.length() == 29)
				// the key contains ascii characters
				s = "\"" + key + "\"";
			wifiConfig.wepKeys[0] = s;
			wifiConfig.wepTxKeyIndex = 0;
			break;
		case WPA2_PSK:
		case WPAWPA2_PSK:
			// A pre-shared key is always quoted, so it is passed as a passphrase whatever its
			// length.
			key = "\"" + key + "\"";
			wifiConfig.preSharedKey = key;
			break;
		default:
			// do nothing.
			break;
		}
	}

	//Function to set the Authentication stuff. Only valid for the EAP security types.
	private void SetConfigEAPParams(WifiConfiguration wifiConfig, SECURITY security, String username, String password)
	{
		// Only the two EAP types are handled; on API 18 and later WifiEnterpriseConfig is used,
		// otherwise the same values are written by reflection into per-field objects of the
		// config.
		if (security == SECURITY.EAP_TTLS_PAP || security == SECURITY.EAP_PEAP_MSCHAPV2) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				WifiEnterpriseConfig enterpriseConfig = wifiConfig.enterpriseConfig;

				if (security == SECURITY.EAP_TTLS_PAP) {
					enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
					enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);

				} else { //EAP_PEAP_MSCHAPV2
					enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
					enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
				}
				enterpriseConfig.setIdentity(username);
				enterpriseConfig.setPassword(password);

				// Leaves no anonymous identity, no CA certificate and no client key on the
				// profile.
				enterpriseConfig.setAnonymousIdentity("");
				enterpriseConfig.setCaCertificate(null);
				enterpriseConfig.setClientKeyEntry(null, null);

			} else {

				// older platforms: set the hidden EnterpriseField members via reflection
				try {
					// The first reflection call that throws skips every later one, and the
					// exception is only logged, so the config can be left partly filled.
					if (security == SECURITY.EAP_TTLS_PAP) {
						invokeMemberFieldMethod(wifiConfig, "eap", "setValue", "TTLS");
						invokeMemberFieldMethod(wifiConfig, "phase2", "setValue", "auth=PAP");

					} else {
						invokeMemberFieldMethod(wifiConfig, "eap", "setValue", "PEAP");
						invokeMemberFieldMethod(wifiConfig, "phase2", "setValue", "auth=MSCHAPV2");
					}
					invokeMemberFieldMethod(wifiConfig, "identity", "setValue", username);
					invokeMemberFieldMethod(wifiConfig, "password", "setValue", password);

					invokeMemberFieldMethod(wifiConfig, "anonymous_identity", "setValue", "");
					invokeMemberFieldMethod(wifiConfig, "client_cert", "setValue", "");

				} catch (SecurityException e) {
					MNDLog.e(LOG_TAG, "Exception from invokeMemberFieldMethod function:- " + MNDLog.GetExceptionMessage(e));
				} catch (IllegalArgumentException e) {
					MNDLog.e(LOG_TAG, "Exception from invokeMemberFieldMethod function:- " + MNDLog.GetExceptionMessage(e));
				} catch (NoSuchFieldException e) {
					MNDLog.e(LOG_TAG, "Exception from invokeMemberFieldMethod function:- " + MNDLog.GetExceptionMessage(e));
				} catch (IllegalAccessException e) {
					MNDLog.e(LOG_TAG, "Exception from invokeMemberFieldMethod function:- " + MNDLog.GetExceptionMessage(e));
				} catch (NoSuchMethodException e) {
					MNDLog.e(LOG_TAG, "Exception from invokeMemberFieldMethod function:- " + MNDLog.GetExceptionMessage(e));
				} catch (InvocationTargetException e) {
					MNDLog.e(LOG_TAG, "Exception from invokeMemberFieldMethod function:- " + MNDLog.GetExceptionMessage(e));
				}
			}
		}
	}


	// Function to set the security settings.
	public void SetConfigSecurity(WifiConfiguration wifiConfig, SECURITY security) 
	{

		// Only sets bits and never clears them, so it is meant for a fresh WifiConfiguration.
		// UNKNOWN and any other unlisted value fall to default and leave every set empty, so a
		// probe built from them never matches.
		switch(security) {

		case WEP_64:
		case WEP_128:
			// One setting serves both WEP sizes: both auth algorithms and both WEP group ciphers
			// are allowed, so a WEP_64 probe and a WEP_128 probe look the same to
			// wifiConfigsMatch.
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

			// some dependence on type of key - hex or ascii
			// how to work this out from a hex key string?
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			break;

		case WPA2_PSK:
		case WPAWPA2_PSK:
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			break;

		case OPEN:
			// Leaves allowedAuthAlgorithms empty, which the empty-set and isOneAlgorithmOpen
			// checks in wifiConfigsMatch depend on.
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;

		case EAP_TTLS_PAP:
		case EAP_PEAP_MSCHAPV2:
			// Both IEEE8021X and WPA_EAP are set, so a saved profile with either one overlaps in
			// wifiConfigsMatch.
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

			break;

		default:
			break;

		}

	}

	/**
	 * Needs equal non-null SSIDs and at least one shared key management bit. Without NONE on
	 * either side, that overlap is enough, so a WPA2_PSK probe matches any saved WPA_PSK profile
	 * of that SSID whatever its ciphers.
	 */
	protected boolean wifiConfigsMatch(WifiConfiguration wc1, WifiConfiguration wc2) {
		boolean rc = false;

		if ((wc1.SSID != null) && (wc2.SSID != null)) {
			if (wc1.SSID.contentEquals(wc2.SSID)) {
				if (wc1.allowedKeyManagement.intersects(wc2.allowedKeyManagement)) {
					BitSet keyManagementNone = new BitSet();
					keyManagementNone.set(WifiConfiguration.KeyMgmt.NONE);
					// Special case of any WEP / PSK / OPEN
					if (wc1.allowedKeyManagement.intersects(keyManagementNone) || wc2.allowedKeyManagement.intersects(keyManagementNone)) {
						// With NONE present the auth algorithms decide. Example: an OPEN probe has
						// {} and a saved WEP profile has {OPEN, SHARED}: they are not both empty,
						// do not intersect, and their union is not {OPEN}, so there is no match; a
						// saved profile with {OPEN} does match.
						if (wc1.allowedAuthAlgorithms.isEmpty() && wc2.allowedAuthAlgorithms.isEmpty() ||
							   wc1.allowedAuthAlgorithms.intersects(wc2.allowedAuthAlgorithms) ||
							   isOneAlgorithmOpen(wc1.allowedAuthAlgorithms, wc2.allowedAuthAlgorithms))
							rc = true;
					} else {
						rc = true;
					}
				}
			}
		}
		return rc;
	}

	// This will return the networkId (not configId) of the WifiConfiguration found for security and SSID.
	// It returns -1 if no such configuration has been found.
	public int matchWifiConfiguration (String ssid, SECURITY security, WifiManager wifiManager) {

		// Side effect: each saved config with a null SSID met before the first match is removed;
		// the loop stops at the first match, so later ones stay. The list from
		// getConfiguredNetworks is iterated without a null check.
		Log.v(LOG_TAG, "matchWifiConfiguration ENTER for ssid:" + ssid + ",security:" + security.name());

		if (wifiManager == null)
			wifiManager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);

		WifiConfiguration newWifiConfig = new WifiConfiguration();
		newWifiConfig.SSID = "\"" + ssid + "\"";	// note that SSID requires double quotes around it

		SetConfigSecurity(newWifiConfig, security);

		int nMatchedID = -1;

		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

		for (WifiConfiguration wc : list) {
			if (wifiConfigsMatch(newWifiConfig, wc)) {
				nMatchedID = wc.networkId;
				break;
			} else if (wc.SSID == null) {
				// just in case someone else's app or someone manually terminates a network profile mid-edit
				// and doesn't supply a SSID - remove that now.
				MNDLog.w(LOG_TAG, "Removed network with null SSID");
				wifiManager.removeNetwork(wc.networkId);
			}
		}
		return nMatchedID;
	}

	/**
	 * With Wi-Fi off the request is queued instead of applied, and ProcessPendingRemovals must be
	 * called later to carry it out.
	 */
	public void removeWifiConfiguration (String ssid, SECURITY security)
	{

		Log.v(LOG_TAG, "removeWifiConfiguration ENTER for ssid:" + ssid + ",security:" + security.name());

		WifiManager wifiManager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);

		if (!wifiManager.isWifiEnabled()) {
			// add a shared preference of what to do when wifi is turned on again
			SharedPreferences apCtxt = m_Context.getSharedPreferences("netwise_preferences",
					Context.MODE_MULTI_PROCESS);
			// Entries are numbered from 1 by the running count: the first queued removal writes
			// _ssid_1 and _security_1 and sets the count to 1.
			int count = apCtxt.getInt("p2m_count_profiles_to_remove", 0);

			count++;
			String sAppendEntry = "|";
			apCtxt.getString("p2m_profile_to_remove_ssid_" + count, sAppendEntry);
			SharedPreferences.Editor editor = apCtxt.edit();
			editor.putString("p2m_profile_to_remove_ssid_" + count, ssid);
			// Security is stored as an ordinal, so the order of the SECURITY constants must not
			// change while entries are queued.
			editor.putInt("p2m_profile_to_remove_security_" + count, security.ordinal());
			editor.putInt("p2m_count_profiles_to_remove", count);
			// commit writes synchronously, so the queue is on disk before the method returns.
			editor.commit();
			return;
		}

		// Uses matchWifiConfiguration, so this path can also remove saved configs that have a null
		// SSID.
		int nMatchedID = matchWifiConfiguration(ssid, security, wifiManager);
		if (nMatchedID != -1) {
			if (!wifiManager.removeNetwork(nMatchedID)) {
				MNDLog.e(LOG_TAG, "WifiManager.removeNetwork Failed.  ID = " + nMatchedID);
			} else {

				MNDLog.i(LOG_TAG, "removeWifiConfiguration removeNetwork - removing managed offload network: " + ssid);
				SmartOffloadFeatures.getInstance(m_Context).removeManagedNetwork(ssid);

				SaveConfigurationAndNotify(wifiManager);
			}
		} else {
			MNDLog.w(LOG_TAG, "RemoveWifiConfiguration: config not matched");
		}

		return;
	}

	/**
	 * Works from the highest queued number down to 1 and writes the new count once at the end.
	 * Nothing is read or changed while Wi-Fi is off or when the configured list is null or empty.
	 */
	public void ProcessPendingRemovals()
	{
		Log.v(LOG_TAG, "ProcessPendingRemovals ENTER");

		// need to see if there are WifiConfiguration profiles queued up to remove
		WifiManager wifiManager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			Log.w(LOG_TAG, "ProcessPendingRemovals - wifiManager == null");
			return;
		}

		if (wifiManager.isWifiEnabled()) {
			SharedPreferences apCtxt = m_Context.getSharedPreferences("netwise_preferences",
					Context.MODE_MULTI_PROCESS);
			int count = apCtxt.getInt("p2m_count_profiles_to_remove", 0);

			if (count == 0) {
				Log.d(LOG_TAG, "ProcessPendingRemovals - count == 0");
				return;
			}
			SharedPreferences.Editor editor = apCtxt.edit();

			List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
			if ((list == null) || (list.isEmpty())) {
				Log.d(LOG_TAG, "ProcessPendingRemovals - list is null or empty");
				return;
			}

			String ssid;
			SECURITY security;
			boolean bRemoved = false;

			for (int i = count; i > 0; i--) {
				ssid = apCtxt.getString("p2m_profile_to_remove_ssid_" + i, "");
				security = SECURITY.values()[apCtxt.getInt("p2m_profile_to_remove_security_" + i, 6)];
				// Entries with an empty SSID or UNKNOWN security are skipped but neither removed
				// nor subtracted from the count.
				if ((ssid.length() > 0) && (security != SECURITY.UNKNOWN)) {
					WifiConfiguration newWifiConfig = new WifiConfiguration();
					newWifiConfig.SSID =
							"\"" + ssid + "\"";    // note that SSID requires double quotes around it

					SetConfigSecurity(newWifiConfig, security);

					int nMatchedID = -1;

					for (WifiConfiguration wc : list) {
						if (wifiConfigsMatch(newWifiConfig, wc)) {
							nMatchedID = wc.networkId;
							break;
						}
					}

					if (nMatchedID != -1) {
						if (!wifiManager.removeNetwork(nMatchedID)) {
							MNDLog.e(LOG_TAG, "WifiManager.removeNetwork Failed");
							// Stops the whole pass: this entry and all lower-numbered ones stay
							// queued. Example: with count 3, entries 3 and 2 removed and entry 1
							// failing, the count written is 1 and entry 1 is kept.
							break;
						} else {

							MNDLog.i(LOG_TAG, "ProcessPendingRemovals removeNetwork - removing managed offload network: " + ssid);
							bRemoved = true;
							SmartOffloadFeatures.getInstance(m_Context).removeManagedNetwork(ssid);

							editor.remove("p2m_profile_to_remove_ssid_" + i);
							editor.remove("p2m_profile_to_remove_security_" + i);
							count--;
						}
					} else {
						// An entry with no saved match is dropped from the queue as well, since
						// there is nothing left to remove.
						MNDLog.w(LOG_TAG, "RemoveWifiConfiguration: config not matched");
						editor.remove("p2m_profile_to_remove_ssid_" + i);
						editor.remove("p2m_profile_to_remove_security_" + i);
						count--;
					}
				}
			}

			// Saving and broadcasting happen once per pass, and only if at least one network was
			// removed.
			if (bRemoved) {
				SaveConfigurationAndNotify(wifiManager);
			}

			editor.putInt("p2m_count_profiles_to_remove", count);
			editor.commit();
		}
	}


	// Saves the Wi-Fi configuration and, once saved, tells listeners that the network IDs changed.
	private void SaveConfigurationAndNotify(WifiManager wifiManager) {
		// The broadcast is sent only after a successful save and carries the p2m extra, not an
		// SSID.
		if (!wifiManager.saveConfiguration()) {
			MNDLog.e(LOG_TAG, "WifiManager.saveConfiguration Failed");
		} else {
			Intent intent = new Intent("android.net.wifi.NETWORK_IDS_CHANGED");
			intent.putExtra("p2m",true);
			UtilityFuncs.SendBroadcast(m_Context, intent);
		}
	}

	/**
	 * The field must be declared on the destination's own runtime class, not a superclass, and
	 * readable without setAccessible. The method is looked up by exact parameter type, here String
	 * from arg1's runtime class; a null arg1 calls a no-argument method instead.
	 */
	private Object invokeMemberFieldMethod(Object destination, String feildName, String methodName, Object arg1) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException{

		Field field = destination.getClass().getDeclaredField(feildName);
		Object member_obj = field.get(destination);

		Object o = null;
		Method member_method = null;

		if(arg1 != null) {
			member_method = member_obj.getClass().getMethod(methodName, arg1.getClass());
			o = member_method.invoke(member_obj, arg1);

		}else {
			member_method = member_obj.getClass().getMethod(methodName);
			o = member_method.invoke(member_obj);
		}

		return o;

	}

	/**
	 * Passes a null WifiManager, so the overload below looks up the system service itself.
	 */
	public int findConfig (String ssid, SECURITY security) {
		WifiConfiguration newWifiConfig = new WifiConfiguration();
		newWifiConfig.SSID = "\"" + ssid + "\"";	// note that SSID requires double quotes around it
		SetConfigSecurity(newWifiConfig, security);
		return findConfig(newWifiConfig, null);
	}

	// Returns the matching networkId, -1 if not found, -2 if no WifiManager,
	// -3 if wifi is disabled, -4 if the configured networks list is unavailable.
	public int findConfig (WifiConfiguration wc, WifiManager wifiManager) {
		// The first matching saved network wins; the negative codes from -2 to -4 report that no
		// search was possible, and -1 that the search found nothing.
		int nMatchedID = -1;

		if (wifiManager == null)
			wifiManager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager != null) {
			if (wifiManager.isWifiEnabled()) {
				List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

				if (list != null) {
					for (WifiConfiguration wifiConfiguration : list) {
						if (wifiConfigsMatch(wc, wifiConfiguration)) {
							nMatchedID = wifiConfiguration.networkId;
							break;
						}
					}
				} else {
					nMatchedID = -4;
				}
			} else {
				nMatchedID = -3;
			}
		} else {
			nMatchedID = -2;
		}

		MNDLog.v(LOG_TAG, "findConfig: returned " + nMatchedID);

		return nMatchedID;
	}

	//Priority Calculation
	// Returns one above the highest existing priority; once priorities reach 100000
	// all existing ones are reset to 0.
	private int CalculateHighestPriority(WifiManager wifimanager) {
		// Returns one above the highest saved priority: priorities 3, 7 and 0 give 8; an empty
		// list gives 1 and a null list gives 0.
		List<WifiConfiguration> existingConfigs = wifimanager.getConfiguredNetworks();
		int nHighestPriority = 0;

		if(existingConfigs == null) {
			MNDLog.e(LOG_TAG,"[CalculateHighestPriority]-wifimanager.getConfiguredNetworks return null ");
		}else {


			for (WifiConfiguration existingConfig : existingConfigs) {



				if (existingConfig.priority > nHighestPriority) {
					nHighestPriority = existingConfig.priority;
				}
			}

			// Once the highest priority reaches 100000, every saved network is set to 0 and the
			// new profile gets 1, so later calls start counting from 1 again.
			if (nHighestPriority >= 100000) {
				// Try to sort out the priorities
				for (WifiConfiguration existingConfig : existingConfigs) {
					WifiConfiguration config = new WifiConfiguration();
					config.networkId = existingConfig.networkId;
					config.priority = 0;
					// Each update passes a new config carrying only the network id and a priority
					// of 0; the results are not checked.
					wifimanager.updateNetwork(config);
				}
				nHighestPriority = 0;
			}

			nHighestPriority++;
		}

		return nHighestPriority;
	}

	/**
	 * True only when the union of both sets is exactly {OPEN}: {} with {OPEN} gives true, {OPEN}
	 * with {SHARED} gives false. The clone keeps b1 itself unchanged.
	 */
	private boolean isOneAlgorithmOpen (BitSet b1, BitSet b2) {
		BitSet tempBitSet = (BitSet)b1.clone();
		tempBitSet.or(b2);
		BitSet openAuthAlgorithm = new BitSet();
		openAuthAlgorithm.set(WifiConfiguration.AuthAlgorithm.OPEN);
		return tempBitSet.equals(openAuthAlgorithm);
	}
}
