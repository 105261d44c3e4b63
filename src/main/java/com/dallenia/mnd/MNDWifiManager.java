/*
 * Wraps the system Wi-Fi service so callers get scan results only when coarse location permission
 * is granted and the service was found; otherwise they get null.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.dallenia.nwd.common.UtilityFuncs;

import java.util.List;

public class MNDWifiManager implements IMNDWifiManager {

	private WifiManager m_WifiManager;
	private Context m_Context;

	public MNDWifiManager(Context context) {
		m_WifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		m_Context = context;
	}

	@Override
	public List<ScanResult> getScanResults() {
		UtilityFuncs utils = UtilityFuncs.getInstance(m_Context);
		if (utils.isPermissionGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION)
				&& m_WifiManager != null) {
			return m_WifiManager.getScanResults();
		} else {
			// Null covers both a missing permission and a missing service, so callers cannot tell
			// which one failed.
			return null;
		}
	}

}
