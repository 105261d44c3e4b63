/*
 * Shows the EULA dialog and records whether the user accepted or declined. The outcome reaches the
 * rest of the app through preferences, MNDService start intents and an EULA_DISMISSED broadcast.
 * onCreate picks the EULA text and button labels, wires both buttons to onClick, and registers a
 * receiver that finishes the screen on close_nwd_eula. onClick routes to onOK or onSettings, which
 * set the selection, and finishDialog then broadcasts it and closes. Static fields track the
 * visible instance between onStart and onStop so that SimulateAccept can accept from outside. In
 * setup-wizard mode, onPause and onResume schedule and cancel a reminder alarm that
 * StartupListener handles.
 */
package com.dallenia.mnd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dallenia.nwd.common.UtilityFuncs;

import java.util.Calendar;

public class UserAcceptance extends Activity implements View.OnClickListener {

	/**
	 * Holds the EULA version the user last saw. onOK and onSettings copy it from the eulaVersion
	 * preference; in setup-wizard mode onOK sends it to MNDService as an extra instead.
	 */
	public static final String ShownEulaVersionKey 	= "ShownEulaVersion";
	public static final String DefaultShownEulaVersion = "";

	public static final String EULAAcceptedKey = "EULA_Accepted";

	public static final String EulaVersionKey = "eulaVersion";
	public static final String DefaultEulaVersion = "";

    public static final String MndEnabledKey = "mnd_enabled";

    private static final String LOGTAG = "MNDLOG_JAVA_EULA";
    /**
     * Set in onStart and cleared in onStop together with bActive. SimulateAccept calls methods on
     * it only while bActive is true.
     */
    private static UserAcceptance userAcceptanceInstance = null;

	private static boolean bActive 		= false;
	/**
	 * Records an acceptance that SimulateAccept requested while no dialog was active. getEulaSet
	 * reads this flag and only EulaReset clears it.
	 */
	private static boolean bEulaSet 	= false;

	/**
	 * -1 means no choice yet, 1 means accepted and 2 means declined. onPause and onStop branch on
	 * this value, and notifyResult broadcasts it.
	 */
	int m_nCurrentSelection = -1;

    /**
     * True when the activity is launched with the run-as-setupwiz extra or is an MNDSettingsWiz
     * instance. It switches the EULA text source, the accept path and the reminder alarm handling.
     */
    private boolean bRunAsSetupWiz = false;

    private BroadcastReceiver eula_BroadcastReciever = null;

    @Override
    public void onClick(View view) {
        Integer viewId = view.getId();

        if(viewId.intValue() == ResourceMap.GetID("R.id.smsi_mnd_buttonAccept"))
        {
            onOK();
        }
        else if(viewId.intValue() == ResourceMap.GetID("R.id.smsi_mnd_buttonSettings"))
        {
            onSettings();
        }
        // Runs after either handler, so the EULA_DISMISSED broadcast carries the selection just
        // set. onStop then sees a selection other than -1 and does not broadcast again.
        finishDialog();
    }

    @Override
	public void onCreate( Bundle savedInstanceState )
	{
        Log.d(LOGTAG,"UserAcceptance.onCreate()");
		super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        boolean bRunAsSetupWizExtra = getIntent().getBooleanExtra("run-as-setupwiz", false);
        boolean bInstanceOfMNDSettingsWiz = this instanceof MNDSettingsWiz;
        bRunAsSetupWiz = bRunAsSetupWizExtra || bInstanceOfMNDSettingsWiz;
        Log.d(LOGTAG,"bRunAsSetupWizExtra = " + bRunAsSetupWizExtra + ", bInstanceOfMNDSettingsWiz = " + bInstanceOfMNDSettingsWiz);

		setContentView(ResourceMap.GetID("R.layout.smsi_mnd_eula_dialog"));

		SharedPreferences prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

        if (SMSIMNDApplication.getFlavor().isFlavorOfCricketFamily()) {
            Log.d(LOGTAG,"isFlavorOfCricketFamily() true");

            // Outside the setup wizard, this flavor family closes the dialog unless the
            // displayCarrierEula preference is true.
            if (!bRunAsSetupWiz) {
                Log.d(LOGTAG,"Not setup wizard");
                boolean displayCarrierEULA = prefs.getBoolean("displayCarrierEula", false);
                if (!displayCarrierEULA) {
                    Log.v(LOGTAG,"[CRICKET] UserAcceptance: Delay showing the EULA popup until we can check the device SIM against policy defined carrier settings");
                    finishDialog();
                }
            }
        }
		String sEULAText = prefs.getString("EULAText", "Default EULA Text");
        // In setup-wizard mode the EULA text comes from the setup configuration, replacing the
        // EULAText preference and its "Default EULA Text" fallback.
        if (bRunAsSetupWiz)
        {
            MNDService.CheckFile(this, "Setup.xml", false, true, "");
            sEULAText = SetupConfigurationsHelper.GetOEMSetupWizardText(); // Retrieve EULA text from the Setup.xml configuration
        }
		// The TextView shows plain text, so stored <br> tags become newlines; for example,
		// "Terms<br>Accept" shows on two lines.
		String sEULATextWithLineBreaks = replaceBreakTagWithNewlineChar(sEULAText);
		String sEULAAcceptButtonText = prefs.getString("EULAAcceptButtonText", "I Agree");
		String sEULADeclineButtonText = prefs.getString("EULADeclineButtonText", "I Decline");

		TextView textViewMessage = (TextView)findViewById(ResourceMap.GetID("R.id.smsi_mnd_message"));
		textViewMessage.setText(sEULATextWithLineBreaks);

		Button button = (Button) findViewById(ResourceMap.GetID("R.id.smsi_mnd_buttonAccept"));
        button.setText(sEULAAcceptButtonText);
		button.setOnClickListener(this);

		button = (Button) findViewById(ResourceMap.GetID("R.id.smsi_mnd_buttonSettings"));
        button.setText(sEULADeclineButtonText);
		button.setOnClickListener(this);

		// StartupListener sends close_nwd_eula to close this dialog before it shows the reminder
		// alert. onDestroy unregisters the receiver.
		eula_BroadcastReciever = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        if(intent.getAction().equals("close_nwd_eula")){
		            finish();
		        }
		    }
		};
		registerReceiver(eula_BroadcastReciever, new IntentFilter("close_nwd_eula"));
	}


	@Override
	protected void onDestroy() {
		if (eula_BroadcastReciever != null)
		{
		    unregisterReceiver(eula_BroadcastReciever);
		    eula_BroadcastReciever=null;
		}
		super.onDestroy();
	}


	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true consumes the key, so Back does not dismiss the dialog without a choice.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
		{
		   return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause( )
	{
		Log.v( LOGTAG, "entering onPause()" );
		super.onPause();

        // When the EULA is left without a selection, drop the enabled flag (not on Sprint).
		if (m_nCurrentSelection == -1 && !SMSIMNDApplication.getFlavor().isFlavorSprint())
        {
            SharedPreferences prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.remove(MndEnabledKey);
            prefEditor.commit();
        }

        // A reminder is scheduled only when the screen is on, the EULA is unaccepted and no
        // reminder has fired yet (count 0). A screen-off pause or an already reminded user
        // therefore schedules nothing. With a timer of 30, EulaReminderTime becomes the current
        // time plus 30 minutes in milliseconds.
        if (bRunAsSetupWiz) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm.isScreenOn()) {
                SharedPreferences prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
                int eulaReminderCount = prefs.getInt("EulaReminderCount", 0);

                if (!prefs.getBoolean(EULAAcceptedKey, false) && eulaReminderCount == 0) {
                    Log.v(LOGTAG, "onPause() - Set EULA Reminder Alarm...");
                    int eulaReminderAlarmMinutes = SetupConfigurationsHelper.GetEULAReminderTimer();
                    if (eulaReminderAlarmMinutes > 0) {
                        NwdAppUtility.setEULAReminderAlarm(getApplicationContext(), eulaReminderAlarmMinutes);
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MINUTE, eulaReminderAlarmMinutes);
                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putLong("EulaReminderTime", cal.getTimeInMillis());
                        prefEditor.commit();
                    }
                }
            }
        }
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to the dialog cancels any pending reminder and clears its stored due time, so
        // the reminder fires only while the wizard EULA stays in the background.
        if (bRunAsSetupWiz) {
            Log.v(LOGTAG, "onResume() Canceling EULA Reminder Alarm...");
            NwdAppUtility.cancelEULAReminderAlarm(getApplicationContext());

            SharedPreferences prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.remove("EulaReminderTime");
            prefEditor.commit();
        }
    }

    @Override
	public void onStart( )
	{
		super.onStart();
		bActive 		= true;
        userAcceptanceInstance = this;
	}

    @Override
	public void onStop( )
	{
		super.onStop();
		// A stop with no choice still broadcasts the -1 selection, so listeners learn that the
		// EULA was dismissed.
		if(m_nCurrentSelection == -1)
		{
			Log.v(LOGTAG, "onStop(), notifyResult(), m_nCurrentSelection = "+m_nCurrentSelection);
			notifyResult();
		}
		bActive 		= false;
		userAcceptanceInstance = null;
	}


	public static boolean getEulaSet() { return bEulaSet; }
	public static void EulaReset() { bEulaSet = false; }
	public static boolean IsActive() { return bActive; }

	/**
	 * When a dialog is visible, this accepts and closes it just as the accept button does;
	 * otherwise it only sets bEulaSet.
	 */
	public static void SimulateAccept(Context c)
	{
		if(bActive)
		{
            userAcceptanceInstance.onOK();
			userAcceptanceInstance.finishDialog();
		}
		else
		{
			bEulaSet = true;
		}
	}

	/**
	 * Newlines are turned into <br> first because HTML parsing treats plain newlines as
	 * whitespace.
	 */
	public static Spanned getStyledTextFromHtml(String sHTMLText) {
        return Html.fromHtml(replaceNewlinesWithBreaks(sHTMLText));
    }

    /**
     * Null input returns an empty string rather than null.
     */
    public static String replaceBreakTagWithNewlineChar(String htmlString) {
        if (htmlString != null) {
            return htmlString.replaceAll("(?:<br>)", "\n");
        } else {
            return "";
        }
    }

    public static String replaceNewlinesWithBreaks(String newlineString) {
        if (newlineString != null) {
            // The \r\n alternative consumes both characters, so "a\r\nb" becomes "a<br>b" with no
            // stray \r left, just as "a\nb" does.
            return newlineString.replaceAll("(?:\n|\r\n)", "<br>");
        } else {
            return "";
        }
    }

	public void onOK( )
	{
        Log.d(LOGTAG,"UserAcceptance.onOK()");
		m_nCurrentSelection = 1;
		// For the isFlavorSprint() flavor, a sticky broadcast carries MNDSuspended false, so
		// receivers that register later still get it.
		if (SMSIMNDApplication.getFlavor().isFlavorSprint()) {
			// Broadcast that the MND settings changed
			Log.v(LOGTAG, "UserAcceptance::onOK :- Sending dallenia.mnd.action.SETTINGS_CHANGEDintent. MNDSuspended value is false");
			Intent bi = new Intent();
			bi.setAction("dallenia.mnd.action.SETTINGS_CHANGED");
			bi.putExtra("MNDSuspended", false);
			UtilityFuncs.SendStickyBroadcast(this, bi);
		}

        // EULA_Accepted is written locally in every case. Outside the setup wizard the other
        // opt-in values are written here too; in wizard mode they travel to MNDService as intent
        // extras instead. apply() commits them asynchronously.
        SharedPreferences prefs = getSharedPreferences("netwise_preferences", 0);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(EULAAcceptedKey, true);

        // Record the opt-in, through the service when run as setup wizard
        if (bRunAsSetupWiz)
        {
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName(getPackageName(), MNDService.class.getName())); 
            serviceIntent.setAction(MNDService.class.getName());
            serviceIntent.putExtra(MndEnabledKey, true);
            serviceIntent.putExtra(ShownEulaVersionKey, prefs.getString(EulaVersionKey, ""));
            serviceIntent.putExtra("SettingsDisplayed", true);
            serviceIntent.putExtra(EULAAcceptedKey, true);
            // Set start reason and source
            serviceIntent.putExtra("AppLastRestartSource", "user.opt.in");
            serviceIntent.putExtra("AppLastRestartReason", "EULA");
            serviceIntent.putExtra("REPORT_OPT_OUT", false);
            Log.v(LOGTAG, "[NWD-4614] Calling startService(), intent = " + serviceIntent.getExtras().toString());
            MNDService.StartService(getApplicationContext(), serviceIntent);
        }
        else
        {
            prefEditor.putString(ShownEulaVersionKey, prefs.getString(EulaVersionKey, ""));
            prefEditor.putBoolean("SettingsDisplayed", true);
            // Set start reason and source
            prefEditor.putString("AppLastRestartSource", "user.opt.in");
            prefEditor.putString("AppLastRestartReason", "EULA");
            prefEditor.putBoolean("REPORT_OPT_OUT", false);
            Log.v(LOGTAG, "[NWD-4614] Setting SharedPreferences to user.opt.in");
        }
        prefEditor.apply();
	}

	/**
	 * Treated as a decline: the selection becomes 2 and the shown EULA version is recorded. Then
	 * either the MNDSettings screen opens for the isFlavorSprint() flavor, or MNDService starts
	 * with REPORT_OPT_OUT true and mnd_enabled false.
	 */
	public void onSettings( )
	{
        Log.d(LOGTAG,"UserAcceptance.onSettings()");
		m_nCurrentSelection = 2;
        SharedPreferences prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(ShownEulaVersionKey, prefs.getString(EulaVersionKey, ""));
        prefEditor.apply();
		if(SMSIMNDApplication.getFlavor().isFlavorSprint())
		{
			Log.v(LOGTAG, "UserAcceptance::onSettings :- Sending dallenia.mnd.MNDSettings intent.");
			Intent dialogIntent = new Intent(MNDSettings.class.getName());
			dialogIntent.setComponent(new ComponentName(getPackageName(), MNDSettings.class.getName()));
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			UtilityFuncs.StartActivity(getApplicationContext(), dialogIntent);
		}
		else
		{
			// Have the service report the opt-out
			Log.v(LOGTAG, "[NWD-4614][NWD-2876]UserAcceptance::onSettings :- Starting service to report user.opt.out.");
			Intent serviceIntent = new Intent();
			serviceIntent.setComponent(new ComponentName(getPackageName(), MNDService.class.getName()));
			serviceIntent.setAction(MNDService.class.getName());
			serviceIntent.putExtra("REPORT_OPT_OUT", true);
            serviceIntent.putExtra("OPT_OUT_SOURCE", "EULA");
            serviceIntent.putExtra("OPT_OUT_EVENT_ADDED", false);
			serviceIntent.putExtra(MndEnabledKey, false);
			Log.v(LOGTAG, "Intent extras: " + serviceIntent.getExtras().toString());
			MNDService.StartService(getApplicationContext(), serviceIntent);
		}
	}

	/**
	 * Dismissals from the buttons, SimulateAccept and onCreate all pass through here, pairing one
	 * EULA_DISMISSED broadcast with finish().
	 */
	private void finishDialog()
	{
		notifyResult();
		finish();
	}

	/**
	 * Receivers read eula_selection as 1 for accepted, 2 for declined and -1 for no choice.
	 */
	private void notifyResult() {
        Log.d(LOGTAG, "[NWD-4614] notifyResult(): Sending EULA_DISMISSED");
		Intent intent = new Intent();
		intent.setAction("dallenia.mnd.action.EULA_DISMISSED");
		intent.putExtra("eula_selection", m_nCurrentSelection);

		sendBroadcast(intent);
	}
}
