/*
 * A single shared BroadcastReceiver forwards broadcasts to whichever NWDResponseReceiver is
 * subscribed. It gets the package-specific service ready and stopped actions it registers for when
 * created, plus the final results of ordered broadcasts that name it as result receiver. Each
 * broadcast becomes a Message, with the result code as what, the intent as obj and the result
 * extras as data, sent to the subscriber's handler. With no subscriber, the broadcast is dropped.
 */
package com.dallenia.mnd.generic.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.util.Log;

import com.dallenia.nwd.common.UtilityFuncs;

/**
 * Listener that receives NWD broadcasts and forwards them to the handler of
 * the subscribed NWDResponseReceiver.
 **/
public class NWDServiceListener extends BroadcastReceiver {
	private static final String LOGTAG = "MNDLOG_JAVA_" + NWDServiceListener.class.getSimpleName();
	/**
	 * Created and registered by the first getInstance call; later calls return it and ignore their
	 * context.
	 */
	private static NWDServiceListener m_Instance = null;
	/**
	 * Holds at most one subscriber: subscribe overwrites it and unsubscribe clears it.
	 */
	private NWDResponseReceiver m_ResponseHandler = null;
	
	public static NWDServiceListener getInstance(Context context) {
		if (m_Instance == null) {
			m_Instance = new NWDServiceListener();
			// Registers once, when created, with the application context.
			m_Instance.registerForIntents(context.getApplicationContext());
		}
		return m_Instance;
	}

	public void subscribe(NWDResponseReceiver pReceiver){
		m_ResponseHandler = pReceiver;
	}
	
	// Remove the registered handler
	public void unsubscribe() {
		m_ResponseHandler = null;
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(LOGTAG, "onReceive(), Received action: " + UtilityFuncs.sanitizeInput(intent.getAction()));
		int resultCode = this.getResultCode();
		
		if (m_ResponseHandler != null) {
			Message msgToSend = m_ResponseHandler.getResponseHandler().obtainMessage(resultCode, intent);
			// With false, no empty Bundle is created when no extras were set, so the handler's
			// getData then yields an empty Bundle.
			msgToSend.setData(this.getResultExtras(false));
			m_ResponseHandler.getResponseHandler().sendMessage(msgToSend);
		}
	}
	
	private void registerForIntents(Context context)
	{
		IntentFilter nwdServiceIntents = new IntentFilter();
		
		//Register for intents that the application is to receive here.
		
		if(context.getPackageName() != null){
			// If the package name is null, the filter has no actions but the receiver is still
			// registered below.
			nwdServiceIntents.addAction(context.getPackageName() + ".NWD_SDK_API_SERVICE_READY");
			nwdServiceIntents.addAction(context.getPackageName() + ".NWD_SDK_API_SERVICE_STOPPED");
			Log.i(LOGTAG, "Resgistered intent filters for: " + context.getPackageName());
	
		}
		
		context.registerReceiver(this, nwdServiceIntents);
	}
}
