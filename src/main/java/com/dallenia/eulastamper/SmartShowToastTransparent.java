/*
 * Activity that shows a toast from the "message" and "icon" extras of its launching intent, then
 * closes at once.
 */
package com.dallenia.eulastamper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dallenia.nwd.log.MNDLog;

public class SmartShowToastTransparent extends Activity {

	public static final String LOG_TAG = "MNDLOG_JAVA_SmartShowToastTransparent";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			SmartUtils.Initialize(this.getApplicationContext());
			MNDLog.d(LOG_TAG, "SmartShowToastTransparent onCreate");
			Intent intent = this.getIntent();
			SmartUtils.ShowToast(intent.getStringExtra("message"), intent.getStringExtra("icon"), false);
		} catch (Exception ex) {
			MNDLog.e(LOG_TAG, "SmartShowToastTransparent onCreate exception: " + ex.getMessage());
		}
		// Finish runs even when initialization or the toast call throws, so the activity never
		// stays open.
		this.finish();
	}

}
