/*
 * Turns the extras of a battery-changed intent into a charge fraction, a plugged flag and a
 * numeric state code, keeping earlier values where an update gives nothing usable.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryStatus {
    private int m_inputBatteryLevel     = -1;
    private double m_inputBatteryScale   = -1.0;
    private int    m_inputPlugged       = -1;
    private double m_CalculatedBatteryLevel = -1.0;
    private int m_inputBatteryState     = -1;
    private boolean m_PostedInitialChargingState = false;

    public BatteryStatus() {

    }

    public BatteryStatus(Context context, Intent intent) {
        UpdateBatteryStatus(context, intent);
    }

    public Boolean IsCharging() {
        // True when plugged in (AC, USB or wireless). 0 is on battery; -1 is before an update or
        // when the extra is missing.
        return (m_inputPlugged >0);
    }

    public double GetBatteryLevel() {
        return m_CalculatedBatteryLevel;
    }

    public int GetBatteryState() {
        return m_inputBatteryState;
    }

    public void UpdateBatteryStatus(Intent intent) {
        UpdateBatteryStatus(null, intent);
    }

    public void UpdateBatteryStatus(Context context, Intent intent) {
        if(intent != null){
            // Plugged and scale are replaced on every update, even with the -1 default when an
            // extra is missing. The computed level changes only when both level and scale are
            // valid, and otherwise keeps its previous value.
            m_inputPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            m_inputBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            m_inputBatteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if(m_inputBatteryLevel >= 0 && m_inputBatteryScale > 0) {
                // The result is a fraction, not a percentage: level 45 on scale 100 gives 0.45.
                m_CalculatedBatteryLevel = ((double)m_inputBatteryLevel) / m_inputBatteryScale;
            }

            // A missing status reads as 0, which matches none of the cases, so the state keeps its
            // previous value; only the five listed statuses change it.
            final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

            switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                m_inputBatteryState = 2;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                m_inputBatteryState = 3;
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                m_inputBatteryState = 0;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                m_inputBatteryState = 1;
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                m_inputBatteryState = 4;
                break;
            }
        }
    }


    /**
     * True once an update has produced a level and a plugged value. A later intent without the
     * plugged extra makes it false again, because that field is reset to -1.
     */
    public Boolean HasValidStatus(){
        if (m_CalculatedBatteryLevel != -1.0 && m_inputPlugged != -1 ) {
            return true;
        }
        else {
            return false;
        }
    }
}
