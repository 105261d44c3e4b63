/*
 * Shows a Wi-Fi connection failure as a dialog that the user cannot cancel. The title is a
 * resource string followed by the SSID, and the HTML message body and button text both come from
 * the launching intent's extras. The activity hides its own title bar, so only the dialog is
 * visible, and it finishes when the single button is pressed.
 */
package com.dallenia.mnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class WiFiFailureAlert extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is attached, so this call has to
		// stay ahead of the dialog setup below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    
		// Retrieve information about the SSID, message body and
		// dismiss button text.
		Intent intent = getIntent();
		String title = getResources().getString(ResourceMap.GetID("R.string.smsi_mnd_unable_to_connect")).trim();
		String messageText = "";
		String dismissText = "";
		
		// Without extras the title is the resource text alone, and the message and button text
		// stay empty strings.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			title += " " + extras.getString("ssid");
			messageText = extras.getString("messageText");
			dismissText = extras.getString("dismissText");
		}
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(
			ResourceMap.GetID("R.layout.smsi_mnd_promotional_msg_dialog"),
			null);
		TextView textViewMessage = (TextView)layout.findViewById(ResourceMap.GetID("R.id.smsi_mnd_promotional_msg"));
		// The message is parsed as HTML, so markup in the extra shows as styled text rather than
		// literal tags.
		textViewMessage.setText(Html.fromHtml(messageText));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);    
		builder.setTitle(title).setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(dismissText, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					// The dialog is built non-cancelable, so this button is the dialog's own way
					// of closing the activity.
					finish();
				}
			})
			.setCancelable(false).setView(layout);
		AlertDialog alert = builder.create();
		alert.show();
	}
}
