/*
 * Maps a manufacturer string to a NetworkStatistics implementation.
 */
package com.dallenia.mnd;

public class NetworkStatisticsFactory
{

	public NetworkStatistics CreateNetworkStatistics(
			String PhoneManufacturer)
	{
		NetworkStatistics networkstatistics = null;
		
		// Exact, case-sensitive match; any other value returns null, and a null argument throws
		// NullPointerException.
		if (PhoneManufacturer.equals("HTC"))
		networkstatistics = new NetworkStatisticsHTCEVO4G();

		return networkstatistics;

	}

}
