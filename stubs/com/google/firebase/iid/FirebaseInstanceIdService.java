// Stand-in for Firebase's FirebaseInstanceIdService (Firebase can't be had in this build): a
// plain service whose subclasses hear of token refreshes through onTokenRefresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
