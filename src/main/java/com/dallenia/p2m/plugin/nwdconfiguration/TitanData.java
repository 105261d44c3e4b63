/*
 * A string-to-string map of collected values, keyed by text category codes or numeric-string keys,
 * with helpers to merge another map into it and to read an entry as a long with a fallback.
 */
package com.dallenia.p2m.plugin.nwdconfiguration;

import java.util.HashMap;
import java.util.Map;

public class TitanData extends HashMap<String, String> {

	public static final String CODE_DISCONNECT = "Disconnect";
	public static final String CODE_CONNECTION = "Connection";
	public static final String CODE_LOCATION = "Location";
	public static final String CODE_SYSTEMINFO = "Systeminfo";	
	public static final String CODE_USERACTION = "UserAction";
	public static final String CODE_APPINFO = "AppInfo";	
	public static final String CODE_PERFORMANCE = "Performance";	
	public static final String CODE_KPINFO = "KPInfo";
    public static final String CODE_RXTXDATA = "RxTxData";
    
	// include data from Data table
	public static final String DATA_TECHNOLOGY_CONNETION = "159";
	public static final String DATA_TECHNOLOGY_SIGNAL_STRENGTH = "163";
	public static final String DATA_CONNECTED_WIFI_BSSID = "203";
	public static final String DATA_SESSION_ID = "205";
	public static final String DATA_DOWNLOAD_LAST_CNT = "208";
	public static final String DATA_UPLOAD_LAST_CNT = "207";
	public static final String DATA_TECHNOLOGY_RADIOSTATE = "200";
	public static final String DATA_WIFI_PROFILE_TYPE = "212";
	public static final String DATA_LATENCY = "217";
	public static final String DATA_RSSI_MIN = "218";
	public static final String DATA_RSSI_MAX = "219";
	public static final String DATA_RSSI_AVG = "220";
	public static final String DATA_THROUGHPUT_DOWN_MIN = "224";
	public static final String DATA_THROUGHPUT_DOWN_MAX = "225";
	public static final String DATA_THROUGHPUT_DOWN_AVG = "226";
	public static final String DATA_THROUGHPUT_UP_MIN = "227";
	public static final String DATA_THROUGHPUT_UP_MAX = "228";
	public static final String DATA_THROUGHPUT_UP_AVG = "229";
	public static final String DATA_RXTX_3G_UP = "231";
	public static final String DATA_RXTX_3G_DOWN = "232";
	public static final String DATA_RXTX_2G_UP = "233";
	public static final String DATA_RXTX_2G_DOWN = "234";
	public static final String DATA_RXTX_LTE_UP = "235";
	public static final String DATA_RXTX_LTE_DOWN = "236";
	public final static String DATA_ACTIVE_THROUGHPUT = "264";
	public final static String DATA_SCREENSTATE = "283";
	
	public static final String DATA_LOCATION_ID = "325";
	
	/**
	 * Package-private; copies every entry of src into the new map, so later changes to src do not
	 * affect it.
	 */
	TitanData(HashMap<String, String> src) {
		super(src);
	}
	
	/**
	 * Overwrites existing keys with td's values and adds new ones, while keys absent from td are
	 * kept. Example: {159:"1",163:"-70"} updated with {163:"-65"} gives {159:"1",163:"-65"}.
	 */
	public void update(TitanData td) {
	  for (Map.Entry<String, String> e :td.entrySet()) {
		  put(e.getKey(), e.getValue());
	  }
	}
	
	/**
	 * Parses the stored string as a decimal long. A missing key, a null value or text such as
	 * "12.5" or "abc" yields defaultValue, while "42" yields 42. Values beyond the long range also
	 * fall back to the default, because parseLong throws NumberFormatException for them.
	 */
	public long getData(String key, long defaultValue) {
		String sVal = get(key);
		long value = defaultValue;
		if (sVal != null) {
			try {
			value = Long.parseLong(sVal);
			}
			catch (NumberFormatException nfe) { }
		}
		return value;
	}
	
}
