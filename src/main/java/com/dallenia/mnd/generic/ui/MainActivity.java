/*
 * Shows the app version, an open source license list and a regularly refreshed policy name and
 * version. onCreate fills in the fixed text and sends a permission-check broadcast. onResume
 * creates the handler, subscribes to the shared NWDServiceListener, sends a resume broadcast and
 * starts a timer that sends a policy request broadcast every ten seconds. Replies come back
 * through the listener as Messages to ServiceHandler. On a service-ready action it requests the
 * policy again, and it passes policy results to handleNewPolicyName, which updates the label on
 * the UI thread. onPause unsubscribes and cancels the timer.
 */
package com.dallenia.mnd.generic.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;

import com.dallenia.mnd.ResourceMap;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

//Implements NWDResponseReceiver so that NWD response messages
//are routed back to this activity's handler.
public class MainActivity extends Activity implements NWDResponseReceiver {
	private static final String LOGTAG = "MNDLOG_JAVA_" + MainActivity.class.getSimpleName();
	private TextView mTextView_policyName;
	private Timer mTimer;
	/**
	 * A new timer and task are made on each onResume and cancelled in onPause, because a TimerTask
	 * cannot be scheduled a second time.
	 */
	private TimerTask mTimerTask;
	/**
	 * Serves both as the action of the request intent and, in ServiceHandler, as the action that
	 * marks the reply to that request.
	 */
	private static final String GET_NWD_POLICY_VERSION = "GET_POLICY_VERSION";
	private static final String NWD_SERVICE_MANAGER = "com.dallenia.mnd.ServiceManager";
	/**
	 * Created in onResume on the main thread, so its messages are handled there;
	 * NWDServiceListener reaches it through getResponseHandler.
	 */
	private ServiceHandler m_ServiceHandler;
	
    /**
     * Called when the activity is first created.
     * @param savedInstanceState    Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceMap.GetID("R.layout.smsi_mnd_generic_activity_main"));
        
        mTextView_policyName = (TextView) findViewById(ResourceMap.GetID("R.id.textView_policyName"));
        
		//Build the open source license list, one entry per line
		Resources res = this.getResources();
		String[] o_s_license_list = res.getStringArray(ResourceMap.GetID("R.array.smsi_mnd_o_s_license_list"));
		TextView textLicenseList = (TextView)findViewById(ResourceMap.GetID("R.id.textViewOSLicenseList"));
		
		// Puts a newline between entries but none after the last: {"A","B","C"} gives "A\nB\nC",
		// and an empty array leaves "".
		String licenseList = "";
		int listLength = o_s_license_list.length;
		for(int i = 0; i < listLength; ++i){
			licenseList += o_s_license_list[i];
			if(i + 1 < listLength){
				licenseList += "\n";
			}
		}
		
		textLicenseList.setText(licenseList);
		PackageManager pm = this.getPackageManager();
		try {
			// If the lookup fails, the stack trace is printed and the version label keeps whatever
			// the layout gave it.
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_SERVICES);
			TextView tv = (TextView)findViewById(ResourceMap.GetID("R.id.textViewAppVer"));
			tv.setText(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		//Ask the SDK API receiver to check the app's permissions
		Intent permissionIntent = new Intent();
		permissionIntent.setComponent(new ComponentName(this.getPackageName(), "com.dallenia.mnd.SDKAPIReceiver"));
		permissionIntent.setAction("CHECK_PERMISSIONS");
		// The shared listener is the result receiver, so the final result of this ordered
		// broadcast also reaches it, starting from code RESULT_OK with no data.
		this.sendOrderedBroadcast(permissionIntent, null, NWDServiceListener.getInstance(this.getApplicationContext()), null, Activity.RESULT_OK, null, null);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Created once per activity instance and kept across pause and resume.
    	if(m_ServiceHandler == null){
    		m_ServiceHandler = new ServiceHandler(this);
    	}
    	
    	//Subscribe this activity for NWD response messages.
    	NWDServiceListener.getInstance(this.getApplicationContext()).subscribe(this);
    	
    	Intent resumeIntent = new Intent();
		resumeIntent.setComponent(new ComponentName(this.getPackageName(), "com.dallenia.mnd.SDKAPIReceiver"));
		resumeIntent.setAction("com.dallenia.mnd.action.RESUME");
		this.sendOrderedBroadcast(resumeIntent, null, NWDServiceListener.getInstance(this.getApplicationContext()), null, Activity.RESULT_OK, null, null);
		
        // Paired with stopTimer in onPause, so polling runs only while the activity is in the
        // foreground.
        this.startTimer();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// Once unsubscribed, replies that arrive while paused are dropped by the listener.
    	NWDServiceListener.getInstance(this.getApplicationContext()).unsubscribe();
    	this.stopTimer();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
    
	/** Interface to allow NWD processed messages returned to subscribed objects */
	@Override
	public Handler getResponseHandler() {
		// This is non-null whenever the listener can call it, because onResume assigns the handler
		// before subscribing.
		return m_ServiceHandler;
	}
	
    /** Perform task at regular intervals **/
	private void startTimer(){
		Log.i(LOGTAG, "[startTimer]: Starting timer...");
		// Passing true runs the timer on a daemon thread, so it does not keep the process alive.
		mTimer = new Timer(true);
		this.initializeTimeTask();
		mTimer.schedule(mTimerTask, 1000, 10000); //first run after one second, then every ten seconds
	}
		
	/** Initialize timer task that checks for new or updated policy name. */
	private void initializeTimeTask(){
		Log.i(LOGTAG, "[initializeTimeTask]: Initializing timer task...");
		// run executes on the timer's background thread, so requestPolicyName only sends a
		// broadcast and never touches views.
		mTimerTask = new TimerTask() {
			public void run(){
				requestPolicyName();
			}
		};
	}

	/** Stop timer that checks for new or updated policy name. */
	private void stopTimer(){		
		Log.i(LOGTAG, "[stopTimer]: Stopping timer...");
		// The null check makes repeated calls, or a call made before startTimer, do nothing.
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	private void requestPolicyName(){
		Log.i(LOGTAG, "[requestPolicyName()]: Asking NWD for policy name and version.");
		String packageName = this.getPackageName();
		
		//Ask the service manager for the configured policy name and version.
		if(packageName != null){
			Intent requestPolicyInfoIntent = new Intent(GET_NWD_POLICY_VERSION);
			requestPolicyInfoIntent.setComponent(new ComponentName(this.getPackageName(), NWD_SERVICE_MANAGER));
			requestPolicyInfoIntent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
			// The reply reaches the listener as the final result of this ordered broadcast, with
			// the GET_POLICY_VERSION action that ServiceHandler routes on.
			sendOrderedBroadcast(requestPolicyInfoIntent, null, NWDServiceListener.getInstance(this.getApplicationContext()), null, Activity.RESULT_OK, null, null);
		}
	}
	
	private void handleNewPolicyName(int pResultCode, Bundle pData){
		Log.i(LOGTAG, "handleNewPolicyName(): " + pResultCode);
		// Only result code 0 is accepted; any other code that gets past ServiceHandler is logged
		// and ignored.
		if (pResultCode == 0){
			if(pData != null){
				
				boolean foundCustomerName = false;
				String policyName = "";
				if(pData.containsKey("customer_name")){
					policyName = pData.getString("customer_name");
					Log.i(LOGTAG, "Found a customer name: " + policyName);
					foundCustomerName = true;
				}

				boolean foundCustomerVersion = false;
				String policyVersion = "";
				if(pData.containsKey("customer_policy_version")){
					policyVersion = pData.getString("customer_policy_version");
					Log.i(LOGTAG, "Found a customer policy version: " + policyVersion);
					foundCustomerVersion = true;
				}
				
				// If only customer_name "Gold" is present, the label becomes "Gold: "; if neither
				// key is present, the label is left unchanged.
				if(foundCustomerName || foundCustomerVersion){
					updateUI(policyName, policyVersion);
				}
			}
		}		
	}
	
	private void updateUI(final String pPolicyName, final String pPolicyVersion){
		Log.i(LOGTAG, "[updateUI]: " + pPolicyName + ": " + pPolicyVersion);
		// runOnUiThread lets updateUI be called from any thread; on the UI thread it runs at once.
		this.runOnUiThread(new Runnable() {	
			public void run() {	
				mTextView_policyName.setText(pPolicyName + ": " + pPolicyVersion);
			}
		});	
	}
	//Example of a static Handler class
	private static class ServiceHandler extends Handler{
		/**
		 * A weak reference means pending messages do not keep a finished activity reachable; once
		 * it is collected, messages are dropped below.
		 */
		private final WeakReference<MainActivity> mMainActivity;
		ServiceHandler (MainActivity pMainActivity){
			mMainActivity = new WeakReference<MainActivity>(pMainActivity);
		}
		public void handleMessage(Message msg) {
			MainActivity activity = mMainActivity.get();
			if (activity == null){
				return;
			}
			Intent msgIntent = null;
			//It's possible to check the object status in the message here.
			if (msg != null){
				if(msg.obj instanceof Intent){
					msgIntent = (Intent)msg.obj;
				}
			}
			if (msgIntent == null){
				Log.e(LOGTAG, "handleMessage(), What was passed in?");
			} else {
				String msgAction = msgIntent.getAction();
				Log.i(LOGTAG, "ServiceHandler: [handleMessage(msg)] " + msgAction);
				// Either ready action triggers a policy request at once instead of waiting for the
				// next timer tick; the package-specific one is matched ignoring case.
				if (msgAction.equalsIgnoreCase(activity.getPackageName() + ".NWD_SDK_API_SERVICE_READY")){
					activity.requestPolicyName();
				} else if (msgAction.contentEquals("com.dallenia.mnd.NWD_SERVICE_READY")){
					activity.requestPolicyName();
				} else if(msgAction.contentEquals(GET_NWD_POLICY_VERSION)) {
					//Make sure we're dealing with the value returned from the service.
					if(msg.what != Activity.RESULT_OK) {
						activity.handleNewPolicyName(msg.what, msg.getData());     	    	
					}			  
				}
			}
		}
	}
}
