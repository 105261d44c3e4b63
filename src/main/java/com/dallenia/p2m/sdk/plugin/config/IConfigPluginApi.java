package com.dallenia.p2m.sdk.plugin.config;

/**
 * Read and write access to the configuration strings kept by ConfigPlugin, which registers itself
 * under this interface. Getters may return null when nothing is stored or the plugin API is
 * unavailable.
 */
public interface IConfigPluginApi {

	/**
	 * Gets P2M server ID
	 * 
	 * @return P2M server ID
	 */
	public String getServerId();

	/**
	 * Gets Operations URL
	 * 
	 * @return Operations URL
	 */
	public String getOperationsUrl();

	/**
	 * Gets Poll URL
	 * 
	 * @return Poll URL
	 */
	public String getPollUrl();

	/**
	 * Gets Notification URL
	 * 
	 * @return Notification URL
	 */
	public String getNotificationUrl();

	/**
	 * Gets Google Cloud Messaging SenderID
	 * 
	 * @return Google Cloud Messaging SenderID
	 */
	public String getGcmSenderId();

	/**
	 * Set P2M server ID configuration
	 * 
	 * @param val
	 *            P2M server ID
	 */
	public void setServerId(String val);

	/**
	 * Set Operations URL configuration
	 * 
	 * @param val
	 *            Operations URL
	 */
	public void setOperationsUrl(String val);

	/**
	 * Set Poll URL configuration
	 * 
	 * @param val
	 *            Poll URL
	 */
	public void setPollUrl(String val);

	/**
	 * Set Notification URL configuration
	 * 
	 * @param val
	 *            Notification URL
	 */
	public void setNotificationUrl(String val);

	/**
	 * Set Google Cloud Messaging SenderID configuration
	 * 
	 * @param val
	 *            Google Cloud Messaging SenderID
	 */
	public void setGcmSenderId(String val);
}
