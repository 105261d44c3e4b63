package com.dallenia.titan.android;

/**
 * Every callback does nothing by default. Subclass it and override only the events you need.
 */
public class IProgressCallback {

	/**
	 * Called upon progress updates.
	 * 
	 * @param itemID
	 *            progress set identifier.
	 * @param downloadedBytes
	 *            number of bytes downloaded thus far.
	 * @param totalBytes
	 *            total number of bytes for this progress set (itemID).
	 * @param bytesPerSecond
	 *            the number of bytes being downloaded per second.
	 */
	public void onProgressUpdate(String itemID, double downloadedBytes,
			double totalBytes, double bytesPerSecond) {
		;

	}

	/**
	 * Called when a process is cancelled.
	 * 
	 * @param itemID
	 *            identifier of the process that was cancelled.
	 */
	public void onDownloadCancel(String itemID) {
		;

	}

	/**
	 * Called upon completion of a process.
	 * 
	 * @param itemID
	 *            identifier of the process that is complete.
	 */
	public void onDownloadComplete(String itemID) {
		;
	}

	/**
	 * Called if there is an error authenticating against the proxy server.
	 * 
	 * @param itemID
	 *            identifier of the process that this error occurred in.
	 * @param errorCode
	 *            a numeric code denoting what error occurred.
	 * @param errorDescription
	 *            the proxy host.
	 */
	public void onProxyAuthenticationError(String itemID, long errorCode, String errorDescription) {
		;
	}

	/**
	 * Called if there is an error during a download.
	 * 
	 * @param itemID
	 *            identifier of the process that this error occurred in.
	 * @param errorCode
	 *            a numeric code denoting what error occurred.
	 */
	public void onDownloadError(String itemID, long errorCode) {
		;
	}

}
