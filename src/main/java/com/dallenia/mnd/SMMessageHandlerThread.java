/*
 * Runs a dedicated Looper thread that receives system notifications for one listening type and
 * passes each one to the subclass's HandleSystemNotifications. The constructor starts the worker
 * at once. The worker prepares its Looper, creates a MessageHandler that registers itself with
 * SystemActionListener, then loops. The Send and Remove methods post to that handler from other
 * threads and keep at most one pending message per what code. SendAMessage goes to the engine
 * wrapper instead. Stop only raises the finished flag, after which the handler ignores incoming
 * messages.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngineWrapper;

public abstract class SMMessageHandlerThread {

	protected MNDService m_Service = null;
	protected Context m_Context = null;
	protected HandleMessageWorker workermessagethread = null;
	protected boolean m_ResponseRequired = false;

	protected String m_LogDesc = null;
	protected String m_sTargetEngine = null;
	protected NetworkInfo.State m_NetworkState;
	ISMEventEngineWrapper m_Wrapper = null;
	
	class MessageHandler extends Handler {
		public MessageHandler(int nListentingType) {
			SystemActionListener sal = SystemActionListener.getInstance();
			if (sal != null) {
				sal.registerHandler(this,nListentingType);
				MNDLog.i("MNDLOG_JAVA_" + m_LogDesc, "MessageHandler registered with listenting Type "+nListentingType);
			}
			else {
				MNDLog.i("MNDLOG_JAVA_" + m_LogDesc, "MessageHandler could not register with listenting Type "+nListentingType+" ,m_sal == null");
			}			
		}
	}
	
	class HandleMessageWorker extends  Thread
	{
		/**
		 * Written by the worker thread and read by callers' threads, hence volatile. It stays null
		 * until run creates the handler, and every Send, Remove and HasMessages call dereferences
		 * it.
		 */
		public volatile MessageHandler mHandler = null;
		protected Boolean m_bFinshed = false;
		protected int m_listentingType = -1;
		
		public HandleMessageWorker(int nListentingType)
		{
			m_listentingType = nListentingType;
		}

		public void SetFinished() {
			m_bFinshed = true;

		}

		public void ClearFinished() {
			m_bFinshed = false;
		}

		@Override
		public void run()
		{
			Thread.currentThread().setName("SMMessageHandler Thread");
			// If the flag is already set when the thread starts, no Looper or handler is created
			// and mHandler stays null.
			if (!m_bFinshed) {
				MNDLog.i("MNDLOG_JAVA_"+m_LogDesc, "[Worker] Executing Looper.Prepare");
				Looper.prepare();
				mHandler = new MessageHandler(m_listentingType)
				{
					// Runs on the worker thread. The flag is checked for each message, so messages
					// arriving after Stop are logged and skipped.
					public void handleMessage(Message msg) {
						if (!m_bFinshed) {
							HandleSystemNotifications(msg);
							super.handleMessage(msg);
						} else {
							MNDLog.i("MNDLOG_JAVA_" + m_LogDesc,"[Worker] Skipping Executing HandleSystemNotifications as m_bFinshed = "+m_bFinshed);
						}
					}
				};
				// Blocks for the life of the thread. Nothing in this class quits the Looper, so
				// after Stop it keeps running and only the flag changes behavior.
				Looper.loop();
			} else {
				MNDLog.i("MNDLOG_JAVA_" + m_LogDesc,"[Worker] Skipping Executing Looper.Prepare as m_bFinshed = "+ m_bFinshed);
			}
		}
	}
	
	SMMessageHandlerThread(final MNDService Obj, Context cnxtService,String sLogDescString,ISMEventEngineWrapper wrapperObj,int nListentingType) {

		m_LogDesc = sLogDescString;
		m_Service = Obj;
		m_Context = cnxtService;
		m_ResponseRequired = false; //Default
		m_Wrapper = wrapperObj;
		workermessagethread = new HandleMessageWorker(nListentingType);
		// Cleared before start so that run takes the Looper path.
		workermessagethread.ClearFinished();
		workermessagethread.start();
	}


	public void Stop() {
		if (workermessagethread != null) {
			try {
				MNDLog.i("MNDLOG_JAVA_" + m_LogDesc,"Executing workermessagethread.SetFinished()");
				workermessagethread.SetFinished();
			} catch (Exception ex) {
				MNDLog.i("MNDLOG_JAVA_" + m_LogDesc, "[QoSMetricProvider] Exception thrown while stopping the Looper Thread. Message = "+ ex.getMessage());
			}
		}
	}
	public void SendMessageDelayed(Message msg,long ndelayMillis)
	{
		// Any pending message with the same what is removed first, so only the newest one is
		// delivered, ndelayMillis after this call.
		if (workermessagethread.mHandler.hasMessages(msg.what)){
			MNDLog.i("MNDLOG_JAVA_" + m_LogDesc,"SendEmptyMessageDelayed() - message "+msg.what+" exists! Removing existing message and send new one...");
			workermessagethread.mHandler.removeMessages(msg.what);
		}
		workermessagethread.mHandler.sendMessageDelayed(msg, ndelayMillis);		
	}
	public void SendMessage(Message msg)
 	{
		if (workermessagethread.mHandler.hasMessages(msg.what)){
			MNDLog.i("MNDLOG_JAVA_" + m_LogDesc,"SendEmptyMessageDelayed() - message "+msg.what+" exists! Removing existing message and send new one...");
			workermessagethread.mHandler.removeMessages(msg.what);
		}
		workermessagethread.mHandler.sendMessage(msg);	
	
	}
	
	public void SendEmptyMessageDelayed(int nWhat,long thersholdVal) {
		// Replaces rather than stacks. Calling with what 5 and delay 1000, then again 200 ms later
		// with the same values, leaves one message due 1000 ms after the second call.
		if (workermessagethread.mHandler.hasMessages(nWhat)){
			MNDLog.i("MNDLOG_JAVA_" + m_LogDesc,"SendEmptyMessageDelayed() - message "+nWhat+" exists! Removing existing message and send new one...");
			workermessagethread.mHandler.removeMessages(nWhat);
		}
		workermessagethread.mHandler.sendEmptyMessageDelayed(nWhat, thersholdVal);
	}
	public void RemoveMessages(int nWhat)
	{
		workermessagethread.mHandler.removeMessages(nWhat);
	}
	
	public boolean HasMessages(int nWhat)
	{
		return workermessagethread.mHandler.hasMessages(nWhat);
	}
	
	/**
	 * Called on the worker thread for each message that arrives before Stop.
	 */
	abstract public void HandleSystemNotifications(Message msg);
	
	// SM Eventing to send commands from observer to engine
	public void SendAMessage(ISEvent command) {
		if ( m_Wrapper != null) {			
			m_Wrapper.SendMessage(command);
		}
		else {
			MNDLog.e("MNDLOG_JAVA_" + m_LogDesc,"m_Wrapper is null. Skipping SendAMessage");
		}
	}
	
}
