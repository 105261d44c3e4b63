package com.dallenia.p2m.plugin.nwdconfiguration.api;

public interface INWDObserver {
	
	/**
	 * receives a notification from the network doctor indicating that the 
	 * EventComponent has initiated a connection with the given resourceId
	 * @param resourceId
	 */
	void onConnect(long resourceId);
	
	/**
	 * receives a notification from the network doctor indicating that the
	 * EventComponent has terminated the connection to the given resourceId
	 * @param resourceId
	 */
	void onDisconnect(long resourceId);
	
	/**
	 * receives a notification from the network doctor indicating the
	 * performance result for the given resourceId
	 * @param resourceId
	 */
	void onPerformance(long resourceId);
	
	/**
	 * receives a notification from the network doctor indicating how much data
	 * has been received and sent by the EventComponent on the network exposed 
	 * by the given resourceId
	 * @param resourceId
	 * @param rxVolume
	 * @param txVolume
	 */
	void onRxTxData(long resourceId, long rxVolume, long txVolume);
	
	
}
