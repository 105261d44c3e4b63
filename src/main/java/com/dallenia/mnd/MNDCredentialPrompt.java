/*
 * Shows a login dialog that asks for a Wi-Fi username and password, in mode 0 (WISPr) or any other
 * mode (PEAP), and reports the outcome by broadcast. Login saves the username and the encrypted
 * password to the shared "netwise_preferences" and broadcasts selection 1. Cancel broadcasts
 * selection 2, and an activity stopped with no choice broadcasts selection -1 from onStop. Closing
 * the dialog in any way finishes the activity. In mode 0 a handler checks the Wi-Fi state every 5
 * seconds and finishes the activity once the connection is gone.
 */
package com.dallenia.mnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dallenia.nwd.common.AESEncryptDecrypt;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

public class MNDCredentialPrompt extends Activity {
	protected MessageHandler m_handler = null;
	AlertDialog m_alert = null;
	SharedPreferences m_prefs = null;
	TextView m_tv_username = null;
	TextView m_tv_password = null;
	/**
	 * -1 means no button was pressed yet, 1 means Login and 2 means Cancel. onStop broadcasts only
	 * while this is still -1.
	 */
	int m_nCurrentSelection = -1;
	private String m_Header=null;
	private String m_ssid = "";
	private String m_bssid = "";
	// 0 = WISPr authentication, otherwise PEAP authentication
	private int m_nMode = 0;
	View m_textEntryView = null;
	Context m_context = null;


	/**
	 * Routes both dialog buttons to onButtonClick, with DialogInterface.BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE as the button code.
	 */
	private OnClickListener onButtonClickListener = new OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			MNDCredentialPrompt.this.onButtonClick(which);
		}
	};
	
	// The key that the typed password is handed to UIEngine under, which both sides take from here:
	// the app's Android ID.
	static String getHandOverKey(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public void onPause(){
		MNDLog.v("MNDLOG_JAVA_WISPRALERT", "onPause() - entering "+ "m_nCurrentSelection == " +m_nCurrentSelection +" -m_nMode == "+ m_nMode + "  ssid == " + m_ssid);
		super.onPause();
	}
	

	 @Override
	 public void onStop(){
		// Cancels the pending Wi-Fi check so it cannot fire while the activity is stopped.
		m_handler.removeMessages(1);
		 		 
	    MNDLog.v("MNDLOG_JAVA_WISPRALERT", "onPause() - entering "+ "m_nCurrentSelection == " +m_nCurrentSelection +" -m_nMode == "+ m_nMode + "  ssid == " + m_ssid);

		 // Covers leaving the prompt without pressing a button, for example when the check
		 // finishes the activity. Listeners still get a dismissal broadcast, with selection -1 and
		 // the SSID under the extra key for the current mode.
		 if (m_nCurrentSelection == -1) {
		    	Intent intent = new Intent();
		    	 intent.setAction(GetActionString());
		    	 intent.putExtra("selection", m_nCurrentSelection);
		    	 if (m_nMode == 0) {
		    		 intent.putExtra("wisprssid", m_ssid);
		    	 }else{
		    		 intent.putExtra("ssid", m_ssid);		 	
		    	 }
		    	 sendBroadcast(intent);
		    }
		 	
		 // The field is cleared after dismiss so a later onStop does not dismiss the same dialog
		 // again. Dismissing it also runs the dismiss listener, which calls finish.
		 if (m_alert != null) {
			 MNDLog.v("MNDLOG_JAVA_WISPRALERT", "onStop() -m_alert.dismiss() dismiss");
		     m_alert.dismiss();
		     m_alert = null;
		 }
		 
		 if (m_nMode == 0) {	 
				MNDLog.v("MNDLOG_JAVA_WISPRALERT", "onStop() - Exit");
		}else {
			    MNDLog.v("MNDLOG_JAVA_WISPRALERT", "[CDMA_Auth] -onStop() - Exit");
		}
		
		super.onStop();
	 }
	 	/**
	 	 * Picks the broadcast action from m_nMode. 0 gives the WISPr action, and any other value
	 	 * gives the PEAP action.
	 	 */
	 	private String GetActionString()
	    {
	    	String straction;

	    	if ( m_nMode == 0) {
	    		straction = "dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED";
	    	}else{
	    		straction = "dallenia.mnd.action.PEAP_CREDENTIAL_PROMPT_DISMISSED";
	    		MNDLog.v("MNDLOG_JAVA_WISPRALERT", "[CDMA_Auth ] Action is:"+ straction);
	    	}
	    	return straction;
	    }
	
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	    	// The log level is read before the first log call so that onCreate's own messages
	    	// follow it. A missing key gives 0.
	    	MNDLog.mLogLevel = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS).getInt("mnd_loglevel", 0);
	    	m_context = this;    
	    	
	        MNDLog.v("MNDLOG_JAVA_WISPRALERT", "onCreate() - entering");
	        super.onCreate(savedInstanceState);
	        
			// Portrait is locked only below Android O. On O and later the orientation is left
			// unchanged.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
	           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

	        // The starting intent must carry extras. If "mode" is missing, getInt returns 0 and
	        // the prompt runs as WISPr.
	        m_nMode = getIntent().getExtras().getInt("mode");
	        MNDLog.v("MNDLOG_JAVA_WISPRALERT", "[CDMA_Auth] - m_nMode:"+m_nMode);
	        
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_handler = new MessageHandler();
			
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// With no WifiManager the dialog is never shown. The activity broadcasts selection -1,
			// with no SSID extra, and finishes.
			if (wifiManager == null) 
			{
	        	MNDLog.v("MNDLOG_JAVA_WISPRALERT", "onCreate()::wifiManager == null;");
		    	Intent intent = new Intent();
		    	intent.setAction(GetActionString());
		    	intent.putExtra("selection", m_nCurrentSelection);
		    	sendBroadcast(intent);
		    	finish();
				
			}
			else
			{
				NetworkInfo ni = UtilityFuncs.GetNetworkInfo(this, ConnectivityManager.TYPE_WIFI);
				if (m_nMode == 0) { 
					m_ssid = getIntent().getExtras().getString("wisprssid");
					// Only WISPr needs a connected Wi-Fi network before it prompts. PEAP prompts
					// in any state and only logs the state.
					if (ni.getState() != NetworkInfo.State.CONNECTED) {
			        	MNDLog.v("MNDLOG_JAVA_WISPRALERT", "onCreate()::ni.getState() != NetworkInfo.State.CONNECTED");
				    	Intent intent = new Intent();
				    	intent.setAction(GetActionString());
				    	intent.putExtra("selection", m_nCurrentSelection);
				    	sendBroadcast(intent);
				    	finish();
				    	return;
				    }
				}else{	       
					      m_ssid = getIntent().getExtras().getString("ssid"); 
					      m_bssid = getIntent().getExtras().getString("bssid"); 
					      
						   MNDLog.v("MNDLOG_JAVA_WISPRALERT", "[CDMA_Auth] -m_ssid:"+m_ssid+",m_bssid:"+m_bssid);
						   MNDLog.v("MNDLOG_JAVA_WISPRALERT", "[CDMA_Auth] -onCreate()::ni.getState() is  "+ ni.getState().name() +" when prompting for PEAP Profiles ");
				}
			    
				if (m_Header == null)
				{
					// Retrieve the header text from the resources.
					Resources res = getResources();
					m_Header = res.getString(ResourceMap.GetID("R.string.smsi_mnd_wifi_alert_1"));							
				}	        	
	        	
				LayoutInflater factory = LayoutInflater.from(this);
				m_textEntryView = factory.inflate(ResourceMap.GetID("R.layout.smsi_mnd_credentials"), null);
				
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				
				alert.setTitle(String.format(getResources().getString(ResourceMap.GetID("R.string.smsi_mnd_login_title")), m_ssid));
				alert.setView(m_textEntryView);
				// setCancelable(false) stops the back key from closing the dialog, so the user has
				// to choose Login or Cancel.
				alert.setPositiveButton(getResources().getString(ResourceMap.GetID("R.string.smsi_mnd_login")), onButtonClickListener)
					 .setNegativeButton(getResources().getString(ResourceMap.GetID("R.string.smsi_mnd_cancel")),onButtonClickListener)
					 .setCancelable(false);
				final AlertDialog loginPrompt = alert.create();
				
				m_alert = loginPrompt;
				
				// Any dismissal ends the activity, so the activity lasts exactly as long as the
				// dialog.
				m_alert.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
						MNDLog.v("MNDLOG_JAVA_WISPRALERT", "OnDismissListener::onDismiss();");
						finish();
					}
				});
				
				m_alert.show();
				if (m_nMode == 0) {
					// Starts the 5000 ms Wi-Fi check, but only in WISPr mode. MessageHandler then
					// reschedules itself for as long as the connection holds.
					m_handler.sendEmptyMessageDelayed(1, 5000);
				}	
			}
		}
	   	  
		/**
		 * Reads both text fields from the inflated layout, sends the broadcast for the pressed
		 * button, and always finishes at the end.
		 */
		private void onButtonClick(int which) 
		{
			MNDLog.v("MNDLOG_JAVA_WISPRALERT", "onButtonClick()");
			int id = which;
			EditText tv_username;
			EditText tv_password;
			tv_username = (EditText) m_textEntryView.findViewById(ResourceMap.GetID("R.id.smsi_mnd_txt_username"));
			tv_password = (EditText) m_textEntryView.findViewById(ResourceMap.GetID("R.id.smsi_mnd_txt_password"));
			switch(id) 
			{
			case DialogInterface.BUTTON_POSITIVE:
			    	MNDLog.v("MNDLOG_JAVA_WISPRALERT", "onButtonClick()::BUTTON_POSITIVE");
					// The selection is set before the activity finishes, so onStop sees 1 and does
					// not send a second broadcast with -1.
					m_nCurrentSelection = 1;
					Intent intent = new Intent();
					intent.setAction(GetActionString());
					if (m_nMode == 0) {
						intent.putExtra("wisprssid", m_ssid);	
						//..username and password are saved in here for both WISPR and CDMA
						intent.putExtra("mode", m_nMode);			
						SharedPreferences prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = prefs.edit();										
						editor.putString("wispr_username", tv_username.getText().toString());
						// The username is stored as plain text. The password is stored encrypted
						// with encryptV2 under getHandOverKey. commit writes synchronously, so the
						// stored values are in place before the broadcast goes out.
						editor.putString("wispr_password", AESEncryptDecrypt.encryptV2(tv_password.getText().toString(), getHandOverKey(this)));
						editor.commit();
					}else{
						intent.putExtra("ssid", m_ssid);
						intent.putExtra("bssid", m_bssid);
						//..username and password are saved in here for both WISPR and CDMA
						intent.putExtra("mode", m_nMode);								
						SharedPreferences prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = prefs.edit();										
						editor.putString("peap_username", tv_username.getText().toString());
						// PEAP keeps its credentials under separate keys, so a WISPr login does
						// not overwrite them.
						editor.putString("peap_password", AESEncryptDecrypt.encryptV2(tv_password.getText().toString(), getHandOverKey(this)));
						editor.commit();
					}
					intent.putExtra("selection", m_nCurrentSelection);
					// Only the Login broadcast carries has_credential. Cancel and -1 broadcasts
					// leave it out.
					intent.putExtra("has_credential", true);
					sendBroadcast(intent);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
					MNDLog.v("MNDLOG_JAVA_WISPRALERT", "onButtonClick()::BUTTON_NEGATIVE");
					// Cancel stores nothing and adds no "mode" extra. It sends only the SSID
					// extras and selection 2.
					m_nCurrentSelection = 2;
					Intent intent2 = new Intent();
					intent2.setAction(GetActionString());	
					if (m_nMode == 0) {						
						intent2.putExtra("wisprssid", m_ssid);
					}else{
						intent2.putExtra("bssid",m_bssid);
						intent2.putExtra("ssid", m_ssid);
					}
					intent2.putExtra("selection", m_nCurrentSelection);
					sendBroadcast(intent2);
				break;
				
			default:
				MNDLog.v("MNDLOG_JAVA_WISPRALERT", "onButtonClick()::__unknown_button__");
				break;
			}
			finish();
		}
	   
		
		/**
		 * Handles message 1, the Wi-Fi check. The check finishes the activity when the WifiManager
		 * is missing, Wi-Fi is off, the network is not connected, there is no connection info, the
		 * SSID is empty or the mode is 1. Otherwise it posts itself again after 5000 ms. The
		 * handler is built in onCreate on the activity's thread, so it runs on that thread's
		 * looper.
		 */
		class MessageHandler extends Handler
		{
			@Override
			public void handleMessage(Message msg)
			{
				MNDLog.v("MNDLOG_JAVA_WISPRALERT", "MessageHandler::handleMessage()"+msg.what);
				switch (msg.what)
				{
					case 1:
						WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						if (wifiManager == null) 
						{
							finish();
							break;
						}

						if (wifiManager.isWifiEnabled() == false) 
						{
							finish();
							break;
						}
					
						NetworkInfo ni = UtilityFuncs.GetNetworkInfo(m_context, ConnectivityManager.TYPE_WIFI);
						
					    if (ni.getState() != NetworkInfo.State.CONNECTED) 
					    {
							finish();
							break;
						}
						
					    WifiInfo wi = wifiManager.getConnectionInfo();
						if (wi == null) 
						{
							finish();
							break;
						}
						
						// check current SSID to make sure we are still on an
						//  access point 
						String tmpSSID = WiFiEngine.getCurrentSSID(getApplicationContext());
						// An empty SSID is taken to mean the device is not on an access point. The
						// code treats the result as non-null.
						if (tmpSSID.length() == 0) 
						{
							finish();
							break;
						}

						if (m_nMode == 1) {
							finish();
							break;
						}
						
						m_handler.sendEmptyMessageDelayed(1, 5000);
						break;
					default:
						break;
				}
			}
		};
		
		@Override
		public void onDestroy()
		{
			// Removes any pending check so the handler does not run after the activity is
			// destroyed.
			m_handler.removeMessages(1);
			MNDLog.v("MNDLOG_JAVA_WISPRALERT", "onDestroy() - entering "+ "m_nCurrentSelection == " +m_nCurrentSelection +" -m_nMode == "+ m_nMode + "  ssid == " + m_ssid);
			if (m_nMode == 0) {	
				
		   		 MNDLog.v("MNDLOG_JAVA_WISPRALERT", "onDestroy() - entering");
			}else{
				MNDLog.v("MNDLOG_JAVA_WISPRALERT", "[CDMA_Auth] -onDestroy() - entering");
			}
			super.onDestroy();
		}
}
