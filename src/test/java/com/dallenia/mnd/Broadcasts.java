package com.dallenia.mnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What an app that listens to the service's broadcasts gets, shared by the service tests. */
final class Broadcasts {
    private Broadcasts() {
    }

    /** The broadcasts of that action a receiver registered in this context gets from now on. */
    static List<Intent> received(Context context, String action) {
        List<Intent> received = new CopyOnWriteArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }
}
