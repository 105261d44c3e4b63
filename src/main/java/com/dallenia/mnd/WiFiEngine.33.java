package com.dallenia.mnd;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import java.util.List;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {
    private CSEvent m_PrevConnectionNotifyEvent;

    public void HandleBroadcastIntent(WiFiManager CallingReceiver, Context context, Intent intent) {
        final String action = intent.getAction();

        /*Check for null wifimanager if null then skip the operations */
        final WifiManager wifimanager = WiFiEngine.getWifiManager(context);
        if (wifimanager == null) {
            //NOTE: ERROR CODE - 4 - 0x4 TELL PARTNER APP THAT WifiManager IS INVALID AND OPERATION SKIPPED
            MNDLog.i("MNDLOG_JAVA_WIFI", "WIFI_MANAGER:- FAILED. Skipping Operation  as 'wifimanager == null'");
            CallingReceiver.setResultCode(4);
            CallingReceiver.abortBroadcast();
            return;
        }
        else if(action.equals("ADD_NETWORK")) {
            MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- Rcvd ADD_NETWORK action");

            WifiConfiguration wifiConfig = intent.getParcelableExtra("wificonfig");
            int nResult = -1;
            if(wifiConfig == null) {
                // NOTE: ERROR CODE - 2 TELL PARTNER APP THAT Wifi CONFIGURATION IS INVALID
                CallingReceiver.setResultCode(2);
            }
            else {
                //call Add Network
                nResult = this.addNetwork(wifimanager, wifiConfig);
                Bundle bundle = new Bundle();
                bundle.putInt("netId", nResult);
                CallingReceiver.setResultExtras(bundle);

                // check for failure
                if(nResult == WifiConfiguration.INVALID_NETWORK_ID) {
                    CallingReceiver.setResultCode(5);
                    if (CallingReceiver.getResultCode() == 5) {
                        // NOTE: ERROR CODE - 5 - 0x5 TELL PARTNER APP THAT ADD NETWORK FAILED
                        MNDLog.i("MNDLOG_JAVA_WIFI", "WIFI_MANAGER:- addNetwork action from MND FAILED");
                    }
                 // this is a success case and we will save the new added network.
                }
                else {
                    MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- Found the network from addNetwork Partner notification  with  SSID = " + wifiConfig.SSID + "And BSSID " + wifiConfig.BSSID);
                    // Save the configuration.
                    boolean bSave = saveConfiguration(wifimanager);
                    if (!bSave) {
                        CallingReceiver.setResultCode(5);
                        MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- saveConfiguration action from MND FAILED");
                    }
                    else {
                        CallingReceiver.setResultCode(0);
                    }
                }
            }

            if(nResult == -1) {
                MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- Skipping ADD_NETWORK action for invalid wificonfig instance");
            }
            CallingReceiver.abortBroadcast();
        }
        else if(action.equals("REMOVE_NETWORK")) {
            MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- Rcvd REMOVE_NETWORK action");

            //attempt to get network id
            int network_id = intent.getIntExtra("netId",-1);

            if(network_id == -1) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "WIFI_MANAGER:- Skipping REMOVE_NETWORK action from MND for invalid network id");
                //NOTE: ERROR CODE - 2 - 0x2 TELL PARTNER APP THAT NETWORK ID IS INVALID
                CallingReceiver.setResultCode(2);
                // network id is invalid
            }
            else {
                boolean bSuccess = this.removeNetwork(wifimanager, network_id,false);
                MNDLog.v("MNDLOG_JAVA_WIFI","[MNDPM][Handle Broadcast Intent: REMOVE_NETWORK] Executing removeNetwork for nNetworkID = " + network_id);
                //NOTE: ERROR CODE - 5 - 0x5 TELL PARTNER APP THAT REMOVE NETWORK FAILED
                CallingReceiver.setResultCode((bSuccess) ? 0 : 5);
                // check for failure
                if (CallingReceiver.getResultCode() == 5) {
                    //NOTE: ERROR CODE - 5 - 0x5 TELL PARTNER APP THAT REMOVE NETWORK FAILED
                    MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- removeNetwork action from MND FAILED for network_id " + network_id);
                }
                //  this is a success case and we will save the removed network.
                else {
                    // Save the configuration.
                    boolean bSave = saveConfiguration(wifimanager);
                    if (!bSave) {
                        CallingReceiver.setResultCode(5);
                        MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- saveConfiguration action from MND FAILED");
                    }
                    else {
                        CallingReceiver.setResultCode(0);
                    }
                }
            }
            CallingReceiver.abortBroadcast();
        }
        else if(action.equals("ENABLE_NETWORK")) {
            MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- Rcvd ENABLE_NETWORK action");
            //attempt to get network id
            int network_id = intent.getIntExtra("netId",-1);

            if(network_id == -1) {
                MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- Skipping ENABLE_NETWORK action from MND for invalid network id");
                //NOTE: ERROR CODE - 2 - 0x2 TELL PARTNER APP THAT NETWORK ID IS INVALID
                CallingReceiver.setResultCode(2);
                // network id is invalid
            }
            else {
                boolean bSuccess = false;
                bSuccess = enableNetwork(wifimanager, network_id, false);
                CallingReceiver.setResultCode((bSuccess) ? 0 : 5);
                if (CallingReceiver.getResultCode() == 5) {
                    //NOTE: ERROR CODE - 5 - 0x5 TELL PARTNER APP THAT ENABLE NETWORK FAILED
                    MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- enableNetwork action from MND FAILED for network_id " + network_id);
                }
                // this is a success case. we will send a wifimanager_enabled event.
                else {
                    WifiConfiguration wifiConfigforenablednetwork = FindByNetworkIdFromWifiManager(network_id, wifimanager);
                    CreateAndSendWifiManagerEvent("wifimanager_enabled", wifiConfigforenablednetwork, wifimanager);
                }
            }
            CallingReceiver.abortBroadcast();
        }
        else if(action.equals("DISABLE_NETWORK")) {
            MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- Rcvd DISABLE_NETWORK action");
            //attempt to get network id
            int network_id = intent.getIntExtra("netId",-1);

            if(network_id == -1) {
                MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- Skipping DISABLE_NETWORK action from MND for invalid network id");
                //NOTE: ERROR CODE - 2 - 0x2 TELL PARTNER APP THAT NETWORK ID IS INVALID
                CallingReceiver.setResultCode(2);
                // network id is invalid
            }
            else {
                boolean bSuccess = this.disableNetwork(wifimanager, network_id);
                //NOTE: ERROR CODE - 5 - 0x5 TELL PARTNER APP THAT DISABLE NETWORK FAILED
                CallingReceiver.setResultCode((bSuccess) ? 0 : 5);
                if (CallingReceiver.getResultCode() == 5) {
                    // NOTE: ERROR CODE - 5 - 0x5 TELL PARTNER APP THAT DISABLE NETWORK FAILED
                    MNDLog.i("MNDLOG_JAVA_" + this.m_ConnectivityEngineTypeDesc,"WIFI_MANAGER:- disableNetwork action from MND FAILED for network_id " + network_id);
                }
                // this is a success case. we will send a wifimanager_disabled event.
                else {
                    WifiConfiguration wifiConfigforremovednetwork = FindByNetworkIdFromWifiManager(network_id, wifimanager);
                    CreateAndSendWifiManagerEvent("wifimanager_disabled", wifiConfigforremovednetwork,wifimanager);
                }
            }
            CallingReceiver.abortBroadcast();
        }
        else if(action.equals("GET_SCAN_RESULTS")) {
            MNDLog.i("MNDLOG_JAVA_WIFI","WIFIMANAGER:- Rcvd GET_SCAN_RESULT action");
            List<ScanResult> networklist = this.getScanResults(wifimanager);
            if(networklist == null) {
                MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- GET_SCAN_RESULTS action from MND FAILED");
                //NOTE: ERROR CODE - 1 - 0x1 TELL PARTNER APP THAT SCAN RESULTS REQUEST FAILED
                CallingReceiver.setResultCode(1);
            }
            else {
                CallingReceiver.setResultCode(0); // NO ERROR SO FAR.
                Bundle bundle = new Bundle();
                bundle.putInt("ap_count", networklist.size());
                for (int i = 0; i < networklist.size(); i++) {
                    bundle.putParcelable("AP_" + String.valueOf(i), networklist.get(i));
                }
                CallingReceiver.setResultExtras(bundle);
            }
            CallingReceiver.abortBroadcast();
        }
    }
    
    @Override
    public void RxTxBytesPolled2(long RxBytes, long TxBytes) {
    	// Not used in WiFiEngine; just here to ensure we implement ConnectivityEngine's interface.
    }
    @Override
    public void RxTxBytesPolled() {
    	long lLinkSpeedDatapoint = this.GetCurrentLinkSpeed();
    	if (lLinkSpeedDatapoint>0) {
            MNDLog.v("MNDLOG_JAVA_WIFI", "MND_ANALYTICS, RxTxBytesPolled(), adding lLinkSpeedDatapoint datapoint to m_LinkSpeedDataSet," + String.valueOf(lLinkSpeedDatapoint));
    		m_LinkSpeedDataSet.add(lLinkSpeedDatapoint);
    		MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD-1313][NWD_2167] LinkSpeed measured = " + String.valueOf(lLinkSpeedDatapoint) + ", m_LinkSpeedDataSet.size() = " + String.valueOf(m_LinkSpeedDataSet.size()));
    	}
    	else {
    		MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD-1313][NWD_2167][RxTxBytesPolled] GetCurrentLinkSpeed returned a value <= 0.  Skip adding to the m_LinkSpeedDataSet array");
    	}
    }
    
    private String getForegroundActivityClassName() {
    	/*
    	 *  Returns the class name of the top activity of the foreground task, or null.
    	 */
    	String result = null;
    	
        ActivityManager a_manager = (ActivityManager) m_service.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (a_manager == null) {
            MNDLog.v("MNDLOG_JAVA_WIFI","getForegroundActivityClassName : cannot get activity service!");
        }
        else {
	        List< ActivityManager.RunningTaskInfo > task_list = a_manager.getRunningTasks(1);
	        if (task_list == null || task_list.size() == 0) {
	            MNDLog.v("MNDLOG_JAVA_WIFI","getForegroundActivityClassName : no running task!");
	        }
	        else {
	            ComponentName c_name = task_list.get(0).topActivity;
	            if (c_name == null) {
	                MNDLog.v("MNDLOG_JAVA_WIFI","getForegroundActivityClassName : no top activity!");
	            }
	            else {
	            	result = c_name.getClassName();
	            	MNDLog.v("MNDLOG_JAVA_WIFI", "getForegroundActivityClassName returning " + result);
	            }
	        }
        }
        return result;
    }
    
    private boolean IsExternallyConnected() {
    	boolean isexternalconnected = false;
        if (m_PrevConnectionNotifyEvent != null) {

            if ((m_PrevConnectionNotifyEvent != null) && ((m_PrevConnectionNotifyEvent.GetString("state").contentEquals("roaming")) || (m_PrevConnectionNotifyEvent.GetString("state").contentEquals("connected"))))
            {
                isexternalconnected = m_PrevConnectionNotifyEvent.GetBool("isexternalconnected");
                MNDLog.i("MNDLOG_JAVA_WIFI",":- [IsExternallyConnected_0]m_PrevConnectionNotifyEvent.GetBool(isexternalconnected) is " + isexternalconnected);
            }
            else {
                MNDLog.i("MNDLOG_JAVA_WIFI",":- [IsExternallyConnected_1]m_PrevConnectionNotifyEvent.GetBool(isexternalconnected) is " + isexternalconnected);
            }
        } else {
            if(m_PrevConnectionNotifyEvent == null) {
                MNDLog.i("MNDLOG_JAVA_WIFI",":- No Op [IsExternallyConnected_2] m_PrevConnectionNotifyEvent is null");
            }
            else {
                String state = m_PrevConnectionNotifyEvent.GetString("state");
                MNDLog.i("MNDLOG_JAVA_WIFI",":- No Op [IsExternallyConnected_3] m_PrevConnectionNotifyEvent state is " + state);
            }
        }

        //the previous network state is connected or roaming and the external connected flag is true
        //when the corresponding network is EXTERNALLY CONNECTED.
        return isexternalconnected;
    }
}
