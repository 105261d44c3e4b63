package com.dallenia.mnd.generic.ui;

import android.os.Handler;

//Interface to allow NWD processed messages returned to subscribed objects
interface NWDResponseReceiver {
	/**
	 * Handler that receives forwarded broadcasts; null until the implementer creates it.
	 */
	Handler getResponseHandler();
}
