package com.dallenia.nwd.db;

public class MNDDBVersion
{
	// We only need a single instance per process
	private static final MNDDBVersion instanceMNDDBVersion = new MNDDBVersion();

	/**
	 * Always returns the same instance, created when the class loads.
	 */
	public static MNDDBVersion GetInstance()
	{
		return instanceMNDDBVersion;
	}
	
	private MNDDBVersion()	
	{
	}

}
