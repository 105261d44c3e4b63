package com.dallenia.p2m.plugin.DevInfo.api;

import android.content.Context;

/**
 * Device info plugin api interface
 */
public interface IDevInfoPluginApi {

	/**
	 * Get IMEI identifying device modem
	 * 
	 * @param context
	 *            Provide context in order to query Android API
	 * @return IMEI in String format
	 */
	String getIMEI(Context context);

	/**
	 * Get MEID identifying device modem
	 * 
	 * @param context
	 *            Provide context in order to query Android API
	 * @return MEID in String format
	 */
	String getMEID(Context context);

	/**
	 * Get IMSI
	 * 
	 * @return IMSI in String format
	 */
	String getIMSI();

	/**
	 * Get device serial number
	 * 
	 * @return Serial number in String format
	 */
	String getSerialNumber();

	/**
	 * Get device model
	 * 
	 * @return Device model in String format
	 */
	String getModel();

	/**
	 * Get device manufacturer
	 * 
	 * @return Device manufacturer in String format
	 */
	String getManufacturer();

	/**
	 * Get device OS version
	 * 
	 * @return Device OS version in String format
	 */
	String getOS();

	/**
	 * Get device Advertising ID
	 * 
	 * @param context
	 *            Provide context in order to query Android API
	 * @return Advertising ID in String format
	 */
	String getAdvID(Context context);
}
