/*
 * Operations an aggregator must provide; WAGSDK's handler looks one up by aggregator type, calls
 * the method matching each action, and reports the returned WAGError.
 */
package com.dallenia.wagsdk.aggregators;

import android.content.Context;

import com.dallenia.wagsdk.errors.WAGError;

public interface IAggregator 
{
	WAGError initialize(Context context);
	WAGError destroy(Context context);
	WAGError login(String ssid, String bssid, String uid, String pwd);
    WAGError logout(String ssid);
	WAGError probe(String ssid, String bssid);
	WAGError hasNetwork(String ssid);
	WAGError updateConfig(String username, String password);
}
