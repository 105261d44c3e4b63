/*
 * Shows a non-cancelable dialog whose title, message and button label come from the launching
 * intent's extras, and finishes the activity when a button is pressed. When the EulaReminder extra
 * is true, the positive button also opens the MNDSettings activity, and a Cancel button is added
 * that only finishes.
 */
package com.dallenia.mnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dallenia.nwd.common.UtilityFuncs;

public class MNDGenericAlert extends Activity {
    private boolean eulaReminder = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = this.getIntent();

        // The empty defaults apply only when the intent has no extras at all. If extras exist, a
        // missing key yields null.
        String sTitle = "";
        String sMessage = "";
        String sDismiss = "";

        Bundle extras = intent.getExtras();
        if (extras != null) {
            sTitle = extras.getString("title");
            sMessage = extras.getString("messageText");
            sDismiss = extras.getString("dismissText");
            eulaReminder = extras.getBoolean("EulaReminder", false);
        }

        LayoutInflater layoutInflater = this.getLayoutInflater();
        // The layout is inflated with no parent because the dialog hosts it through setView.
        View alertLayout = layoutInflater.inflate(ResourceMap.GetID("R.layout.smsi_mnd_generic_alert_dialog"), null);

        TextView textView = (TextView) alertLayout.findViewById(ResourceMap.GetID("R.id.smsi_mnd_textView1"));
        textView.setText(sMessage);

        // The application context is captured here so the click listener can start another
        // activity after this one finishes.
        final Context ctx = getApplicationContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(sTitle);
        builder.setIcon(ResourceMap.GetID("R.drawable.smsi_mnd_icon"));
        builder.setCancelable(false);
        builder.setView(alertLayout);


        builder.setPositiveButton(sDismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (eulaReminder == true) {
                    // open the settings screen so the user can review the EULA
                    Intent intent = new Intent("com.dallenia.mnd.MNDSettings");
                    // The explicit component pins the settings activity to this package rather
                    // than leaving the action to be resolved.
                    intent.setComponent(new ComponentName(getPackageName(), "com.dallenia.mnd.MNDSettings"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UtilityFuncs.StartActivity(ctx, intent);
                }

                // The alert activity finishes in both cases, after the settings screen has been
                // launched.
                finish();
            }
        });
        if (eulaReminder == true) {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
