/*
 * Error codes, each with a fixed integer read through getValue. Zero means no error, and the other
 * codes run from -100 up to -86.
 */
package com.dallenia.titan.android;

public enum lt_error
{
	lt_error_noError(0),
	lt_error_NotInitialized(-100),
	lt_error_AlreadyInitialized(-99),
	lt_error_ObserverFailure(-98),
	lt_error_DisabledByConfigFile(-97),

	lt_error_BufrTooSmall(-96),
	lt_error_ParamErr(-95),
	lt_error_Invalid_Config_File(-94),
	lt_error_Config_String_Size_Err(-93),
	lt_error_TmpFileError(-92),
	lt_error_SQLite_Open_Err(-91),
	lt_error_SQLite_Init_Err(-90),
	lt_error_SQLite_Delete_Err(-89),
	lt_error_SQLite_Update_Err(-88),
	lt_error_GetTempPathFailed(-87),
	lt_error_GetTempFileNameFailed(-86),

	/**
	 * Sits far below the -100 to -86 range used by the other codes.
	 */
	lt_error_TitanErrorOffset(-1000);

	private int value;

	public int getValue()
	{ return value; }

	lt_error(int value)
	{ this.value = value; }
}
