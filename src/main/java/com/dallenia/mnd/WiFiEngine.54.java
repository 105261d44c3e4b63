package com.dallenia.mnd;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

/** Implements the Connectivity Engine Interface for WiFi **/
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {
	private enum WIFI_RADIO_STATE {
		UNKNOWN,		
		ON,	
		OFF,
	}
	public static class ConnectionAnalytics { 
		public enum STATE {
			INVALID(0),
			UNINITIALIZED(1),
			INACTIVE(2),
			INTERFACE_DISABLED(3),
			SUPPLICANT_SCANNING(4),
			ASSOCIATING(5),
			ASSOCIATED(6),
			FOUR_WAY_HANDSHAKE(7),
			GROUP_HANDSHAKE(8),
			SUPPLICANT_AUTHENTICATING(9),
			COMPLETED(10),
			DORMANT(11),
			SUPPLICANT_DISCONNECTED(12),
			IDLE(13),
			DETAILED_SCANNING(14),
			DETAILED_AUTHENTICATING(15),
			CONNECTING(16),
			OBTAINING_IP_ADDRESS(17),
			VERIFYING_POOR_LINK(18),
			FAILED(19),
			CONNECTED(20),
			CAPTIVE_PORTAL_CHECK(21),
			SUSPENDED(22),
			BLOCKED(23),
			DISCONNECTING(24),
			DETAILED_DISCONNECTED(25),
			CONNECT_REQUEST(23),
			DISCONNECT_REQUEST(24),
			NWD_CAPTIVE_PORTAL_RESULT(25),
			LOGIN_COMPLETE(26);
			
			private int id;
			
			STATE(int id) {
				this.id = id;
			}
			
			public int getId() {
				return this.id;
			}
		}	
	}
	
	public class InternalHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
	    	if (msg.what != 5000) {
	    		// unknown message, ignore it
	    		return;
	    	}
			// Messages with what 5000 must carry a QoSExclusionStruct in obj, or this cast throws.
			QoSExclusionStruct qosData = (QoSExclusionStruct)msg.obj;
			// Dropping any other queued 5000 messages first leaves at most one pending prompt,
			// even if several were posted.
			removeMessages(5000);
    		// While the camera, a phone call or a map app is active, the same data is re-posted
    		// every 5 seconds, so the prompt appears only once none of them is active.
    		if (ApplicationMonitor.isActiveWithCameraOrPhoneCallOrGoogleMap(m_context) == true) {
    			// if an app has the camera open or the user is on the phone, delay showing the confirmation dialog
        		sendMessageDelayed(obtainMessage(5000, qosData), 5000L);
    		} else {
				PromptUserForQoSConfirmation(qosData.ssid, qosData.bssid);
    		}
	    }
	}	
	
	private Boolean m_bWaitingForAutoScan = false;
	private Boolean m_bDeviceSelected;
	private Boolean m_bDeviceEnabled;
	private Boolean m_bFirstScanCompleted;
	private long m_nScanIterationCount;
	private long m_nScanResultCount;
	private int m_nWiFiScanDelaySeconds;
	private Boolean m_bCarrierPremiumWifiEnabled;
	private Time m_lastScanResultsReceivedTime;
	
    public class WifiScanRunnable implements Runnable {
        private final long SCAN_ITERATION_COUNT_MAX = 86400;  // Maximum number of scan request intents that may be broadcast before the numbers are rolled-over to avoid out-of-range numbers.

        private boolean m_finished = false;
		private long m_loopCount = 0;
		private Time m_now = new Time();
		private Time m_lastScanRequestTime = new Time();
		long m_lSecondsSinceLastScanResultsReceived = 0;		//<! Calculated during each loop from the current time minus the time of the last scan results being received
		long m_lSecondsSinceLastScanRequest = 0;				//<! Calculated during each loop from the current time minus the time of the last scan that was performed.
		
		public WifiScanRunnable(WiFiEngine engine) {
		}

        @Override
        public void run() {
            Thread.currentThread().setName("WiFi Engine Thread");

            while (!m_finished) {
				// These Boolean fields must be assigned before the thread starts; comparing a null
				// Boolean with false unboxes it and throws.
				if ((m_bDeviceSelected == false)||(m_bDeviceEnabled == false)||(m_bFirstScanCompleted == false)) {
                    // Sleep for 5 seconds if device not ready yet
                    try {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "_MND_2543_: m_bDeviceSelected = " + String.valueOf(m_bDeviceSelected)
                        		+ " m_bDeviceEnabled = " + String.valueOf(m_bDeviceEnabled)
                        		+ " m_bFirstScanCompleted = " + String.valueOf(m_bFirstScanCompleted));
                        
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
        				MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_SAL Exception (1) from run method e = " + e.getMessage());
                    }
                    continue;
				}
                // pause for 1 second (check for exit condition every 1 second; so it's quick)
                try {
                    Thread.sleep(1 * 1000); // seconds->millisec

                    // Checked again after the sleep, so a SetFinished call during the sleep ends
                    // the loop without one more scan.
                    if (!m_finished) {
						// every 8 seconds check for premium wifi state
						if (m_loopCount % 8 == 0) {
							// Registering a null receiver only returns the last sticky broadcast
							// for this action, or null if none was sent, and leaves nothing
							// registered.
							Intent intentPremiumWifiStatus = m_service.registerReceiver(null, new IntentFilter("dallenia.intent.action.CARRIER_PREMIUM_WIFI_CHANGED"));
	
							if (intentPremiumWifiStatus != null) {
								m_bCarrierPremiumWifiEnabled = intentPremiumWifiStatus.getBooleanExtra("premium_wifi_active", false);
							}
						}
						
						// check if a scan should be triggered according to m_nWiFiScanDelaySeconds
						m_now.setToNow();
						m_lSecondsSinceLastScanRequest = (m_now.toMillis(true) - m_lastScanRequestTime.toMillis(true)) / (1 * 1000);	// millisec->seconds

						// if we have tried a scan, but have not received the results for more than 30 seconds, allow us to try again.
						if ((m_bWaitingForAutoScan == true)&&(m_lSecondsSinceLastScanRequest > 30)) {
							MNDLog.w("MNDLOG_JAVA_WIFI", "No scan results received since last request, over 30 seconds ago. m_bWaitingForAutoScan reset to false to try again");
							m_bWaitingForAutoScan = false;
						}

						m_lSecondsSinceLastScanResultsReceived 
							= (m_now.toMillis(true) - m_lastScanResultsReceivedTime.toMillis(true)) 
								/ (1 * 1000);	// millisec->seconds
						// If the last scan result was received too many seconds ago, request a scan
						if ((m_lSecondsSinceLastScanResultsReceived > m_nWiFiScanDelaySeconds ) 
								&& (m_bWaitingForAutoScan == false)) {
							WifiManager wifimanager = getWifiManager(m_service);
							if (wifimanager != null) {
								// trigger scan request
								if (startScan(wifimanager)) {
									m_lastScanRequestTime.setToNow();
									m_bWaitingForAutoScan = true;
									MNDLog.v("MNDLOG_JAVA_WIFI", "_MND_2543_SAL  Executing wifimanager.startScan() from WifiScanRunnable thread. m_bWaitingForAutoScan set to " + String.valueOf(m_bWaitingForAutoScan));

									// Increment the number of scan request intents that we're sending out, rolling it over at the maximum
									m_nScanIterationCount++;
									MNDLog.v("MNDLOG_JAVA_WIFI", "_MND_2543_SAL  m_nScanIterationCount from WifiScanRunnable thread = " + m_nScanIterationCount);

									if ( m_nScanIterationCount >= SCAN_ITERATION_COUNT_MAX) {
										// reset both counters so the scan results count stays comparable with the iteration count
										m_nScanIterationCount = 0;
										m_nScanResultCount = 0;

										// Counting restarts at 1, so the broadcast value runs 1 to
										// 86399 and is never 0; after 86399 the next increment
										// reaches 86400, resets, and sends 1.
										m_nScanIterationCount++;
									}

									MNDLog.v("MNDLOG_JAVA_WIFI", "_MND_2543_SAL  Sending dallenia.mnd.action.NWD_REQUESTED_WIFI_SCAN intent ");
									Intent intent = new Intent();
									intent.setAction("dallenia.mnd.action.NWD_REQUESTED_WIFI_SCAN");
									intent.putExtra("m_nScanIterationCount", m_nScanIterationCount);
									UtilityFuncs.SendBroadcast(m_service, intent);
								}
								else {
									MNDLog.w("MNDLOG_JAVA_WIFI", "WifiManager->startScan() request failed");
									// Cancels the increment at the end of the loop, so a failed
									// scan attempt leaves the loop count unchanged.
									m_loopCount--;
								}
							}
							else {
								MNDLog.w("MNDLOG_JAVA_WIFI", "wifimanager == null");
								// Same as above: without a WifiManager the loop count is held back
								// and the scan is retried next second.
								m_loopCount--;
							}
						}
                        
						// update the loop count for the next trip arround
						m_loopCount++;
                    }  // if (!m_finished)
                    else {
                        break;  // exit loop NOW
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
    				MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_SAL Exception (0) from run method e = " + e.getMessage());
                }
            }
    		MNDLog.v("MNDLOG_JAVA_WIFI", "_MND_2543_SAL Wifi Scan Thread: EXIT");

        }
        // Signals this thread to finish
        public void SetFinished() {
             m_finished = true;
        }

        // Clears the finish signal so the thread keeps running
        public void ClearFinished() {
            // Only has an effect if it is called before run has seen the finish flag and left its
            // loop.
            m_finished = false;
        }
    };
    
    public class TriggeredSSIDData {
    	public final String m_SSID;
    	public final int m_Security;
    	/**
    	 * Stays false until code outside this class sets it; the constructor never does.
    	 */
    	boolean bTriggerSSIDFoundInScan = false;		//<! True if the trigger SSID is present in the most recent scanResults
    	
    	public TriggeredSSIDData(String in_SSID, int in_Security) {
			m_SSID = in_SSID;
			m_Security = in_Security;
		}
    }
    
    public class QoSExclusionStruct {
    	public String ssid;
        public String bssid;

    }
}
