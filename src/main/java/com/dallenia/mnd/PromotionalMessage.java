/*
 * Shows a promotional message, passed as HTML in the launching intent, in a borderless full-width
 * dialog that closes itself after a timeout. Cancelling the dialog, whether by the timer, a touch
 * outside it or the back key, finishes the activity. onDestroy removes the pending timer and
 * dismisses the dialog.
 */
package com.dallenia.mnd;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

public class PromotionalMessage extends Activity
{
    String sPromotionalMessage = "PromotionalMessage";
    String sSSID="ssid";
    long messageTimeout;
    Toast toast;
    Dialog dialog;
    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        sPromotionalMessage = (String)getIntent().getExtras().get("promotionalMessage");
        sSSID = (String)getIntent().getExtras().get("ssid");
        // The timeout extra is in seconds and defaults to 3, giving 3000 ms; a value of 5 gives
        // 5000 ms.
        messageTimeout = getIntent().getIntExtra("timeout", 3) * 1000;

        // Runs before any content is set on this window, which the requestFeature call inside
        // setWindowProperties requires.
        setWindowProperties(getWindow());
    	
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(ResourceMap.GetID("R.layout.smsi_mnd_promotional_msg_dialog"), null);

    	TextView textViewMessage = (TextView) layout.findViewById(ResourceMap.GetID("R.id.smsi_mnd_promotional_msg"));
		textViewMessage.setText(Html.fromHtml(sPromotionalMessage));
		
    	dialog = new Dialog(this);
        // Applied before dialog.setContentView for the same requestFeature ordering rule.
        setWindowProperties(dialog.getWindow());    	
    	dialog.setContentView(layout);
    	dialog.setCanceledOnTouchOutside(true);
    	dialog.setOnCancelListener(new Dialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				PromotionalMessage.this.finish();
			}    		
		});
    	dialog.show();
    	
        // Change dialog width to MATCH_PARENT once it is shown.
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    
        handler = new Handler();
        // The delayed cancel goes through the OnCancelListener above, so the timeout also finishes
        // the activity.
        handler.postDelayed(new Runnable(){
        	@Override
      	    public void run() {
        		dialog.cancel();
            }
        }, messageTimeout);    
    }

    @Override
    protected void onDestroy()
    {
        // Dropping the pending callback keeps it from cancelling the dialog after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        dialog.dismiss();
        super.onDestroy();
    }

	/**
	 * Removes the dimmed backdrop, makes the background transparent with a zero-alpha color
	 * drawable, hides the title bar and sizes the window to full width and content height.
	 */
	private static void setWindowProperties(Window window) {
    	window.clearFlags(LayoutParams.FLAG_DIM_BEHIND);
    	window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	window.setBackgroundDrawable(new ColorDrawable(0));
    	window.requestFeature(Window.FEATURE_NO_TITLE);
    	window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
}
