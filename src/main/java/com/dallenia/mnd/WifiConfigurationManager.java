/*
 * Keeps one process-wide cache of the WiFi networks the system has configured, filled from
 * WifiManager. getConfiguredNetworks hands back the cached synchronized list itself, querying the
 * OS only when the cache is empty or a refresh is forced, and getConfigurationForNetwork always
 * forces a refresh before matching by SSID. Callers that iterate the returned list need to hold
 * its lock, as the lookup here does.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WifiConfigurationManager {

	private static final String LOGTAG = "WifiConfigMgr";

	private static WifiConfigurationManager sInstance;

	private WifiManager mWifiManager;

	private List<WifiConfiguration> mWifiConfigurationsList;


	/**
	 * Creates the single instance lazily under the class lock, so concurrent first calls cannot
	 * build two managers.
	 */
	public static synchronized WifiConfigurationManager getInstance(){
		if ( null == sInstance ){
			sInstance = new WifiConfigurationManager();
		}
		return sInstance;
	}

	private WifiConfigurationManager() {
		mWifiManager = (WifiManager) SMSIMNDApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWifiConfigurationsList = Collections.synchronizedList(new ArrayList<WifiConfiguration>());
	}

	@NonNull
	public List<WifiConfiguration> getConfiguredNetworks() {
		return getConfiguredNetworks(false);
	}

	@NonNull
	public List<WifiConfiguration> getConfiguredNetworks(boolean force) {
		synchronized (mWifiConfigurationsList) {
			// An empty cache triggers a query on every call, so a device with no saved networks
			// asks WifiManager each time.
			if (mWifiConfigurationsList.isEmpty() || force) {
				updateConfiguredNetworks();
			}
			return mWifiConfigurationsList;
		}
	}

	public void updateConfiguredNetworks() {
		List<WifiConfiguration> osConfiguredNetworks = mWifiManager.getConfiguredNetworks();
		// A null result from WifiManager leaves the previous cache in place instead of emptying
		// it.
		if (null == osConfiguredNetworks) {
			MNDLog.d(LOGTAG, "updateConfiguredNetworks(); osConfiguredNetwork is null");
		} else {
			synchronized (mWifiConfigurationsList) {
				// Clearing and refilling under the list's lock means no caller holding that lock
				// sees a half-filled cache.
				mWifiConfigurationsList.clear();
				mWifiConfigurationsList.addAll(osConfiguredNetworks);
			}
		}
	}

	@Nullable
	public WifiConfiguration getConfigurationForNetwork(@NonNull String ssid) {

		String ssidWithQuotes = UtilityFuncs.encloseInQuotes(ssid);

		synchronized (mWifiConfigurationsList) {
			// Holding the lock across the forced refresh and the loop stops another thread
			// replacing the contents mid-iteration; the lock is reentrant, so the nested
			// synchronized blocks do not deadlock.
			for (WifiConfiguration configuration : getConfiguredNetworks(true)) {
				// Stored SSIDs are compared with the quoted form from encloseInQuotes, and
				// TextUtils.equals tolerates a null SSID; no match returns null.
				if (TextUtils.equals(configuration.SSID, ssidWithQuotes)) {
					return configuration;
				}

			}
		}
		return null;
	}
}
