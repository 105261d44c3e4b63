/*
 * Android service that hands its work to the WAGSDK singleton: bound clients get a Messenger over
 * the SDK's handler, and each start intent is passed to sendMessage.
 */
package com.dallenia.wagsdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.dallenia.wagsdk.WAGSDK;

public class WAGConnectionService extends Service {

    private final String LOG_TAG = WAGConnectionService.class.getSimpleName();

    Messenger mMessenger;

    @Override
    public IBinder onBind(Intent intent) {
        mMessenger = new Messenger(WAGSDK.getInstance(this).getWagHandler());
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WAGSDK.getInstance(this).sendMessage(intent);
        // Sticky, so the system restarts the service if it is killed.
        return START_STICKY;
    }

}
