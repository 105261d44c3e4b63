package com.dallenia.titan.android;

import android.util.Log;

/**
 * Thin layer over Log for the titan library. Callers gate their own verbose lines (m_logVerbose),
 * so every call here is passed on.
 **/
public class TitanLog {

	public static int v(String tag, String msg) {
		return Log.v(tag, msg);
	}

	public static int i(String tag, String msg) {
		return Log.i(tag, msg);
	}

	public static int w(String tag, String msg) {
		return Log.w(tag, msg);
	}

	public static int e(String tag, String msg) {
		return Log.e(tag, msg);
	}
}
