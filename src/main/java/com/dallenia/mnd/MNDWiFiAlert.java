package com.dallenia.mnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dallenia.eulastamper.SmartOffloadFeatures;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.util.List;

/**
 * Displays an alert that Wi-Fi networks are available. User may choose to set up Wi-Fi now, 
 * remind later or never again.
 *
 * See the layout file for how the dialog elements are laid out.
 */
public class MNDWiFiAlert extends Activity {    
	
    // preference keys for neverRemindMeAgain (true/false), ReminderMaxCount, ReminderCount and their backup copies
    public static final String ReminderMaxCountKey = "ReminderMaxCount";  
    public static final String ReminderCountKey = "ReminderCount";     
    public static final String NeverRemindMeAgainKey = "NeverRemindMeAgain";
    public static final String MinDataCollectionDaysBackup = "MinDataCollectionDaysRoaming";
    public static final String ReminderMaxCountKeyBackup = "ReminderMaxCountRoaming";
    public static final String ReminderCountKeyBackup = "ReminderCountRoaming";
    public static final String NeverRemindMeAgainKeyBackup = "NeverRemindMeAgainRoaming";
    public static final String ReminderDurationBackup = "ReminderDurationRoaming";
            
	static int m_reminderMaxCount = -1;  // -1 means not yet initialized
	static int m_reminderCount = -1;     // -1 means not yet initialized
    
	private static MNDWiFiAlert mndWifiAlertInstance = null;
	protected MessageHandler m_handler = null;
	
	public AlertDialog m_alert = null;
	SharedPreferences m_prefs = null;
	TextView m_text = null;
	// -1 = dismissed without a choice, 0 = set up now, 1 = remind me again, 2 = never remind me again
	int m_nCurrentSelection = -1; // dialog dismiss to start with
    private Resources m_res = null;
    private String m_wifiAlertFirst = null;
    private String m_wifiAlertLast = null;
    private String m_wifiAlertMiddle_singular = null;
    private String m_wifiAlertMiddle_plural = null;
	
	/** 
	 * Called when this activity loses the foreground; broadcasts the dismissal if no choice was made and finishes.
	 */
	@Override
	public void onPause() {
		MNDLog.v("MNDLOG_JAVA_WIFIALERT", "entering onPause()");
        // Only a dismissal without a choice is broadcast here. A button click has already
        // broadcast its selection through finishDialog, so this avoids a second broadcast.
        if(m_nCurrentSelection == -1) {
            Intent dialogIntent = new Intent();
            dialogIntent.setAction("dallenia.mnd.action.WIFIALERT_DISMISSED");
            dialogIntent.putExtra("wifi_alert_selection", m_nCurrentSelection);
            sendBroadcast(dialogIntent);                 
        }
		
		// The alert never survives losing the foreground. It has to be raised again through a new
		// activity.
		finish();
		super.onPause();
	}
	
	/**
	 * called when this activity is no longer visible to the user/screen lay out change
	 */
	@Override
    public void onStop() {
		MNDLog.v("MNDLOG_JAVA_WIFIALERT", "entering onStop(), screen lay out might have changed ");
		finish();
		super.onStop();
		// Clearing the shared state makes IsActive, IsNeverRemindMeAgainDisplayed and
		// SimulateButtonClick treat the dialog as gone.
		if (mndWifiAlertInstance == this) {
			mndWifiAlertInstance = null;
			m_reminderCount = -1;
			m_reminderMaxCount = -1;
		}
	}
	 
	/** 
	 * Called when activity is created, responsible for creating the menu choice 
	 * dialog for the initial case
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
		
	{		
	    // Preferences are read before the first log call so the stored log level already applies
	    // to it. MODE_MULTI_PROCESS picks up values written by other processes.
	    m_prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS ); // get preferences for this activity
        MNDLog.mLogLevel = m_prefs.getInt( "mnd_loglevel", 0 );

        MNDLog.v("MNDLOG_JAVA_WIFIALERT", "entering onCreate()");
        
		super.onCreate(savedInstanceState);
		
        // Lock the screen orientation to portrait on older releases.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}

		// no title bar for full screen dim'd background view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The handler must exist before any early return, because onDestroy calls removeMessages
		// on it unconditionally.
		m_handler = new MessageHandler();
		
		IMNDWifiManager wm = SMSIMNDApplication.getInstance().getMNDWifiManager();
		
		// Scan results are needed to decide whether the alert should be shown
		if (wm==null) 
		{
			MNDLog.d("MNDLOG_JAVA_WIFIALERT", "onCreate: Calling finishDialog() due to null wifimanager");
			// Each early exit broadcasts the dismissal with selection -1 before finishing.
			finishDialog();
			return;	
		}		
		
		// Check if wifi is already connected
		NetworkInfo netInfo = UtilityFuncs.GetNetworkInfo(this, ConnectivityManager.TYPE_WIFI);

	    if (netInfo.getState() == NetworkInfo.State.CONNECTED) 
	    {
			MNDLog.d("MNDLOG_JAVA_WIFIALERT", "onCreate: Calling finishDialog() due to wifi state connected");
			finishDialog();						
			return;	
	    }
		
		List<ScanResult> scanResults = wm.getScanResults();   
					
		if ( scanResults==null ) 
		{
			MNDLog.d("MNDLOG_JAVA_WIFIALERT", "onCreate: Calling finishDialog() due to null scan results");
			finishDialog();						
			return;	
		}
		
		if (scanResults.size()==0)
		{
			MNDLog.d("MNDLOG_JAVA_WIFIALERT", "onCreate: Calling finishDialog() due to empty scan results");
			finishDialog();						
			return;	
		}
			
		int actualScanResultCount = scanResults.size();
		MNDLog.i("MNDLOG_JAVA_WIFIALERT","onCreate: scan result count = " +actualScanResultCount );
				
		// Defaults when nothing is stored are max 2 and count 0, so the never-remind button starts
		// hidden.
		m_reminderMaxCount = m_prefs.getInt(ReminderMaxCountKey, 2);		
		MNDLog.i("MNDLOG_JAVA_WIFIALERT","onCreate: ReminderMaxCountKey from shared preference is = " + m_reminderMaxCount);
		
		m_reminderCount = m_prefs.getInt(ReminderCountKey, 0);	
		MNDLog.i("MNDLOG_JAVA_WIFIALERT","onCreate: ReminderCountKey from shared preference is = " + m_reminderCount);
	
		m_res = this.getResources();
			
	    if (null == m_wifiAlertFirst )
	    {
	    	m_wifiAlertFirst= m_res.getString( ResourceMap.GetID("R.string.smsi_mnd_wifi_alert_1"));		
	    }
	    
	    if (null == m_wifiAlertLast )
	    {
	    	m_wifiAlertLast = m_res.getString( ResourceMap.GetID("R.string.smsi_mnd_wifi_alert_3"));
	    }
	        
	    if (null == m_wifiAlertMiddle_singular )
	    {
	    	m_wifiAlertMiddle_singular= m_res.getString( ResourceMap.GetID("R.string.smsi_mnd_wifi_alert_2_singular"));	
	    }
	    
	    if (null == m_wifiAlertMiddle_plural )
	    {
	    	m_wifiAlertMiddle_plural= m_res.getString( ResourceMap.GetID("R.string.smsi_mnd_wifi_alert_2_plural"));
	    }
	    	
		// Custom layout for the dialog content
        LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
        
        // Inflate the xml file to get the view
        View layout = inflater.inflate( ResourceMap.GetID("R.layout.smsi_mnd_wifi_alert"), (ViewGroup) findViewById( ResourceMap.GetID("R.id.smsi_mnd_layout_root")));
        
        // TextView that shows the alert message
        try {
        	// If the message view cannot be found, the dialog is abandoned the same way as an
        	// early exit.
        	m_text = (TextView) layout.findViewById(ResourceMap.GetID("R.id.smsi_mnd_textView1"));
        	
        }catch(Exception e) {
        	String eol = System.getProperty("line.separator"); // use eol to get a platform independent newline
        	String logText;
        	String error = e.getMessage();
        	
        	if(error != null) {
        		logText = "Failed to find the TextView by id 'smsi_mnd_textView1'" + eol + error;
        	} else {
        		logText = "Failed to find the TextView by id 'smsi_mnd_textView1'";
        	}
        	
        	MNDLog.e("MNDLOG_JAVA_WIFIALERT", logText);
        	
        	e.printStackTrace();
        	finishDialog();
        	return;
        }
        
		setTextToScanResults(scanResults);
		
		// on click for the 3 buttons within this dialog
		Button button = null;
		
		// Set up wi-fi now button
		button = (Button) layout.findViewById( ResourceMap.GetID("R.id.smsi_mnd_button_view_networks"));
		button.setOnClickListener(onButtonClickListener);
		
		// Remind me again button
		button = (Button) layout.findViewById( ResourceMap.GetID("R.id.smsi_mnd_button_remind_me"));
		button.setOnClickListener(onButtonClickListener);
		
		// Never remind me again
		button = (Button) layout.findViewById( ResourceMap.GetID("R.id.smsi_mnd_button_never_remind_me"));
		button.setOnClickListener(onButtonClickListener);
		
		// The never-remind button appears only on the last allowed reminder. With max 2, it is
		// hidden at count 0 and shown from count 1. SimulateButtonClick and
		// IsNeverRemindMeAgainDisplayed use the same test and must stay in step with it.
		if(m_reminderCount < m_reminderMaxCount - 1) {
			button.setVisibility(View.GONE);
			MNDLog.i("MNDLOG_JAVA_WIFIALERT","onCreate:button_never_remind_me  button.setVisibility(Button.GONE) as ReminderCountKey < ReminderMaxCountKey - 1" );			
		}
		else{
			button.setVisibility(View.VISIBLE);
			MNDLog.i("MNDLOG_JAVA_WIFIALERT","onCreate:button_never_remind_me  button.setVisibility(Button.VISIBLE)");
		}

		// build the initial menu choice dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setView(layout);
		// The dialog cannot be cancelled with back, so it ends only through a button or the
		// activity pausing.
		builder.setCancelable(false).setTitle((CharSequence) m_res.getString(ResourceMap.GetID("R.string.smsi_mnd_wifi_available"))).setIcon(ResourceMap.GetID("R.drawable.smsi_mnd_stat_wifi_available_dialog"));

		m_alert = builder.create();

		// During a ringing phone call the alert is not shown. Finishing inside onCreate skips
		// onPause, so no dismissal broadcast is sent on this path, and the static instance stays
		// unset.
		int callState = UtilityFuncs.GetPhoneState(this, "getCallState");
		if (callState == TelephonyManager.CALL_STATE_RINGING) {
			MNDLog.v("MNDLOG_JAVA_WIFIALERT", "call state == Telephony Manager.CALL_STATE_RINGING, force finish()");
			finish();
		} else {
			m_alert.show();
			// The instance is published only once the dialog is actually showing, which is what
			// IsActive reports.
			mndWifiAlertInstance = this;

			// message 1 refreshes the scan results
			m_handler.sendEmptyMessageDelayed(1, 5000);
		}
    }	
	
	/**
	 * Broadcasts the current selection (-1 when none was made) and then finishes. This is the
	 * single exit used both by early returns and by button clicks.
	 */
	private void finishDialog()
	{
		Intent dialogIntent = new Intent();
		dialogIntent.setAction("dallenia.mnd.action.WIFIALERT_DISMISSED");
		dialogIntent.putExtra("wifi_alert_selection", m_nCurrentSelection);
		sendBroadcast(dialogIntent);
		finish();
		MNDLog.i("MNDLOG_JAVA_WIFIALERT","finishDialog");
	}
	
	/**
	 * Rebuilds the message from the network count. The text is left unchanged for an empty list or
	 * when the view is missing.
	 */
	private void setTextToScanResults(List<ScanResult> scanResults) {
		if( scanResults == null || scanResults.size() == 0 || m_text == null )
		{
			return;
		}
		
		String alertText = m_wifiAlertFirst;    		    		
		
		// "___" as the middle text means only the first part is shown
		if(m_wifiAlertMiddle_singular.compareTo("___") != 0  )
		{
			
			String temp;
			
			// One network uses the singular text. For 3 networks, "#" in the plural text becomes
			// "3".
			if(  scanResults.size() > 1 )
			{
				// replace "#" in the string with the number of networks found
				temp  = m_wifiAlertMiddle_plural.replace("#", String.valueOf(scanResults.size()));
			}
			else
			{
				temp = m_wifiAlertMiddle_singular; 				
			}
			
			// The three parts are joined with single spaces.
			alertText = m_wifiAlertFirst + " " + temp + " " + m_wifiAlertLast;
			
		}
		
		MNDLog.i("MNDLOG_JAVA_WIFIALERT", "alertText = " + alertText);
		m_text.setText(alertText);
	}
	
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onButtonClick((Button)v);
		}
	};
	
	/**
	 * Ids come from ResourceMap at run time, so an if chain is used instead of a switch. Any
	 * click, even an unmatched id, ends the dialog.
	 */
	private void onButtonClick(Button button) {
		final int id = button.getId();
		if (id == ResourceMap.GetID("R.id.smsi_mnd_button_view_networks")) {
			OnSetupWiFiNow();
		} else if (id == ResourceMap.GetID("R.id.smsi_mnd_button_remind_me")) {
			remindMeAgain();
		} else if (id == ResourceMap.GetID("R.id.smsi_mnd_button_never_remind_me")) {
			neverRemindMeAgain();
		} 
		finishDialog();
	}
	
	/**
	 * Presses button 1, 2 or 3 on the showing dialog. Button 3 is accepted only when the
	 * never-remind button is visible. Returns false when no dialog is active or the number is not
	 * accepted. The new Button only carries the id.
	 */
	public static boolean SimulateButtonClick (Context c, int buttonNum) {
		final Button button  = new Button(c);
		int buttonID = -1;
		boolean bReturnValue = false;
		boolean bTwoButtons = false;
		
		if(m_reminderCount < m_reminderMaxCount - 1) {
			bTwoButtons = true;
		}
		
		if (buttonNum == 1) {
			buttonID = ResourceMap.GetID("R.id.smsi_mnd_button_view_networks");
		} else if (buttonNum == 2) {
			buttonID = ResourceMap.GetID("R.id.smsi_mnd_button_remind_me");
 		} else if (buttonNum == 3) {
 			if(!bTwoButtons) {
 				buttonID = ResourceMap.GetID("R.id.smsi_mnd_button_never_remind_me");
 			}
 		}
		
		if((buttonID != -1) && (mndWifiAlertInstance != null)){
			button.setId(buttonID);
			mndWifiAlertInstance.onButtonClick(button);
			bReturnValue = true;
		}
		return bReturnValue;
	}
	
	@Override
	public void onDestroy() {
		// Dropping the pending refresh keeps the handler from running against a destroyed
		// activity. Dismissing the alert releases its window.
		m_handler.removeMessages(1);
		m_text = null;
		
		if(m_alert != null) {
			m_alert.dismiss();
			m_alert = null;
		}
		
		MNDLog.v("MNDLOG_JAVA_WIFIALERT", "onDestroy():- Alert destroyed ");
		super.onDestroy();				
	}
	
	/**
	 * Every 5 seconds, closes the alert once Wi-Fi is off, is already connected, or the scan finds
	 * nothing. Otherwise it refreshes the count.
	 */
	class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			WifiManager wm;
			
			switch(msg.what) {
			case 1: // refresh scan results
				// finish the activity when we can no longer scan for results
				wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);				
				if( wm == null )
				{
					finish();
					break;
				}
				if(wm.isWifiEnabled() == false) {
					finish();
					break;
				}
				
				NetworkInfo info = UtilityFuncs.GetNetworkInfo(getApplicationContext(), ConnectivityManager.TYPE_WIFI);
			    if (info.getState() == NetworkInfo.State.CONNECTED)
			    {
			       finish();
			       break;
			    }
				List<ScanResult> results = null;
				UtilityFuncs utils = UtilityFuncs.getInstance(getApplicationContext());
				// Without coarse location permission, results stay null. The text is then left as
				// is and polling continues.
				if (utils.isPermissionGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
					results = wm.getScanResults();
				}
				if( results != null)
				{
					if( results.size() == 0 ){
						finish();
						break;
					}
					// update the text when the dialog is showing
					if( m_alert != null ) {
						setTextToScanResults( results );					
					}
				} 
				// The next refresh is scheduled only on the paths that did not finish.
				m_handler.sendEmptyMessageDelayed(1, 5000);
				break;				
			}				
		}		
	}
	
	/**
	 * user chose to setup wifi now
	 */
	private void OnSetupWiFiNow (){
		MNDLog.i("MNDLOG_JAVA_WIFIALERT","OnSetupWiFiNow: ReminderCountKey in shared preference is reset back to  0 ");
		// reset the reminder count
		m_nCurrentSelection = 0;
		SharedPreferences.Editor editor = m_prefs.edit();		
		editor.putInt(ReminderCountKey, 0 );
		// commit writes synchronously, so the reset count is stored before finishDialog broadcasts
		// the selection.
		editor.commit();
		final Intent dialogIntent = new Intent( "android.net.wifi.PICK_WIFI_NETWORK" );
		// NEW_TASK is needed because the picker is started from the application context, not from
		// this activity.
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		UtilityFuncs.StartActivity(getApplicationContext(), dialogIntent);	
	
		//this is updated after last user prompt		
		SmartOffloadFeatures.getInstance(this).setLastWiFiDialogPromptTime();
		
	}
	
	/**
	 * user chose to setup wifi later
	 */
	private void remindMeAgain(){
		m_nCurrentSelection = 1;
		SharedPreferences.Editor editor = m_prefs.edit();		
		// Increments the count read in onCreate, not a fresh value from preferences.
		editor.putInt( ReminderCountKey, m_reminderCount+1 );
		
		MNDLog.i("MNDLOG_JAVA_WIFIALERT","remindMeAgain: ReminderCountKey in shared preference is set to = " + (m_reminderCount + 1));
		
		editor.commit();
	}
	
	/**
	 * user chose never to be reminded again
	 */
	private void neverRemindMeAgain(){
		// The reminder count is left unchanged. Only the never-remind flag is set.
		m_nCurrentSelection = 2;
		SharedPreferences.Editor editor = m_prefs.edit();		
		editor.putBoolean( NeverRemindMeAgainKey, true );
		
		MNDLog.i( "MNDLOG_JAVA_WIFIALERT","neverRemindMeAgain: NeverRemindMeAgainKey in shared preference is set to true" );
		
		editor.commit();
	}	

	/**
	 * @return true if the Wifi Alert Dialog is current being displayed, else false
	 */
	public static boolean IsActive() 
	{
		return mndWifiAlertInstance != null;
	}
	
	/**
	 * @return true if the Wifi Alert Dialog is current being displayed with the "never remind me again" option, else false
	 */
	public static boolean IsNeverRemindMeAgainDisplayed() 
	{
		// This uses the same condition that makes the never-remind button visible in onCreate.
		return mndWifiAlertInstance != null && m_reminderCount >= m_reminderMaxCount - 1;
	}
	
}
