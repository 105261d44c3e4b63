/*
 * Shows a non-cancelable dialog in this activity saying location services are off, with one button
 * to open the location settings and one to be reminded later, and reports the choice by
 * broadcasting a GLSALERT_DISMISSED intent that carries an AlertSelection code. onCreate reads the
 * reminder count and maximum from the shared "netwise_preferences" store and builds the dialog. It
 * relabels the remind button when the count is one below the maximum. A button click records the
 * selection, updates the stored count, broadcasts and finishes. Leaving without a click is
 * reported from onPause. A static reference to the live instance backs the static test hooks.
 */
package com.dallenia.mnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

public class MNDGLSAlert extends Activity {
    /**
     * The dialog belongs to this activity and is dismissed and released in onDestroy.
     */
    public AlertDialog m_alert = null;
    SharedPreferences m_prefs = null;
    TextView m_text = null;
    public static final String ReminderCountKey = "GLSReminderCount";
    public static final String ReminderMaxCountKey = "GLSReminderMaxCount";
    public static final String ReminderDurationBackup = "GLSReminderDuration";
    /**
     * Both values stay -1 until onCreate reads the stored ones, which default to a maximum of 2
     * and a count of 0.
     */
    private int m_reminderMaxCount = -1;
    private int m_reminderCount = -1;
    /**
     * Stays Dismissed until a button handler sets it, which is how onPause tells a real choice
     * from leaving the screen.
     */
    int m_nCurrentSelection = AlertSelection.Dismissed;
    private Resources m_res = null;
    /**
     * Set only after the dialog is shown and cleared in onStop, so the test hooks see an instance
     * only while the activity is visible.
     */
    private static MNDGLSAlert mndGLSAlertInstance = null;

    @Override
    public void onPause() {
        MNDLog.v("MNDLOG_JAVA_GLSALERT", "entering onPause()");

        /*
         * if no button was selected and the alert is finishing, it is leaving without a choice; report it as dismissed
         */
        if (m_nCurrentSelection == AlertSelection.Dismissed && isFinishing()) {
            // A button click changes the selection before finishDialog broadcasts, so this branch
            // does not send a second report for that click.
            Intent intent = new Intent();
            intent.setAction("dallenia.mnd.action.GLSALERT_DISMISSED");
            intent.putExtra("gls_alert_selection", m_nCurrentSelection);
            sendBroadcast(intent);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        MNDLog.v("MNDLOG_JAVA_GLSALERT", "entering onStop(), screen lay out might have changed ");

        super.onStop();
        // Cleared on stop rather than destroy, so IsActive turns false as soon as the activity
        // leaves the screen.
        mndGLSAlertInstance = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preferences are read before super.onCreate so that the stored log level applies to
        // the first log line. MODE_MULTI_PROCESS rereads values that another process has written.
        m_prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        MNDLog.mLogLevel = m_prefs.getInt("mnd_loglevel", 0);
        MNDLog.v("MNDLOG_JAVA_GLSALERT", "entering onCreate()");

        super.onCreate(savedInstanceState);
        // Portrait is forced only below Android O; from O on the orientation is left unset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // A window feature must be requested before any content is added, so this comes before the
        // dialog is built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_reminderMaxCount = m_prefs.getInt(ReminderMaxCountKey, 2);

        MNDLog.i("MNDLOG_JAVA_GLSALERT", "onCreate: ReminderMaxCountKey from shared preference is = "
                + m_reminderMaxCount);

        m_reminderCount = m_prefs.getInt(ReminderCountKey, 0);
        MNDLog.i("MNDLOG_JAVA_GLSALERT", "onCreate: ReminderCountKey from shared preference is = " + m_reminderCount);

        // load layout from xml file
        m_res = getResources();

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View alertLayout = layoutInflater.inflate(ResourceMap.GetID("R.layout.smsi_mnd_gls_alert"), (ViewGroup) this
                .findViewById(ResourceMap.GetID("R.id.smsi_mnd_layout_root")));

        // If the lookup or the cast throws, the activity ends through finishDialog, which still
        // broadcasts Dismissed.
        try {
            m_text = (TextView) alertLayout.findViewById(ResourceMap.GetID("R.id.smsi_mnd_textView1"));
        }
        catch (Exception e) {
            String eol = System.getProperty("line.separator");
            String message = e.getMessage();
            if (message != null) {
                message = "Failed to find the TextView by id 'textView1'" + eol + message;
            }
            else {
                message = "Failed to find the TextView by id 'textView1'";
            }
            MNDLog.e("MNDLOG_JAVA_GLSALERT", message);
            e.printStackTrace();
            finishDialog();
            return;
        }

        // in case more than 1 button needs to be shown
        Button b;
        // Both buttons share one listener, and onButtonClick tells them apart by view id.
        b = (Button) alertLayout.findViewById(ResourceMap.GetID("R.id.smsi_mnd_button_view_location_settings"));
        b.setOnClickListener(onButtonClickListener);
        b = (Button) alertLayout.findViewById(ResourceMap.GetID("R.id.smsi_mnd_button_gls_remind_me"));
        b.setOnClickListener(onButtonClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertLayout);

        builder.setCancelable(false).setTitle(m_res.getString(ResourceMap.GetID("R.string.smsi_mnd_gls_disabled")))
                .setIcon(ResourceMap.GetID("R.drawable.smsi_mnd_icon"));

        // To set the html text
        SharedPreferences prefs = getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        // A "GLSText" value stored in the preferences overrides the bundled default message.
        String sEULAText = prefs.getString("GLSText", m_res
                .getString(ResourceMap.GetID("R.string.smsi_mnd_default_gls_message")));
        Spanned styledEULAText = getStyledTextFromHtml(sEULAText);

        m_text.setText(styledEULAText);

        // b is still the remind-me button here
        if (m_reminderMaxCount == (m_reminderCount + 1)) {
            // For example, with a maximum of 2 and a stored count of 1, 2 == 1 + 1, so the remind
            // button reads "never remind me".
            b.setText(m_res.getString(ResourceMap.GetID("R.string.smsi_mnd_never_remind_me")));
        }
        m_alert = builder.create();
        m_alert.show();
        // Set only after show(), so IsActive is true only once the dialog is on screen.
        mndGLSAlertInstance = this;
    }

    /*
     * Replaces newline with <br> in order to preserve newlines when we create the html
     */
    public static String replaceNewlinesWithBreaks(String html) {
        // The pattern matches "\n" or "\r\n", and a lone "\r" is left as it is. For example,
        // "a\r\nb" becomes "a<br>b", and null yields an empty string.
        return html != null ? html.replaceAll("(?:\n|\r\n)", "<br>") : "";
    }

    /*
     * Returns styled text from html text.
     *          <b></b> tags will be bold <em></em> tags will be italic
     *          All other tags will have no style
     */
    public static Spanned getStyledTextFromHtml(String html) {
        // HTML parsing folds raw newlines into spaces, which is why they are turned into <br>
        // first.
        return Html.fromHtml(replaceNewlinesWithBreaks(html));
    }

    private void finishDialog() {
        // The broadcast carries whatever selection the handlers set, or Dismissed if none ran.
        Intent intent = new Intent();
        intent.setAction("dallenia.mnd.action.GLSALERT_DISMISSED");
        intent.putExtra("gls_alert_selection", m_nCurrentSelection);
        sendBroadcast(intent);

        finish();
        MNDLog.i("MNDLOG_JAVA_GLSALERT", "finishDialog");
    }

    private void onButtonClick(Button b) {
        // An id that matches neither button skips both handlers but still finishes and reports the
        // unchanged selection.
        int id = b.getId();

        if (id == ResourceMap.GetID("R.id.smsi_mnd_button_view_location_settings")) {
            OnSetupGLSNow();
        }
        else if (id == ResourceMap.GetID("R.id.smsi_mnd_button_gls_remind_me")) {
            remindMeAgain();
        }
        finishDialog();
    }

    @Override
    public void onDestroy() {
        // Dismissing the dialog here keeps it from outliving the activity's window.
        m_text = null;

        if (m_alert != null) {
            m_alert.dismiss();
            m_alert = null;
        }
        MNDLog.v("MNDLOG_JAVA_GLSALERT", "onDestroy():- Alert destroyed ");
        super.onDestroy();
    }

    private void OnSetupGLSNow() {
        MNDLog.i("MNDLOG_JAVA_GLSALERT", "OnSetupGLSNow: ReminderCountKey in shared preference is reset back to  0 ");
        // Setting the selection first keeps onPause from also reporting this exit as Dismissed.
        m_nCurrentSelection = AlertSelection.SetupGLSNow;

        // reset the count
        SharedPreferences.Editor edit = m_prefs.edit();
        // The count is reset to 0, so the reminder cycle starts over.
        edit.putInt(ReminderCountKey, 0);
        // commit() writes synchronously, so the new count is stored before finishDialog
        // broadcasts.
        edit.commit();
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK is needed because the settings screen is started from the application context,
        // not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UtilityFuncs.StartActivity(getApplicationContext(), intent);
    }

    private void remindMeAgain() {
        // The selection is NeverRemindMeAgain when the button reads "never remind me" (the count
        // one below the maximum), and the count is incremented either way. For example, a count
        // of 1 with a max of 2 stores 2.
        if (m_reminderMaxCount == (m_reminderCount + 1)) {
            m_nCurrentSelection = AlertSelection.NeverRemindMeAgain;
        }
        else {
            m_nCurrentSelection = AlertSelection.RemindMeAgain;
        }
        SharedPreferences.Editor edit = m_prefs.edit();
        // The new count is built from the value read in onCreate, not from a fresh read.
        edit.putInt(ReminderCountKey, m_reminderCount + 1);
        MNDLog.i("MNDLOG_JAVA_GLSALERT", "remindMeAgain: ReminderCountKey in shared preference is set to = "
                + (m_reminderCount + 1));
        edit.commit();
    }

    /* ***************************** INTERNAL ***************************** */
    // define user selections
    static class AlertSelection {
        /**
         * These codes are sent as the "gls_alert_selection" extra of the GLSALERT_DISMISSED
         * broadcast.
         */
        public static final int Dismissed = -1;
        public static final int SetupGLSNow = 0;
        public static final int RemindMeAgain = 1;
        public static final int NeverRemindMeAgain = 2;
    }

    /* ***************************** TESTABILITY HOOKS ***************************** */
    public static boolean IsActive() {
        return mndGLSAlertInstance != null;
    }

    public static boolean IsNeverRemindMeAgainDisplayed() {
        boolean bResult = false;

        if (mndGLSAlertInstance != null) {
            // only call this when it is active
            SharedPreferences prefs = mndGLSAlertInstance.getSharedPreferences("netwise_preferences",
                    Context.MODE_MULTI_PROCESS);

            // Recomputes the label condition from the stored values, with the same defaults and
            // test as onCreate, rather than reading the button text.
            int reminderMaxCount = prefs.getInt(MNDGLSAlert.ReminderMaxCountKey, 2);
            int reminderCount = prefs.getInt(MNDGLSAlert.ReminderCountKey, 0);
            if (reminderMaxCount == (reminderCount + 1)) {
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * nButton 1 maps to the settings button and 2 to the remind button. Any other value, or no
     * live instance, returns false. Only the new Button's id is used, and the real click handler
     * runs, so the activity finishes.
     */
    public static boolean SimulateButtonClick(Context context, int nButton) {
        Button b = new Button(context);
        int nID = -1;
        boolean bReturnValue = false;
        if (nButton == 1) {
            nID = ResourceMap.GetID("R.id.smsi_mnd_button_view_location_settings");
        }
        else if (nButton == 2) {
            nID = ResourceMap.GetID("R.id.smsi_mnd_button_gls_remind_me");
        }

        if (nID != -1 && mndGLSAlertInstance != null) {
            b.setId(nID);
            mndGLSAlertInstance.onButtonClick(b);
            bReturnValue = true;
        }
        return bReturnValue;
    }

    /**
     * This field initializer runs when the object is constructed, so the listener exists before
     * onCreate attaches it.
     */
    private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onButtonClick((Button) v);
        }
    };
}
