/*
 * Shows a yes/no dialog about the Wi-Fi network named in the launching intent, then broadcasts the
 * user's answer and closes. onCreate reads the ssid and bssid extras into fields. The click
 * listener is built in the constructor but reads those same fields only when a button is pressed,
 * so it relies on onCreate having stored them first. The answer goes out as a
 * BLACKLIST_DIALOG_RESPONSE broadcast carrying result, ssid and bssid. The activity finishes
 * itself after an answer and also whenever an extra is missing.
 */
package com.dallenia.mnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.dallenia.nwd.log.MNDLog;

public class BlackListAlertDialog extends Activity
{
    /**
     * Set in onCreate from the intent extras and sent back unchanged in the response broadcast.
     */
    String ssid;
    String bssid;

    DialogInterface.OnClickListener clickListener;

    public BlackListAlertDialog()
    {
        ssid=null;
        bssid=null;

        clickListener=new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                // Any button other than the positive one, here No, reports false.
                Boolean res=false;
                if ( which== DialogInterface.BUTTON_POSITIVE )
                    res=true;

                //broadcast the user's answer
                MNDLog.i("MNDLOG_JAVA_BlackListAlertDialog", "[MND_6801][QoS_Tracking][NOTIFY_BLACKLIST_DIALOG_RESPONSE][BlackListAlertDialog]:- "+"Sending NOTIFY_BLACKLIST_DIALOG_RESPONSE intent");

                Intent intent = new Intent();
                intent.putExtra( "result", res );
                intent.putExtra( "ssid", ssid );
                intent.putExtra( "bssid", bssid );
                intent.setAction( "com.dallenia.netwise.BLACKLIST_DIALOG_RESPONSE" );
                // Only this app's receivers get the network's name and address.
                intent.setPackage( getPackageName() );
                sendBroadcast(intent);
                finish();
            }
        };
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Portrait is requested only below API 26 (Android O); on newer releases no orientation is
        // requested here.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        SharedPreferences preferences;
        preferences = getSharedPreferences( "netwise_preferences", Context.MODE_MULTI_PROCESS );
        // The log level is loaded before the first log call here and falls back to 0 when the key
        // is absent.
        MNDLog.mLogLevel = preferences.getInt( "mnd_loglevel", 0 );
        //retrieve information from the intent, and launch dialog

        Intent parent = getIntent();
        Bundle bundle = parent.getExtras();
        // If there are no extras, no ssid or no bssid, the activity finishes without sending any
        // broadcast, so receivers get no response in those cases.
        if( bundle != null )
        {
            ssid = bundle.getString( "ssid" );
            if( ssid != null )
            {
                bssid = bundle.getString( "bssid" );
                if( bssid != null )
                {
                    // Window features must be requested before content is added, so this comes
                    // before the dialog is built.
                    requestWindowFeature( Window.FEATURE_NO_TITLE );
                    MNDLog.i("MNDLOG_JAVA_BlackListAlertDialog", "[MND_6801][QoS_Tracking][NOTIFY_BLACKLIST_DIALOG_RESPONSE][BlackListAlertDialog]:- "+"Creating QoS PROMPT <BlackListAlertDialog> Dialaog ");
                    // The dialog is not cancelable, so the back key cannot dismiss it and only Yes
                    // or No ends it; ssid is passed as the format argument to the body string.
                    new AlertDialog.Builder( this )
                            .setTitle( ResourceMap.GetID("R.string.smsi_mnd_qos_confirmation_title") )
                            .setMessage(String.format(this.getResources().getString(ResourceMap.GetID("R.string.smsi_mnd_qos_confirmation_body")), ssid))
                            .setIcon( android.R.drawable.ic_dialog_info )
                            .setPositiveButton( "Yes", clickListener)
                            .setNegativeButton( "No", clickListener )
                            .setCancelable( false )
                            .create()
                            .show();
                }
                else
                {
                    finish();
                }
            }
            else
            {
                finish();
            }
        }
        else
        {
            finish();
        }
    }
}
