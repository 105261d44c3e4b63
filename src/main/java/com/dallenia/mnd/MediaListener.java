/*
 * Listens for broadcasts and, when media is mounted, asks the logging service passed in to try
 * starting logging; every other action is only logged.
 */
package com.dallenia.mnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallenia.nwd.log.MNDLog;

public class MediaListener extends BroadcastReceiver {
	private LoggingService mLoggingService = null;

	public MediaListener(LoggingService svc)
	{
		mLoggingService = svc;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		MNDLog.v("MNDLOG_JAVA_MEDIA_LISTENER", "MediaListener::OnReceive - " + action);

		if (action.contentEquals(Intent.ACTION_MEDIA_MOUNTED))
		{            
			// With a null service the receiver does nothing beyond logging.
			if (mLoggingService != null)
			{
				mLoggingService.tryStartLogging();
			}
		}
	}
}
