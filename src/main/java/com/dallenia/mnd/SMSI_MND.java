/*
 * An Activity whose onCreate only removes the window title bar before any content is set;
 * onDestroy just defers to Activity.
 */
package com.dallenia.mnd;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class SMSI_MND extends Activity {
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        requestWindowFeature(Window.FEATURE_NO_TITLE);
                
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }
}
