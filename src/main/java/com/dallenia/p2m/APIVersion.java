/*
 * Holds the API version as two constants, major 1 and minor 1.
 */
package com.dallenia.p2m;

public class APIVersion {

	public static final int API_MAJOR_VERSION = 1;
	public static final int API_MINOR_VERSION = 1;
}
