/*
 * Groups a titan_error result with database size, row count, and the time and sequence bounds of
 * deleted events.
 */
package com.dallenia.titan.android;

public class TitanReturnType {

	public titan_error eError;
	public long lDatabaseSize;
	public long lRowCount;

	public String sDeletedEventStartTime;
	public String sDeletedEventEndTime;
	public long lDeletedEventStartSequence;
	public long lDeletedEventEndSequence;

}
