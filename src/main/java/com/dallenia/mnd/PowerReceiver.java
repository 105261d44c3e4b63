/*
 * Forwards power-connected and power-disconnected broadcasts to the MNDService registered through
 * SetMNDService, but only while the application reports its service state as STARTED. If no
 * service is registered or the state is anything else, the broadcast is only logged, and other
 * actions are ignored. The service reference is static, so every receiver instance Android creates
 * shares it, and it stays set until ClearMNDService is called.
 */
package com.dallenia.mnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.log.MNDLog;

public class PowerReceiver extends BroadcastReceiver {

    private static MNDService m_MNDService = null;
    private NetWiseConstants.ServiceState m_ServiceState = NetWiseConstants.ServiceState.UNKNOWN;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, including one from a broadcast without an action, is logged at verbose
        // level and does not propagate out of onReceive.
        try {
            String action = intent.getAction();
            MNDLog.i("MNDLOG_JAVA_POWERRECEIVER", "PowerReceiver received command: " + action);

            if( action.equals(Intent.ACTION_POWER_CONNECTED) || action.equals(Intent.ACTION_POWER_DISCONNECTED) )
            {
                if( m_MNDService != null )
                {
                    NetWiseConstants.ServiceState serviceState = SMSIMNDApplication.getInstance().getServiceState();

                    if( serviceState == NetWiseConstants.ServiceState.STARTED ) {
                        m_MNDService.handlePowerAction( action );
                    } else {
                        MNDLog.d("MNDLOG_JAVA_POWERRECEIVER", "ignored action due to serviceState: "+serviceState);
                    }
                }
                else
                {
                    MNDLog.d("MNDLOG_JAVA_POWERRECEIVER", "ignored action due to m_MNDService == null");
                }
            }
        } catch(Exception ex) {
            MNDLog.v("MNDLOG_JAVA_POWERRECEIVER","PowerReceiver exception: " + ex.getMessage());
        }
    }

    public static void SetMNDService( MNDService mndService )
    {
        m_MNDService = mndService;
    }
    public static void ClearMNDService()
    {
        m_MNDService = null;
    }

}
