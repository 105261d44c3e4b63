package com.dallenia.nwd.common;

//Enumeration of the supported WAG credential providers,
//or no wag (WAG_TYPE_NONE)
public enum WagType
{
	/**
	 * Constant names are written into NWDScanResult parcels. Renaming one breaks reading between
	 * processes.
	 */
	WAG_TYPE_BOINGO,
	WAG_TYPE_IPASS,
	WAG_TYPE_BOINGO_SPRINT,
	
	// Below is included only for local (NWD) usage for normal wifi networks etc.
	WAG_TYPE_NONE
}
