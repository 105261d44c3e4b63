/*
 * Forwards broadcasts to a WiFiEngine held in static state, but only when the "magicword" extra
 * matches a fixed token. A mismatched or missing token aborts the broadcast with result code 3. A
 * valid token with no engine set aborts it with code 4. The engine is set, read and cleared
 * through the static methods.
 */
package com.dallenia.mnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WiFiManager extends BroadcastReceiver {

	
	/**
	 * Static because Android can create a fresh receiver object for each broadcast, and the
	 * registration must outlive them.
	 */
	private static WiFiEngine m_wifiEngine = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// validate that it is our intent
		String messWord = intent.getStringExtra("magicword");
		if (messWord == null || !messWord.contentEquals("{353B61EC-4B51-4b46-A32D-1DE51C3ACB84}")) {
			this.setResultCode(3);
			this.abortBroadcast();
		}
		else if (m_wifiEngine != null)
		{
			m_wifiEngine.HandleBroadcastIntent(this, context, intent);
		}
		else
		{
			// no engine registered to handle the request
			this.setResultCode(4);
			this.abortBroadcast();
		}
	}

	public static void SetWifiEngine(WiFiEngine wifiEngine ){
		m_wifiEngine = wifiEngine;
	}
	
	public static void ClearWifiEngine(){
		m_wifiEngine = null;
	}
	
	public static  WiFiEngine GetWifiEngine(){
		return m_wifiEngine;
	}

}
