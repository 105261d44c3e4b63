package com.dallenia.p2m.core;

/**
 * Enum for ordering of resources inside of the plugin.
 */
public enum P2MResourceOrder {
	/**
	 * Use for database index only. Doesn't matter what the order is, and DB can use any order the
	 * most suitable for the management. DB should prefer this. Cannot be used in IP2MResource.
	 */
	UNSPECIFIED,
	/**
	 * Indexes resources according their numeric value. Can be used for IP2MResource. Use if
	 * automatic optimial order is not required by the use-case.
	 */
	ASCENDING,
	/**
	 * Indexes resources according their inverted numeric value. Can be used for IP2MResource. Use if
	 * automatic optimial order is not required by the use-case.
	 */
	DESCENDING
}
