package com.dallenia.wagsdk.aggregators;

import android.content.Context;

import com.dallenia.wagsdk.errors.WAGError;

/**
 * Holds exactly one wrapper, chosen at construction, and forwards every call to it.
 */
public class BoingoWiFiAggregatorFactory implements IAggregator 
{

	/**
	 * BoingoSDKWrapper joins these to the app's files dir, so the slash yields nested directories.
	 */
	public static final String DATA_DIR_NAME = "wagsdk/data";
	public static final String LOG_DIR_NAME = "wagsdk/logs";
	
	/**
	 * Values of the SDK_TYPE intent extra. Any value other than BOINGO_SPRINT_SDK selects
	 * BOINGO_SDK.
	 */
	public static final int BOINGO_SDK = 0;
	public static final int BOINGO_SPRINT_SDK = 1;
	
	private int mAggregatorType = 0;
	
	private BoingoSDKWrapper mBoingoSDKWrapper = null;
	/**
	 * Only the wrapper matching mAggregatorType is created; the other stays null.
	 */
	private BoingoSDKSprintWrapper mBoingoSDKSprintWrapper = null;
	
	/**
	 * Creates an instance of the factory
	 * @param aggregatorType Determines which Boingo WiFi SDK to load: Boingo or Boingo/Sprint
	 */
	public BoingoWiFiAggregatorFactory(int aggregatorType, boolean debugMode)
	{
		// debugMode reaches only the BOINGO_SPRINT_SDK wrapper; BoingoSDKWrapper takes no
		// arguments.
		if(aggregatorType == BOINGO_SPRINT_SDK) {
	         mAggregatorType = BOINGO_SPRINT_SDK;
	         mBoingoSDKSprintWrapper = new BoingoSDKSprintWrapper(debugMode);
	      } else {
	         mAggregatorType = BOINGO_SDK;
	         mBoingoSDKWrapper = new BoingoSDKWrapper();
	      }
	}
	
	/**
	 *  This method copies needed files from the zipped Aggregator SDK to device memory and initializes the 
     *  aggregator SDK.
	 */
	@Override
	public WAGError initialize(Context context) 
	{
		return mAggregatorType == BOINGO_SPRINT_SDK ? mBoingoSDKSprintWrapper.initialize(context) :
			   mBoingoSDKWrapper.initialize(context);
	}
	
	/**
	 *  This method performs a login request to the specified Access Point.
	 */
	@Override
	public WAGError login(String ssid, String bssid, String uid, String pwd) 
	{
		return mAggregatorType == BOINGO_SPRINT_SDK ? mBoingoSDKSprintWrapper.login(ssid, bssid, uid, pwd) :
			   mBoingoSDKWrapper.login(ssid, bssid, uid, pwd);
	}
	
	/**
     * This method logout the User from the specific SSID.
     * @param ssid The external Wi-Fi access point identifier.
     * @return <code>WAGError</code> object containing error code and Error message for the result.
    */
	@Override
	public WAGError logout(String ssid) 
	{
		return mAggregatorType == BOINGO_SPRINT_SDK ? mBoingoSDKSprintWrapper.logout(ssid) :
			   mBoingoSDKWrapper.logout(ssid);
	}
	
	/**
	 *  This method performs a probe request to the specified Access Point.
	 */
	@Override
	public WAGError probe(String ssid, String bssid) 
	{
		return mAggregatorType == BOINGO_SPRINT_SDK ? mBoingoSDKSprintWrapper.probe(ssid, bssid) :
			   mBoingoSDKWrapper.probe(ssid, bssid);
	}
	
	/**
	 *  This method performs a hasNetwork request to the specified Access Point.
	 */
	@Override
	public WAGError hasNetwork(String ssid) 
	{
		return mAggregatorType == BOINGO_SPRINT_SDK ? mBoingoSDKSprintWrapper.hasNetwork(ssid) :
			   mBoingoSDKWrapper.hasNetwork(ssid);
	}
	
	/**
	 *  This method performs update to the aggregator configuration.
	 */
	@Override
	public WAGError updateConfig(String username, String password) 
	{
		return mAggregatorType == BOINGO_SPRINT_SDK ? mBoingoSDKSprintWrapper.updateConfig(username, password) :
			   mBoingoSDKWrapper.updateConfig(username, password);
	}
	
	/**
	 *  This method un-initializes the aggregator SDK.
	 */
	@Override
	public WAGError destroy(Context context) {
		return mAggregatorType == BOINGO_SPRINT_SDK ? mBoingoSDKSprintWrapper.destroy(context) :
			   mBoingoSDKWrapper.destroy(context);
		
	}

}
