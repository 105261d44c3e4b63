/*
 * Connects the worker of SMMessageHandlerThread to an ISystemNotification callback, so each system
 * notification the worker receives is passed to that callback.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.os.Message;

import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISMEventEngineWrapper;

public class SMMessageHandler extends SMMessageHandlerThread {
	ISystemNotification m_Callback = null;

	SMMessageHandler(final MNDService Obj, Context cnxtService,String sLogDescString,ISMEventEngineWrapper wrapperObj,int nListentingType,ISystemNotification ISystemNotificationObj) {
		super(Obj,cnxtService,sLogDescString,wrapperObj,nListentingType);
		m_Callback = ISystemNotificationObj;
	}

	@Override
	public void HandleSystemNotifications(Message msg) {
		// With no callback, the message is logged as an error and dropped.
		if (m_Callback != null )
		{
			m_Callback.HandleSystemNotifications(msg);
		}
		else
		{
			MNDLog.e("MNDLOG_JAVA_" + m_LogDesc,"m_Callback is null. Skipping HandleSystemNotifications");
		}
		
	}
}
