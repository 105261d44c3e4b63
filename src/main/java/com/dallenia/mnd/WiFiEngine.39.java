package com.dallenia.mnd;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import com.dallenia.eulastamper.SmartAutomaticApLogin;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler 
{    

    /**
     * Resolved once, when the class loads, from the application context's data directory.
     */
    private static final String LOCAL_ROOT_CA_CERTS = (SMSIMNDApplication.getContext()).getApplicationInfo().dataDir + "/cacerts.pem";

    private long m_nExternalScanIterationCount;
	
    private WifiManager m_WifiManager;

	private WAGSDKWrapper m_wagWrapper;
	
	private ConnectionAnalytics m_ConnectionAnalytics;
	private ConnectionAnalytics m_BssAnalytics;
	private boolean m_bNWDRequstToConnectInProgress = false;

	// Called as a result of the Stamper reporting back with an event
    public void onEulaStamperFinished(Intent intent)
    {
        // This is a response to the report event
		
		int eventID = intent.getIntExtra("event_id", -1);
		String ssid = intent.getStringExtra("ssid");
		MNDLog.i("MNDLOG_JAVA_WIFI", "onEulaStamperFinished(eventId = " + eventID + ", ssid = " + ssid + ")");
		
		// Returns before any analytics or KPI event is sent, so only the stamper's final result is
		// counted.
		if( eventID == SmartAutomaticApLogin.REPORTEVENTID.REPORT_EVENT_ID_CAPTIVE_PORTAL_SHOWN.getId() )
			//ignore the captive portal shown callback
		{
			MNDLog.d("MNDLOG_JAVA_WIFI", "onEulaStamperFinished(): Ignoring event " + eventID);
			return;
		}
		
		boolean success           = intent.getBooleanExtra ("success", false);
		long    LocalLoginTime    = -1;
		// These defaults are what the LOGINTIME and CAPTIVEPORTALDURATIONTIME KPIs carry when
		// nothing was measured: on failure, on the deferred WISPR path, or when m_loginStartTime
		// is negative.
		int     nCaptiveTimeSpent = -3;
		boolean bIsCarrierWisprNetwork = IsCarrierWisprNetwork(ssid);
		 
		
		long currentTime = 0;
		if (success == true)
		{
			// The same WISPR test is repeated further down to decide whether the KPI events are
			// sent. Both checks must stay identical, or a WISPR network's login time would be
			// reported twice or never.
			if(bIsCarrierWisprNetwork &&  false == IsSsidExternallyConnected(m_context, ssid)) 
			{
				// We are connected to a WISPR network, wait until credentials are validated before we send the KPI login time event
				MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_222] We are connected to a WISPR network, wait until credentials are validated before we send the KPI login time event");
			}
			else 
			{
				currentTime = SystemClock.uptimeMillis();
                /** the below is needed only if external IP address
                 * has got changed after acquiring a new AP.
                 */
                fetchExternalIpAddr();
				MNDLog.v( "MNDLOG_JAVA_WIFI", "[NWD-487] onEulaStamperFinished(): fetchExternalIpAddr()" );

				// Captive Portal duration time is defined as the time it takes to
				// complete the Eula Stamper from the time the initial connected event fired.
				// After the connected event (supp complete) any redirects is the captive 
				// portal duration.
				// The "connect/associated" time is defined to be from the time start 
				// associating with an AP to the time of the connected event.
				if( (m_ConnectionAnalytics.getTimeForState( ConnectionAnalytics.STATE.ASSOCIATING ) > 0) && (m_ConnectionAnalytics.getTimeForState( ConnectionAnalytics.STATE.LOGIN_COMPLETE ) == 0))
				{
					m_ConnectionAnalytics.setLastConnectionState("LOGIN_COMPLETE");
					m_ConnectionAnalytics.setTimeForState( ConnectionAnalytics.STATE.LOGIN_COMPLETE, currentTime );
					
					// internet detection time is computed at LoginComplete
                    m_ConnectionAnalytics.measureConnectionTimes();
					MNDLog.v( "MNDLOG_JAVA_WIFI", "[MND-7618] [OnEulaStamperFinished][KPITIME] Recorded time at LOGIN_COMPLETE event: "+ m_ConnectionAnalytics.getTimeForState( ConnectionAnalytics.STATE.LOGIN_COMPLETE ));
					
				}
				else{
					 MNDLog.w( "MNDLOG_JAVA_WIFI", "[MND-7618] [OnEulaStamperFinished] Skipping Set Record Time for LOGIN_COMPLETE as it's already set");
				}
				
				m_BssAnalytics.setLastConnectionState( "LOGIN_COMPLETE" );
				m_BssAnalytics.setTimeForState( ConnectionAnalytics.STATE.LOGIN_COMPLETE, currentTime );
				m_BssAnalytics.measureBssLoginTimeForInternetDetection();
				MNDLog.v( "MNDLOG_JAVA_WIFI", "[NWD-1907] [OnEulaStamperFinished] Recorded time at LOGIN_COMPLETE event: "+ m_BssAnalytics.getTimeForState( ConnectionAnalytics.STATE.LOGIN_COMPLETE ));
				GetCachedBSSItem().SetLogintime( m_BssAnalytics.getBssLoginTimeForInternetDetection());
				
				if ( m_loginStartTime >= 0)
				{
					LocalLoginTime = currentTime - m_loginStartTime;
					// Example: CONNECTED recorded at uptime 10,000 ms and success reported at
					// 13,500 ms gives a captive portal duration of 3,500 ms. The long result is
					// narrowed to int.
					nCaptiveTimeSpent = (int)(currentTime - m_ConnectionAnalytics.getTimeForState( ConnectionAnalytics.STATE.CONNECTED ));
					MNDLog.i( "MNDLOG_JAVA_WIFI", "onEulaStamperFinished(): [KPITIME] timetologininms = "+ LocalLoginTime +", cpDurationTime = "+ nCaptiveTimeSpent);
				}
				MNDLog.i( "MNDLOG_JAVA_WIFI", "[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_"+ m_nActiveThroughputCheckCount+"]:- OnEulaStamperFinished:[SUCCESS] , TimetoLogin :"+ LocalLoginTime);
			}
			
		}
		else
		{
			MNDLog.i( "MNDLOG_JAVA_WIFI", "[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_"+ m_nActiveThroughputCheckCount+"] :- OnEulaStamperFinished:[FAILED]");
		}
		
		// Analytics events go out on both success and failure, but only when an association start
		// was recorded.
		if(m_ConnectionAnalytics.getTimeForState( ConnectionAnalytics.STATE.ASSOCIATING ) > 0) 
		{
			SendConnectionAnalyticsEvents(false);
		}
		else {
		       MNDLog.i( "MNDLOG_JAVA_WIFI", "OnEulaStamperFinished: Skip sending the SendConnectionAnalyticsEvents()");	
		}
		// KPI login time event is sent after WISPR authentication for WISPR networks
		if(bIsCarrierWisprNetwork &&  false == IsSsidExternallyConnected(m_context, ssid)) 
		{
			MNDLog.i( "MNDLOG_JAVA_WIFI", "KPI login time event will be sent after WiSPR authentication");	
		}
		else 
		{
			// The long login time is narrowed to int for the event.
			SendKPIEvent( "LOGINTIME",  (int) LocalLoginTime );
			SendKPIEvent( "INTERNETDETECTIONTIME",  m_ConnectionAnalytics.getInternetDetectionTime());
			SendKPIEvent( "CAPTIVEPORTALDURATIONTIME",  nCaptiveTimeSpent );
		}
      
    }
    
    void ClearOldEntriesFromHotspotDatabase( )
    {
		MNDLog.i( "MNDLOG_JAVA_WIFI", "ClearOldEntriesFromHotspotDatabase()" );

    	// The cleanup runs on m_handler, not on the calling thread.
    	m_handler.sendEmptyMessage( 103 );        	
    }
	   
	// Sets up the proxy settings for the changed Wi-Fi configuration(s).
	private void enforceProxySettings(Intent argIntent)
	{
		String HostName = m_policySettingsEngine.m_ProxyHostName;
		int    PortNum  = m_policySettingsEngine.m_ProxyPort;
		
		if( m_WifiManager == null ) {
			m_WifiManager = getWifiManager( m_service );
		}
		if( m_WifiManager == null )
		{
			MNDLog.e( "MNDLOG_JAVA_WIFI", "enforceProxySettings:- failed to acquire WifiManager");
			return;
		}
		
		if( argIntent.getBooleanExtra( "multipleChanges", false))
		{
			// Multiple networks changed, so apply HostName, PortNum to all WiFi networks
			setProxyServerForAll( HostName, PortNum );
		} else {
			
			WifiConfiguration wc = (WifiConfiguration) argIntent.getParcelableExtra( "wifiConfiguration" );
			// no configuration given, so apply to all networks
			if ( wc == null )
			{
                setProxyServerForAll( HostName, PortNum );
			}
			else
			{			
				HttpProxyConfig proxyConfig = WiFiProxyConfig.getHttpProxyConfig( wc );
				// A config that already has a STATIC proxy with the same host and port is left
				// alone, which avoids a needless disconnect of the current network.
				if ( proxyConfig == null || proxyConfig.getType() != HttpProxyType.STATIC || !proxyConfig.getHostName().equals( HostName ) || proxyConfig.getPort() != PortNum )
				{

					// Only the active network is bounced. It is disconnected, enabled without
					// disabling the others (false), then reassociated or reconnected so the new
					// proxy takes effect.
					if ( setProxySettings( HostName, PortNum, wc ) && (wc.status == WifiConfiguration.Status.CURRENT) )
					{
						// Disconnect, enable, and reconnect to this network (without effecting others)
						m_WifiManager.disconnect();
						enableNetwork( m_WifiManager, wc.networkId, false );
						// do the correct reassociate or reconnect
						if(require_WifiManager_reassociate_method()){
							MNDLog.v( "MNDLOG_JAVA_WIFI", "[MND-8180] Executing reassociate" );
							m_WifiManager.reassociate();
						} else {
							m_WifiManager.reconnect();
						}
					}
				} // if ( proxyConfig == null || ...
			}
		} // if( argIntent.getBooleanExtra( ...
	}// private void enforceProxySettings( ...

	
	// Encapsulates logic for setting proxy for a config
	public boolean setProxySettings(String hostName, int portNum, WifiConfiguration wifiConfig)
	{

		// True only when the proxy was written into the config and updateNetwork accepted it with
		// a non-negative network id.
		boolean success = false;

	    if(WiFiProxyConfig.setWiFiProxySettings(wifiConfig, hostName, portNum))
	    {
	    	int res = updateNetwork( m_WifiManager, wifiConfig);        	
	    	if(res < 0)
	    	{
	    		MNDLog.w( "MNDLOG_JAVA_WIFI", "setProxySettings:- failed to update Wi-Fi Configuration, '" + wifiConfig.SSID + "' is not in system list" );
	    	}
	    	else
	    	{
	    		success = true;
	    		MNDLog.v( "MNDLOG_JAVA_WIFI", "setProxySettings:- completed for SSID '" + wifiConfig.SSID + "'");

	    	}

	    }
		return success;
	}
	
	private void setProxyServerForAll( String HostName, int PortNum )
	{
		List<WifiConfiguration> wifiConfigList = getConfiguredNetworks( m_WifiManager );
		// A null list leaves every network unchanged.
		if ( wifiConfigList == null )
		{
			MNDLog.w( "MNDLOG_JAVA_WIFI", "setProxyServerForAll:- getConfiguredNetworks(m_WifiManager) return null");
		}
		else
		{
			// Go through all the networks and if the ones proxy matches the current
			// proxy then exclude this one, otherwise set the proxy.
		    for (WifiConfiguration wConfig : wifiConfigList) 
		    {	
				HttpProxyConfig proxyConfig = WiFiProxyConfig.getHttpProxyConfig( wConfig );

				if ( proxyConfig != null && proxyConfig.getType() == HttpProxyType.STATIC && proxyConfig.getHostName().equals( HostName ) && proxyConfig.getPort() == PortNum )
					continue;	// This config is the correct one
		    	
		    	if(!WiFiProxyConfig.setWiFiProxySettings( wConfig, HostName, PortNum ))
		    	{
		    		// Skip this one and continue on.
		    		continue;
				}
				
		    	int res = updateNetwork(m_WifiManager, wConfig);        	
		    	if(res < 0)
		    	{
		    		MNDLog.w( "MNDLOG_JAVA_WIFI", "setProxyServerForAll:- failed to update Wi-Fi AP: " + wConfig.SSID + ", not in system list");
		    	}
		    	else
		    	{
	                // if setProxy on current conn - associate with new proxy
	                if(wConfig.status == WifiConfiguration.Status.CURRENT)
	                {
	                    // Disconnect from this network and re enable/connect now that 
	                	// the proxy changes done (will not effect others) and reconnect.
	                	m_WifiManager.disconnect();
	                	// On success updateNetwork returns the network id, so res re-enables the
	                	// same network that was just updated.
	                	enableNetwork( m_WifiManager, res, false );
	            		if( require_WifiManager_reassociate_method())
	            		{
	            			MNDLog.v( "MNDLOG_JAVA_WIFI", "[MND-8180] Executing reassociate" );
	            			m_WifiManager.reassociate();
	            		}
	            		else
	            		{
	            			m_WifiManager.reconnect();
	            		}
	                }
					MNDLog.v( "MNDLOG_JAVA_WIFI", "setProxyServerForAll:- setting for SSID '" + wConfig.SSID + "'");

		    	} // if(res < 0) {...} else {
			
		    }	// for (WifiConfiguration wConfig : wifiConfigList) 
		} // if ( wifiConfigList == null ) ... else {...
	}	// private void setProxyServerForAll ( ...
	
	// Returns the configuration of the currently connected network, or null.
	public WifiConfiguration GetCurrentWifiConfiguration()
	{
		WifiConfiguration currentConfig = null;
		
		if( m_service == null )
		{
			MNDLog.e( "MNDLOG_JAVA_WIFI", "GetCurrentWifiConfiguration:- m_service == null");
		}
		else
		{

        	if( m_WifiManager == null ) {
	            m_WifiManager = getWifiManager( m_service );
	        }
	
	        if ( m_WifiManager == null )
	        {
	        	MNDLog.e( "MNDLOG_JAVA_WIFI", "GetCurrentWifiConfiguration:- failed to acquire WifiManager");
	        }
	        else if ( m_WifiManager.isWifiEnabled() == false )
	        {
	        	MNDLog.e( "MNDLOG_JAVA_WIFI", "GetCurrentWifiConfiguration:- Wifi is disabled");
	        }
	        else
	        {

				WifiInfo wi = getConnectionInfo( m_WifiManager );
				if ( wi == null )
				{
	        		MNDLog.e( "MNDLOG_JAVA_WIFI", "GetCurrentWifiConfiguration:- failed to acquire WifiInfo");
				}
				else
				{			
					List<WifiConfiguration> configurationList = getConfiguredNetworks( m_WifiManager );
					// The current network is found by matching this id against the configured
					// list. Null is returned when Wi-Fi is off, when no WifiManager or WifiInfo is
					// available, or when no id matches.
					int cur = wi.getNetworkId();
					if ( configurationList != null )
					{
						for ( int i = 0; i < configurationList.size(); i++ )
						{
							WifiConfiguration wifiConfiguration = configurationList.get( i );
							if ( wifiConfiguration.networkId == cur )
							{
								currentConfig = wifiConfiguration;
								break;
							}
						}
					}
					else
					{
		        		MNDLog.e( "MNDLOG_JAVA_WIFI", "GetCurrentWifiConfiguration:- getConfiguredNetworks(m_WifiManager) returns null");
					}
					
					if ( currentConfig == null )
					{
						MNDLog.w( "MNDLOG_JAVA_WIFI", "GetCurrentWifiConfiguration:- Failed to match configuration with ID: " + cur);
					}
				}
	        }
		}
        return currentConfig;
	}
	
	public boolean proxySettingMatches(WifiConfiguration wConfig, String HostName, int PortNum) {
		HttpProxyConfig proxyConfig = WiFiProxyConfig.getHttpProxyConfig(wConfig);
		return (proxyConfig != null && proxyConfig.getType() == HttpProxyType.STATIC && proxyConfig.getHostName().equals(HostName) && proxyConfig.getPort() == PortNum);
	}
	
	public void setProxyToExistingUserConnection ()
	{
		// Set the current connection proxy info.
		// Only on API level 12 and above, and not when Wi-Fi is unmanaged.
		if ( (android.os.Build.VERSION.SDK_INT >= 12) && !m_policySettingsEngine.IsWifiUnmanaged && m_policySettingsEngine.m_UseHttpProxyServer )
		{
			String HostName = m_policySettingsEngine.m_ProxyHostName;
			int    PortNum  = m_policySettingsEngine.m_ProxyPort;
			
			// Null here means Wi-Fi is off or the current network is not in the configured list,
			// and then nothing is changed.
			WifiConfiguration wifiConfig = GetCurrentWifiConfiguration();
			
			if ( wifiConfig != null && !proxySettingMatches(wifiConfig, HostName, PortNum))
			{
				if( setProxySettings( HostName, PortNum, wifiConfig ))
				{
					updateNetwork( m_WifiManager, wifiConfig );
					// re-read the current configuration after the update
					wifiConfig = GetCurrentWifiConfiguration();
					// The configuration is read again after the update, and its id is used to
					// bounce the network.
					if(wifiConfig != null) {
						// Disconnect, enable, and reconnect to this network (without effecting others)
						m_WifiManager.disconnect();
						enableNetwork(m_WifiManager, wifiConfig.networkId,false);
						if( require_WifiManager_reassociate_method() )
						{
							MNDLog.v( "MNDLOG_JAVA_WIFI", "[MND-8180] Executing reassociate" );
							m_WifiManager.reassociate();
						}
						else
						{
							m_WifiManager.reconnect();
						}
						MNDLog.v( "MNDLOG_JAVA_WIFI", " completed setProxySettings() for current connection: " + wifiConfig.SSID);
					}
				}//  if( setProxySettings( HostName, PortNum, wifiConfig )
			}
		}
	}


	   /*
	    *  If Trusted CA are updated from the last reported one, generate the cacerts.pem file.
	    *
	    */
	private void CreateTrustedCaCertificate()
	{	
        try
        {
        	File caCertsDir  = new File("/system/etc/security/cacerts"  );
        	File myCaCert = new File(LOCAL_ROOT_CA_CERTS);
        	// File.lastModified() returns 0 for a missing file, so the bundle is always built the
        	// first time. After that it is rebuilt only when the system CA directory has changed
        	// since the last build.
        	if(( caCertsDir != null ) && (caCertsDir.isDirectory()) && (myCaCert != null) && (caCertsDir.lastModified() > myCaCert.lastModified()))
        	{
        		MNDLog.i("MNDLOG_JAVA_WIFI", "New root sertificate detected. Aplying new root certificate.");
        		myCaCert.delete();
        		myCaCert.createNewFile();
         			    		        		
         		// The file was just recreated empty, so append mode simply concatenates every
         		// system certificate, line by line, into one PEM bundle.
         		FileWriter objFileWriter = new FileWriter(myCaCert,true); 
                String[] caCertificates = caCertsDir.list();
                for (String filename : caCertificates) {
                   BufferedReader objBufferedReader = new BufferedReader(new FileReader("/system/etc/security/cacerts/" + filename));
                   String strLine;
                   while ((strLine = objBufferedReader.readLine()) != null) 
                   {
                      objFileWriter.write(strLine+"\n");
                      objFileWriter.flush();
             		}
                   objBufferedReader.close();
                }
       		 
        		objFileWriter.close();
        	}

	    }catch(Exception exc)
	    {
	    	// Any failure is only logged, and the caller is not told whether the bundle exists.
	    	MNDLog.i("MNDLOG_JAVA_WIFI", "Can not create pem file.");
	    }
	}
    private Boolean CanExecuteSDKInitOperation() 
    {
        Boolean bCanExecuteSDKInit = false;
        if ((m_wagWrapper != null) && (!m_wagWrapper.BoingoInitialised()) && (!IsBoingoSessionInProgress()) && (m_policySettingsEngine.IsBoingoFeatureEnabled))
        {
        	// When IsConnectedOrConnecting returns 1, or a connect started by this engine is in
        	// progress, initialisation is not allowed now. A retry is scheduled and false is
        	// returned, so callers need not retry themselves.
        	if ((IsConnectedOrConnecting(m_service) !=1) && (m_bNWDRequstToConnectInProgress == false))
        	{
        		bCanExecuteSDKInit = true;
        	}
        	else
        	{
        		// connecting or connected: retry the initialisation later
        		Post_DELAY_WAG_SDK_INITIALIZATION("CanExecuteSDKInitOperation");
        	}
        }
		return bCanExecuteSDKInit;
    }
    
    private void Post_DELAY_WAG_SDK_INITIALIZATION(String SourceFn)
    {
    	// hasMessages keeps at most one pending retry however many callers ask. 60000 ms is the
    	// one-minute delay named in the logs.
    	if (!m_handler.hasMessages( 111 ))
        {
			MNDLog.v( "MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking][ "+ SourceFn +" ]  Posting  DELAY_WAG_SDK_INITIALIZATION with a delay of 1 min");
			m_handler.sendEmptyMessageDelayed( 111,  60000L );
	    }
		else
		{
			MNDLog.v( "MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking][ "+ SourceFn +" ]  Skipping Posting  DELAY_WAG_SDK_INITIALIZATION with a delay of 1 min");			
		}			
    }
    private Boolean CanExecuteSDKShutDownOperation() 
    {
		Boolean bRetVal = false;
         
		if ((m_wagWrapper != null) && (m_wagWrapper.BoingoInitialised()) && (!IsBoingoSessionInProgress()))
		{	
			// Besides an initialised SDK with no session in progress, shutdown needs at least one
			// external scan iteration and the feature enabled.
			if ((m_nExternalScanIterationCount > 0) && (m_policySettingsEngine.IsBoingoFeatureEnabled))
    		{
    			bRetVal = true;
    		}
	    }		
		return bRetVal;
    }    

    private List<ScanResult> PrepareScanResultListAfterFiltering_APsMatchingUserConfigButNotMatchingSecuritySettings(
            List<ScanResult> rawnetworklist) {
        String securityTypeFound;
		Boolean bFoundSSID;
        Boolean bFoundSecurity;
        String capabilities;
        
        // Resultant list
        List<ScanResult> filtered_networklist = new ArrayList<ScanResult>();

        // SSIDs that user has configured in his/her phone's wifi settings list
        WifiManager wifimanager = getWifiManager( m_service );
        List<WifiConfiguration> configs = wifimanager.getConfiguredNetworks();

        // Go thru the list of BSS returned by scan and drop those non-carrier SSIDs that the
        // user has configured with a security type the scanned AP does not offer
        MNDLog.v( "MNDLOG_JAVA_WIFI", "[MND_8528] Inlist size = " + rawnetworklist.size() );
        for ( ScanResult sr: rawnetworklist ) {

            // Only non-carrier SSIDs in user profile mode are checked. Everything else, and any
            // SSID with no configured match, passes through.
            if ( IsUserProfileModeEnabled() && !IsCarrierNetwork( sr.SSID ) ) {
                
                bFoundSSID = false;
                // securityTypeFound is built only for the log line.
                securityTypeFound = "";
                bFoundSecurity = false;
                capabilities = sr.capabilities;

                // With no configured list, nothing is filtered.
                if (configs != null)
                {
                    for (WifiConfiguration config : configs) 
                    {    
                        String scanResultSSID = sr.SSID;
                        
                        // Configured SSIDs are stored in double quotes while scan results are not,
                        // so the quotes are stripped before comparing.
                        String configSSIDNoQuotes = UtilityFuncs.removeEnclosingQuotes(config.SSID);
                        
                        if (configSSIDNoQuotes.contentEquals(scanResultSSID))
                        {
                            // Several configs may share an SSID, and the AP is kept if any one of
                            // them matches its security.
                            bFoundSSID = true;
                            NetWiseConstants.SecurityType eSecurityType = GetSecurityType(config);
                            switch (eSecurityType)
                            {
                            case SECURITY_UNKNOWN:
                                securityTypeFound = securityTypeFound + "UNKNOWN, ";
                                // UNKNOWN always counts as a match, so such a config never filters
                                // an AP out.
                                bFoundSecurity = true; // It's correct under assumptions 
                                break;
                                
                            case SECURITY_NONE:
                                securityTypeFound += "NONE, ";
                                // An open config matches only when the capabilities name none of
                                // EAP, PSK or WEP. These are substring checks on the capabilities
                                // string.
                                if ( (capabilities.contains("EAP") == false) &&
                                        (capabilities.contains("PSK") == false) &&
                                        (capabilities.contains("WEP") == false) )
                                {
                                    bFoundSecurity = true;
                                }
                                break;

                            case SECURITY_WEP:
                                securityTypeFound += "WEP, ";
                                if (capabilities.contains("WEP") == true)
                                {
                                    bFoundSecurity = true;
                                }
                                break;

                            case SECURITY_PSK:
                                securityTypeFound += "PSK, ";
                                if (capabilities.contains("PSK") == true)
                                {
                                    bFoundSecurity = true;
                                }
                                break;

                            case SECURITY_EAP:
                                securityTypeFound += "EAP, ";
                                if (capabilities.contains("EAP") == true)
                                {
                                    bFoundSecurity = true;
                                }
                                break;
                            }
                        }
                    }
                }
                else
                {
                    MNDLog.v( "MNDLOG_JAVA_WIFI", "[MND_8528] Filtering Wifi AP: getConfiguredNetworks returned null" );
                }
                if (bFoundSSID)
                {
                    if (!bFoundSecurity)
                    {
                        MNDLog.v( "MNDLOG_JAVA_WIFI", "[MND_8528] Filtering Wifi AP:" + sr.SSID + 
                        " from scan results.  Capabiliteis = " + sr.capabilities + 
                        "Security Types Found = " + securityTypeFound );
                        
                        // Continuing here means that we are not adding this SSID
                        // to the filtered results list.  Not going to add it
                        continue;
                    }
                }
            }

            // Valid
            if (sr != null) {
                filtered_networklist.add( sr );
            }
        }
        return filtered_networklist;
    }
}
