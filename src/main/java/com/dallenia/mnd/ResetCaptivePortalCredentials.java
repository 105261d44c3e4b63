/*
 * Asks the user to confirm removing stored captive portal credentials, in a dialog that can only
 * be left through one of its buttons. The positive button records selection 1 and finishes the
 * activity. The onPause that follows then broadcasts a reset request, carrying the MAGICWORD value
 * as an extra, to the ServiceManager component in this app's package. Cancel records 0 and
 * finishes without a broadcast. While the activity is started, its instance is held in a static
 * field so that SimulateAccept can press OK on the user's behalf.
 */
package com.dallenia.mnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.dallenia.nwd.log.MNDLog;

public class ResetCaptivePortalCredentials extends Activity {
	/**
	 * Holds -1 until a button is chosen, 1 after OK and 0 after Cancel. Only 1 triggers the
	 * broadcast in onPause.
	 */
	int m_nCurrentSelection = -1;
	public final static String MAGICWORD = "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}";
	private static boolean bActive = false;
	private static ResetCaptivePortalCredentials resetCaptivePortalCredentials = null;
	
	@Override
	public void onPause() {
		if(m_nCurrentSelection == 1){
			
			MNDLog.v("MNDLOG_JAVA_RESET_CAPTIVE_PORTAL_CREDENTIALS","Sending dallenia.mnd.action.RESET_CAPTIVE_PORTAL_CREDENTIALS intent.");
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(getApplicationContext().getPackageName(),
					"com.dallenia.mnd.ServiceManager"));
			intent.setAction("RESET_CAPTIVE_PORTAL_CREDENTIALS");
			intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
			sendBroadcast(intent);
		}
		super.onPause();
		// Finishing here ends the activity whenever it leaves the foreground, so it is never kept
		// in the background with the question still open.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT < 26) { 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Pull in the log level from preferences
		SharedPreferences prefs = getSharedPreferences("netwise_preferences",
				MODE_MULTI_PROCESS);
		// Reads the log level shared through MODE_MULTI_PROCESS, falling back to 0 when the
		// preference is unset.
		MNDLog.mLogLevel = prefs.getInt("mnd_loglevel", 0);
		// Must run before any content is added to the window, which is why it comes before the
		// dialog is built.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				this.getResources().getString(ResourceMap.GetID("R.string.smsi_mnd_captive_portal_remove_message"))
		)
		.setTitle(
				this.getResources().getString(ResourceMap.GetID("R.string.smsi_mnd_captive_portal_remove_title"))
		)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(
				this.getResources().getString(ResourceMap.GetID("R.string.smsi_mnd_captive_portal_remove_button")),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							onOK();
						}
					}
				)
		
		
		.setNegativeButton(
				this.getResources().getString(ResourceMap.GetID("R.string.smsi_mnd_cancel")),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onCancel();
						}
					}
				)
		.setCancelable(false);

		AlertDialog alert = builder.create();
		alert.show();
	}


	public void onOK() {

		m_nCurrentSelection = 1;
		MNDLog.v("MNDLOG_JAVA_RESET_CAPTIVE_PORTAL_CREDENTIALS","ResetCaptivePortalCredentials::onOK()");	
		finish();
	}

	public void onCancel() {
		
		m_nCurrentSelection = 0;
		MNDLog.v("MNDLOG_JAVA_RESET_CAPTIVE_PORTAL_CREDENTIALS","ResetCaptivePortalCredentials::onCancel()");
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		bActive = true;
		resetCaptivePortalCredentials = this;
	}  
	
	@Override
	public void onStop() {
		super.onStop();
		bActive = false;
		resetCaptivePortalCredentials = null;
	}  
	
	/**
	 * ctx is not used. The call has no effect unless an instance is between onStart and onStop.
	 */
	public static void SimulateAccept(Context ctx) {
		if (bActive) {
			resetCaptivePortalCredentials.onOK();
		}
	}


}
