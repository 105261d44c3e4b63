/*
 * Runs the settings screen where the user switches the service on or off, toggles premium Wi-Fi
 * and resets captive-portal credentials, with state kept in the shared "netwise_preferences" file.
 * onCreate loads the preference XML, attaches the change and click listeners and seeds the enable
 * checkbox from the stored value. onResume works out which preferences may be used (on
 * Cricket-family flavors this depends on the SIM) and registers a SIM-state receiver that repeats
 * that check. onPause unregisters the receiver and, only while the screen is on, works out the
 * effective enabled state, reports it, restarts the service if the state changed, and then
 * finishes or returns to the home screen. The flags below carry state from one of these callbacks
 * to the next.
 */
package com.dallenia.mnd;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import com.dallenia.nwd.common.UtilityFuncs;

public class MNDSettings extends PreferenceActivity {
	private static final String LOGTAG = "MNDLOG_JAVA_MNDSETTINGS";
	/**
	 * Action of the sticky broadcast that onPause sends on Sprint flavors; it carries the
	 * "MNDSuspended" extra.
	 */
	static final String SETTINGS_CHANGED = "dallenia.mnd.action.SETTINGS_CHANGED";
	/**
	 * This key and the three after it name extras on the service intent that onPause builds when
	 * the enabled state changes.
	 */
	static final String SETTINGS_DISPLAYED_KEY = "SettingsDisplayed";
	static final String OPT_OUT_SOURCE = "OPT_OUT_SOURCE";
	static final String OPT_OUT_EVENT_ADDED = "OPT_OUT_EVENT_ADDED";
	static final String REPORT_OPT_OUT = "REPORT_OPT_OUT";
	
	private CheckBoxPreference chkEnablePremiumWifi;
	private CheckBoxPreference chkEnableNWD;
	
	/**
	 * Taken from the "run-from-setupwiz" extra. In onPause it decides whether an unchecked box
	 * disables the wizard component and goes home, or the activity just finishes.
	 */
	private boolean m_bRunFromSetupWiz = false;
	/**
	 * Set when the enable listener starts UserAcceptance and cleared in onResume. It stops the
	 * pause caused by that launch from starting the service.
	 */
	private boolean m_bLaunchedUserAcceptance = false;
	/**
	 * Enabled state last sent to the service, first read from the stored preference. onPause
	 * starts the service only when the effective state differs from this value.
	 */
	private boolean m_bLastKnownEnabledState = false;

	// update enabled / disabled status of MNDSettings when SIM state changes
	private class SettingsBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			//check out if the broadcast message is the SIM state change
			if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
				Log.v(LOGTAG, "SIM_STATE_CHANGED");
				MNDSettings.this.updateEnableDisableNWD(); // refresh the preference
			}
		}
	}
    /**
     * The same instance is used for both register and unregister, which unregisterReceiver
     * requires.
     */
    private SettingsBroadcastReceiver mReceiver = new SettingsBroadcastReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Portrait is forced only below API level 26. On newer levels the orientation is left
		// unchanged.
		if (Build.VERSION.SDK_INT < 26) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		m_bRunFromSetupWiz = this.getIntent().getBooleanExtra("run-from-setupwiz", false);
		Log.d(LOGTAG, "run-from-setupwiz = " + m_bRunFromSetupWiz);
		
		final Context ctx = getApplicationContext();
		Log.v(LOGTAG, "MNDSettings_mnd_enabled_Tracking: - ENTER MNDSettings:OnCreate");

		// Load mnd_settings content view
		setContentView(ResourceMap.GetID("R.layout.smsi_mnd_settings"));
		addPreferencesFromResource(ResourceMap.GetID("R.layout.smsi_mnd_mnd_settings"));
		// readAgain is false, so the XML defaults are written only if they have never been
		// applied.
		PreferenceManager.setDefaultValues(MNDSettings.this, ResourceMap.GetID("R.layout.smsi_mnd_mnd_settings"), false);

		TextView tv = (TextView) MNDSettings.this.findViewById(ResourceMap.GetID("R.id.smsi_mnd_TextView01"));
		tv.setText(ResourceMap.GetID("R.string.smsi_mnd_settings_text"));

		// Tapping this preference opens the credential-reset activity. FLAG_ACTIVITY_NEW_TASK is
		// needed because ctx is the application context, not an Activity.
		Preference clear_eula_pref  = findPreference("clear_eula_data_preference");
		if( clear_eula_pref != null){
			clear_eula_pref.setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {					
						Log.v(LOGTAG, "MNDSettings_mnd_enabled_Tracking:MNDSettings :- Sending dallenia.mnd.ResetCaptivePortalCredentials intent.");
						
						Intent dialogIntent = new Intent("com.dallenia.mnd.ResetCaptivePortalCredentials");
						dialogIntent.setComponent(new ComponentName(MNDSettings.this.getPackageName(), "com.dallenia.mnd.ResetCaptivePortalCredentials"));
						dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
						dialogIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						UtilityFuncs.StartActivity(ctx, dialogIntent);
						return true;
					}
				}
			);			
		}

		// Premium Wifi Enable/Disable
		chkEnablePremiumWifi = (CheckBoxPreference) findPreference("premium_wifi_preference");
		if (chkEnablePremiumWifi != null) {
			chkEnablePremiumWifi.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Boolean state = (Boolean) newValue;
						// The new value is written into "netwise_preferences" directly, because
						// that is the file the rest of this class reads.
						SharedPreferences prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor ed = prefs.edit();
						ed.putBoolean("premium_wifi_preference", state);

						// Turning the option off also broadcasts a disconnect request. This
						// happens before the commit, so it is sent even if the write fails.
						if (!state) {
							// Premium WiFi turned off, broadcast a request to disconnect from it
							Intent intent = new Intent();
							intent.setAction("com.dallenia.mnd.action.DISCONNECT_FROM_PREMIUM_WIFI");
                            MNDSettings.this.sendBroadcast(intent);
						}
						// The result of commit becomes the listener's answer, so a failed write
						// leaves the checkbox as it was.
						return ed.commit();
					}
				}
			);
		}
		
		// Enable MND
		chkEnableNWD = (CheckBoxPreference) findPreference("mnd_enabled");
		if(chkEnableNWD != null ){
			chkEnableNWD.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// Both dependent preferences follow the new value immediately, without
						// waiting for onResume.
						setClearEULAPrefEnabled( (Boolean)newValue );
						
						if (chkEnablePremiumWifi != null) {
							chkEnablePremiumWifi.setEnabled((Boolean)newValue);
						}
						Log.v(LOGTAG, "enableNWD - onPreferenceChange() newValue = " + newValue);
						if((Boolean)newValue == true)
						{
							// Turning the service on while the EULA is still pending opens
							// UserAcceptance in a cleared new task. The returned true still lets
							// the box stay checked; onPause treats it as disabled until the EULA
							// is accepted.
							boolean bEULAAccepted = isEULAAcceptance();
							
							if(bEULAAccepted == false){
								Log.v(LOGTAG, "checkEULAAcceptance() - Starting UserAcceptance Activity ");
								Intent dialogIntent = new Intent("com.dallenia.mnd.UserAcceptance");
								dialogIntent.setComponent(new ComponentName(MNDSettings.this.getPackageName(), "com.dallenia.mnd.UserAcceptance"));
								dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								dialogIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								dialogIntent.putExtra("run-as-setupwiz", true);
								UtilityFuncs.StartActivity(ctx, dialogIntent);
								m_bLaunchedUserAcceptance = true;
							}
						}
						return true;
					}
				}
			);
			// The checkbox is seeded from "mnd_enabled" in "netwise_preferences", and the same
			// value becomes the baseline for change detection in onPause.
			m_bLastKnownEnabledState = getMNDPreferenceEnabled();
			chkEnableNWD.setChecked(m_bLastKnownEnabledState);
			Log.v(LOGTAG, "MNDSettings_mnd_enabled_Tracking:onCreate  -(2)Executing enableNWD.isChecked():" + chkEnableNWD.isChecked());
		} else {
			Log.e(LOGTAG, "onCreate(): enableNWD CheckBoxPreference not found");
		}
		
		// The clear-EULA preference starts out usable only when the service is checked.
		setClearEULAPrefEnabled( chkEnableNWD.isChecked() );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.v(LOGTAG, "MNDSettings_mnd_enabled_Tracking: - ENTER MNDSettings:onDestroy");
	}

	@Override
	public void onPause()
	{   
		super.onPause();
		Log.v(LOGTAG, "MNDSettings_mnd_enabled_Tracking: - ENTER MNDSettings:onPause");
		
		Log.v(LOGTAG, "Unregistering SettingsBroadcastReceiver");
		// Matches the registration made in onResume.
		unregisterReceiver(mReceiver);
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		PackageManager pckm = getPackageManager();
		
		// This default is what gets reported if the enable checkbox was never found.
		boolean mnd_enabled = MNDService.GetDefaultNWDEnabledValue();
		
		// Only apply the settings while the screen is on
		if((pm != null) && pm.isScreenOn()){
			// Enabled only if checked and the EULA is accepted
			if( chkEnableNWD != null ){
				// Example: checked, but a system install without "EULA_Accepted" gives false.
				if (chkEnableNWD.isChecked() == true && isEULAAcceptance() == true) {
	 				mnd_enabled = true;
	 			} else {
 					mnd_enabled = false;
	 			}
				// always set EnabledState in onPause(), as an opportunity to sync the isEnabled state
				// with app status.
				Log.v(LOGTAG, "[NWD-4614] onPause() - mnd_enabled = " + mnd_enabled);
				// Sent on every pause with the screen on, even when unchanged. It passes 1 for
				// enabled and 2 otherwise.
				P2MSDK_wrapper.getInstance().updateEnabledState(mnd_enabled ? 1 : 2);
			}
			String customer = getString(ResourceMap.GetID("R.string.smsi_mnd_customer"));
			if (SMSIMNDApplication.getFlavor().isFlavorSprint()) {
				Log.v(LOGTAG, "MNDSettings_mnd_enabled_Tracking: -onPause :- Sending dallenia.mnd.action.SETTINGS_CHANGED intent."
							 +"MNDSuspended value is "+ mnd_enabled + ","+ "customer:"+customer);
				
				// sticky broadcast of the suspended state
				Intent intent = new Intent();
				intent.setAction(SETTINGS_CHANGED);
				// "MNDSuspended" is the inverse of the enabled state.
				intent.putExtra("MNDSuspended", mnd_enabled == false);
              	UtilityFuncs.SendStickyBroadcast(this, intent);
			} else
				Log.v(LOGTAG, "MNDSettings_mnd_enabled_Tracking: -onPause :- Skipping Sending dallenia.mnd.action.SETTINGS_CHANGED as customer != SPRINT. customer:"+customer);
			
			// Example: baseline true, the user unchecks the box and pauses, so mnd_enabled is
			// false. The state differs, so the service gets "mnd_enabled" false and REPORT_OPT_OUT
			// true with source "SETTINGS". This is skipped if UserAcceptance was launched since
			// the last resume.
			if (m_bLaunchedUserAcceptance == false && mnd_enabled != m_bLastKnownEnabledState) {
				// Keep the pref states in sync
				m_bLastKnownEnabledState = mnd_enabled;
				Intent serviceIntent = new Intent();
				serviceIntent.setComponent(new ComponentName(getPackageName(), MNDService.class.getName()));
				serviceIntent.setAction(MNDService.class.getName());
				serviceIntent.putExtra(SETTINGS_DISPLAYED_KEY, true);
				if (mnd_enabled) {
					serviceIntent.putExtra("mnd_enabled", true);
					serviceIntent.putExtra(REPORT_OPT_OUT, false);
					// user explicitly enabled the service from the settings
					serviceIntent.putExtra("AppLastRestartSource", "user.opt.in");
					serviceIntent.putExtra("AppLastRestartReason", "SETTINGS");
					Log.v(LOGTAG, "[NWD-4614] onPause(): User enabled service, intent = " + serviceIntent.getExtras());
				} else {
					serviceIntent.putExtra("mnd_enabled", false);
					serviceIntent.putExtra(REPORT_OPT_OUT, true);
					serviceIntent.putExtra(OPT_OUT_SOURCE, "SETTINGS");
					serviceIntent.putExtra(OPT_OUT_EVENT_ADDED, false);
					Log.v(LOGTAG, "[NWD-4614] onPause(): User disabled service, intent = " + serviceIntent.getExtras());
				}
				MNDService.StartService(this.getApplicationContext(), serviceIntent);
			}
			// From the setup wizard, leaving the box unchecked disables the wizard component and
			// goes to the home screen. The flags argument is 0 rather than DONT_KILL_APP, so the
			// system may stop the app's process.
			if( m_bRunFromSetupWiz == true ) {
				if (chkEnableNWD.isChecked() == false) {
					// Didn't start MND
					ComponentName name = new ComponentName(this, MNDSettingsWiz.class);
					pckm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
					UtilityFuncs.StartActivity(this, (new Intent(Intent.ACTION_MAIN, null))
						.addCategory(Intent.CATEGORY_HOME)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
				} else {
					finish(); // Successfully started MND in SetupWiz
				}
			} else {
				// Outside the wizard, any pause with the screen on ends this screen.
				finish();
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Selectable states are refreshed before the receiver is registered. A SIM change that
		// happens while paused is picked up here.
		updateEnableDisableNWD();
		
		Log.v(LOGTAG, "Registering SettingsBroadcastReceiver");
		/* register the intent to receive for SIM state change broadcast */
		registerReceiver(mReceiver, new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
		
		// Clearing the flag here means only the pause right after the UserAcceptance launch skips
		// the service start.
		m_bLaunchedUserAcceptance = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.v(LOGTAG, "onStop()");
	}
	
	/**
	 * Get MND Preference from shared preference file.
	 * 
	 * @return true if MND enabled; false if MND disabled
	 */
	private boolean getMNDPreferenceEnabled() {
		// MODE_MULTI_PROCESS lets values written by other processes of the app be reloaded.
		final SharedPreferences prefs = getSharedPreferences("netwise_preferences", android.content.Context.MODE_MULTI_PROCESS);

		// Option 2: User preference enables will override the Flavor Options
		Boolean bReadBackVal = prefs.getBoolean("mnd_enabled", MNDService.GetDefaultNWDEnabledValue());
		Log.v(LOGTAG, "MNDSettings_mnd_enabled_Tracking: -getMNDPreferenceEnabled: < Option 2 > Testing -prefs.getBoolean(mnd_enabled, true) is " +bReadBackVal);
		return bReadBackVal;
	}
	
	/**
	 * EULA Acceptance
	 * @return true if EULA Accepted or not a system install
	 *         false if not accepted
	 */
	private boolean isEULAAcceptance() {
		
		boolean bSystemInstall = UtilityFuncs.IsSystemInstall(getApplicationContext());
		
		SharedPreferences prefs = getSharedPreferences("netwise_preferences", android.content.Context.MODE_MULTI_PROCESS);
		
		// Non-system installs always count as accepted. System installs need "EULA_Accepted" set,
		// which defaults to false.
		return (bSystemInstall == false) ||
				(bSystemInstall && prefs.getBoolean("EULA_Accepted", false));
	}
	
	private void setClearEULAPrefEnabled( boolean enable ){
		Log.v(LOGTAG, "MNDSettings_mnd_enabled_Tracking: -setClearEULAPrefEnabled ENTER. enable:" + enable);
		Preference clear_eula_pref  = findPreference("clear_eula_data_preference");
		if( clear_eula_pref == null ){
			Log.v(LOGTAG, "MNDSettings_mnd_enabled_Tracking: -setClearEULAPrefEnabled pref is null");
		} else {
			// The preference is usable only if the enable checkbox itself is selectable. For
			// example, on a Cricket flavor with no SIM it stays disabled even when the box is
			// checked.
			clear_eula_pref.setEnabled(chkEnableNWD.isEnabled() && enable);
			boolean bReadBackVal = clear_eula_pref.isEnabled();
			Log.v(LOGTAG, "MNDSettings_mnd_enabled_Tracking: -setClearEULAPrefEnabled: Testing -clear_eula_pref.isEnabled() is " +bReadBackVal);
		}
	}
	
	private void updateEnableDisableNWD() {
		// This starts as true, so flavors outside the Cricket family always leave the checkbox
		// selectable.
		boolean enableNWD = true;
			
		// when SIM is removed, the enableNWD checkbox should be disabled.
		// same for premium wifi
		String deviceMCC = "";
		String deviceMNC = "";
		
		if( SMSIMNDApplication.getFlavor().isFlavorOfCricketFamily() ) {

			int iSimState = UtilityFuncs.GetPhoneState(this, "getSimState");
			// With no SIM the checkbox is made unselectable. With a SIM, the MCC/MNC policy check
			// applies only if "enableCarrierMCCMNC" is set.
			if (iSimState != TelephonyManager.SIM_STATE_ABSENT) {
				// enable enableNWD only when SIM is inserted and, if required, the MCC/MNC
				// matches the Provision Policy.
				final SharedPreferences prefs = getSharedPreferences(
					"netwise_preferences", android.content.Context.MODE_MULTI_PROCESS);
				if (prefs != null) {
					final String policyMCC = prefs.getString("carrierMCC", "xxx");
					final String policyMNC = prefs.getString("carrierMNC", "yyy");
					final boolean bEnableCarrierMCCMNC = prefs.getBoolean("enableCarrierMCCMNC", false);
					if (bEnableCarrierMCCMNC) {
						final String simOperator = UtilityFuncs.ReadPhoneState(this, "getSimOperator");
						// The SIM operator is split after three characters; for example, "310150"
						// gives MCC "310" and MNC "150". If the operator is null or three
						// characters or fewer, both device values stay empty and those empty
						// values are compared with the policy.
						if (simOperator != null && simOperator.length() > 3) {
							deviceMCC = simOperator.substring(0, 3);
							deviceMNC = simOperator.substring(3);
						}
						// Any mismatch in either MCC or MNC makes the checkbox unselectable.
						if (!deviceMCC.equals(policyMCC) || !deviceMNC.equals(policyMNC)) {
							enableNWD = false;
						}
					}
				}
			}
			else {
				enableNWD = false;
			}
		}

		if( chkEnableNWD != null ){
			Log.v(LOGTAG, "Setting checkbox enabled state to " + enableNWD);
			chkEnableNWD.setEnabled(enableNWD);
			
			if( chkEnablePremiumWifi != null ){
				// Premium Wi-Fi is selectable only while the enable checkbox is both selectable
				// and checked.
				chkEnablePremiumWifi.setEnabled( enableNWD && chkEnableNWD.isChecked() );
			}

			setClearEULAPrefEnabled( chkEnableNWD.isChecked() );
		}
	}
}
