/*
 * Six constants naming categories of network error, with no fields or behavior.
 */
package com.dallenia.DM.fumo.platform;

public enum NetworkErrorDetails
{
	DISABLED,
	NO_NETWORK,
	SERVER_UNAVAILABLE,
	BROKEN,
	TEMPORARY_ERROR,
	PERMANENT_ERROR,
}
