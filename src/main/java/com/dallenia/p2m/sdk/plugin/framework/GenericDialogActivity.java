/*
 * Runs a plugin screen like GenericActivity but sizes its window as a full-width panel whose
 * height is a fraction of the physical screen height, chosen by orientation and reapplied on every
 * resume. Dimming behind the window is turned off once at creation.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup.LayoutParams;

public class GenericDialogActivity extends GenericActivity {
    protected static final float PERCENTAGE_OF_SCREEN_HEIGHT_PORTRAIT  = 0.5f;
    protected static final float PERCENTAGE_OF_SCREEN_HEIGHT_LANDSCAPE = 0.75f;
    /**
     * Public and settable at runtime; a value changed during the plugin's onResume still takes
     * effect because the height is applied after it.
     */
    public float mPercentageOfScreenHeightPortrait = PERCENTAGE_OF_SCREEN_HEIGHT_PORTRAIT;
    public float mPercentageOfScreenHeightLandscape = PERCENTAGE_OF_SCREEN_HEIGHT_LANDSCAPE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no dimming behind the dialog window
        getWindow().setDimAmount(0.0f);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after super.onResume(), so the plugin's onResume has already run and any
        // percentages it changed are used.
        setFixedHeight();
    }

    /**
     * getRealSize reports the full display size, including areas under system bars. Example: a
     * 1080×1920 portrait display gives round(0.5 × 1920) = 960 pixels; turned to landscape,
     * 1920×1080 gives round(0.75 × 1080) = 810.
     */
    public void setFixedHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);

        boolean mIsPortrait = (getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        float mPercentageOfScreenHeight;
        // Any orientation other than ORIENTATION_PORTRAIT, including undefined, uses the landscape
        // fraction.
        if (mIsPortrait) {
            mPercentageOfScreenHeight = mPercentageOfScreenHeightPortrait;
        }
        else { // landscape or square
            mPercentageOfScreenHeight = mPercentageOfScreenHeightLandscape;
        }

        int mCalculatedHeight = Math.round(mPercentageOfScreenHeight * size.y);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, mCalculatedHeight);
    }

    public float getPercentageOfScreenHeightPortrait() {
        return mPercentageOfScreenHeightPortrait;
    }

    public void setPercentageOfScreenHeightPortrait(float percentage) {
        this.mPercentageOfScreenHeightPortrait = percentage;
    }

    public float getPercentageOfScreenHeightLandscape() {
        return mPercentageOfScreenHeightLandscape;
    }

    public void setPercentageOfScreenHeightLandscape(float percentage) {
        this.mPercentageOfScreenHeightLandscape = percentage;
    }
}
