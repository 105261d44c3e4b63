/*
 * An abstract callback type whose single method receives a NetWiseConstants.MobilityState value.
 */
package com.dallenia.mobility;

import com.dallenia.nwd.common.NetWiseConstants;

public abstract class MobilityListener {	
	public abstract void MobilityStateChanged(final NetWiseConstants.MobilityState mobilityState);
};
