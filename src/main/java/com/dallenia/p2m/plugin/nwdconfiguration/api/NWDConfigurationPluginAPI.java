package com.dallenia.p2m.plugin.nwdconfiguration.api;

import java.util.HashMap;

/**
 * Interface to API Calls for NWDConfiguration Plugin
 */
public interface NWDConfigurationPluginAPI
{

	/**
	 * informs the policy based management that the device policy version has changed
	 * @param newVersion
	 * @return true if si was successful
	 */
	boolean updatePolicyVersion(String newVersion); 
	
	/**
	 * allows the embedded component to indicate whether it can effectively be
	 * downloaded or not
	 * @param bCanDownload
	 * @return
	 */
	boolean updateCanDownload(boolean bCanDownload);
	
	/**
	 * updates the enabled status of the event component 
	 * @param iresourceId
	 * @return
	 */
	boolean updateEnabledStatus(int iresourceId);
	
	/**
	 * handles an analytical event sent by the underlay component, according to 
	 * the given parameters and attributes
	 * @param sEvent
	 * @param params
	 */
	void handleAnalyticsEvent(String sEvent, HashMap<String,String> params);
	
	/**
	 * registers and adds an INWDObserver to the list of 
	 * observers that will receive
	 * the communication from the NWD when the regarded
	 * event component has triggered an event
	 * @param observer
	 */
	void addObserver(INWDObserver observer);
	
	/**
	 * removes the INWDObserver from the list of observers 
	 * used by the event component.
	 * @param observer
	 */
	void removeObserver(INWDObserver observer);
}
