// Stand-in for Answers (the Fabric/Crashlytics SDK can't be had in this build). Custom events are
// written to the log instead of being uploaded.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom event " + event);
    }
}
