package com.dallenia.mnd;

import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Message;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler
{
	private Boolean m_bWaitingForScan = false;
	Map<String, NWDScanResult> m_BSSIDListMap = new HashMap<String, NWDScanResult>();
	Map<String, Collection<String>> m_SSIDBSSIDMap = new HashMap<String, Collection<String>>();
	Map<String, WagType> m_WAGssidLookUp = new HashMap<String, WagType>();

	private int m_WagScanIterationCount;
	private Object m_WAGssidLookUpLock ;

	private boolean m_bEnforceSecondsNeededForCarrierAPAdd;
	private BlacklistEngine m_blacklistEngine;
    private Boolean m_bFirstScanCompleted;
    private Boolean m_bDeviceSelected;
    private Boolean m_bWaitingForWifiAlertScan;

	/**
	 * Every scan marks blacklisted APs that are still in range. The scannotify event, the map
	 * updates and the connectivity re-check run only when a scan was requested. Returns true only
	 * in that case.
	 */
	private boolean ProcessNWDScanResultListAndMarkDownBlacklistedAPs( NWDScanResult[] networklistnotsorted, int nTop)
	{
		for( NWDScanResult nwdScanResult : networklistnotsorted )
		{
			if( nwdScanResult.ScanResult() == null )
			{
				MNDLog.e( "MNDLOG_JAVA_WIFI", 
						"ProcessNWDScanResultListAndMarkDownBlacklistedAPs() scanResult is null for " + nwdScanResult );
				continue;
			}

			// markdown blacklisted APs which are still in the range
			m_blacklistEngine.UpdateScanResult( nwdScanResult,
					ShouldUseBSSIDConnectivity( nwdScanResult.ScanResult().SSID ) );
		}

		// unless a scan was requested, only the scan results are updated
		if( m_bWaitingForScan )
		{
			// The flag is cleared before the event is built, so each request produces at most one
			// scannotify.
			m_bWaitingForScan = false;
			MNDLog.v("MNDLOG_JAVA_WIFI", "Processing scan results. m_bWaitingForScan is set to " + m_bWaitingForScan);
			CSEvent scannotify = new CSEvent( ISEvent.SMEvtMessageType.RESPONSE_MSG );
			scannotify.SetFromJava();
			scannotify.SetModule( "smwifi" );
			scannotify.SetSourcingModule( "smwifi" );
			scannotify.SetOriginalModule( "smwifi" );
			scannotify.SetCommand( "scannotify" );

			// This counts every input entry, including ones skipped below (null scan result,
			// hidden SSID, trigger SSID, carrier AP during the initial window). It can therefore
			// exceed the number of items in the list.
			scannotify.SetInt( "accesspointfound", networklistnotsorted.length );
			scannotify.SetError(0);
			scannotify.SetListBegin();

			List<NWDScanResult> listtosort = new ArrayList<NWDScanResult>( Arrays.asList( networklistnotsorted ) );
			// Updates the scan list with the profile priority values
			List<NWDScanResult> listtosort2 = UpdateScanListWithProfilePriorityandType(listtosort);

			int i = 0;
			for(i = 0 ; i < listtosort2.size(); i++)
			{
				ScanResult thisScanResult = listtosort2.get(i).ScanResult();
				if ( thisScanResult != null ) 
					{
						String ssid = thisScanResult.SSID;
						if(ssid != null && !ssid.isEmpty())
						{
							String sKey = thisScanResult.BSSID;
							if(sKey != null && !sKey.isEmpty())
							{
								NWDScanResult thisNWDScanResult = null;

										thisNWDScanResult = listtosort2.get(i);
								if(thisNWDScanResult != null)
								{
									String SSIDBSSIDProfileDetails = "";
									SSIDBSSIDProfileDetails = thisNWDScanResult.ScanResult().SSID + "::"+
															  thisNWDScanResult.ScanResult().BSSID + "::priority:" + 
															  thisNWDScanResult.MappedWiFiProfileInfo().Priority() + "::level:" +
															  thisNWDScanResult.ScanResult().level +"<"+
													          thisNWDScanResult.MappedWiFiProfileInfo().RSSIThresholdToConnect()+ "," +
															  thisNWDScanResult.MappedWiFiProfileInfo().RSSIThresholdToDisconnect()+ ">" +
															  "::blacklisted:" + thisNWDScanResult.IsBlackListed() + 
															  "::active:" + thisNWDScanResult.HasActiveData() + "::type:";
									MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_SORT_PRIORITY_RSSI_BEFORE_SORT_SCANNOTIFY][UpdateMapToWiFiProfile][ProfileDetails]:- m_BSSIDListMap.get("+sKey+")==>["+SSIDBSSIDProfileDetails+"]");
								}

							}
						}
				}	
			}
						
			// The loops before and after the sort only log. The sort reorders listtosort2 in
			// place, and that order becomes the order of items in the event.
			ordernwdscanresultsbypriorityandrssi(listtosort2);
			for(i = 0 ; i < listtosort2.size(); i++)
			{
				ScanResult thisScanResult = listtosort2.get(i).ScanResult();
				if ( thisScanResult != null ) 
					{
						String ssid = thisScanResult.SSID;
						if(ssid != null && !ssid.isEmpty())
						{
							String sKey = thisScanResult.BSSID;
							if(sKey != null && !sKey.isEmpty())
							{
								NWDScanResult thisNWDScanResult = null;

										thisNWDScanResult = listtosort2.get(i);
								if(thisNWDScanResult != null)
								{
									String SSIDBSSIDProfileDetails = "";
									SSIDBSSIDProfileDetails = thisNWDScanResult.ScanResult().SSID + "::"+
															  thisNWDScanResult.ScanResult().BSSID + "::priority:" + 
															  thisNWDScanResult.MappedWiFiProfileInfo().Priority() + "::level:" +
															  thisNWDScanResult.ScanResult().level +"<"+
													          thisNWDScanResult.MappedWiFiProfileInfo().RSSIThresholdToConnect()+ "," +
															  thisNWDScanResult.MappedWiFiProfileInfo().RSSIThresholdToDisconnect()+ ">" +
															  "::blacklisted:" + thisNWDScanResult.IsBlackListed() + 
															  "::active:" + thisNWDScanResult.HasActiveData() + "::type:";
									MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_SORT_PRIORITY_RSSI_SORTED_SCANNOTIFY][UpdateMapToWiFiProfile][ProfileDetails]:- m_BSSIDListMap.get("+sKey+")=>["+SSIDBSSIDProfileDetails+"]");
								}

							}
						}
				}	
			}
			
			NWDScanResult[] networklist = new NWDScanResult[listtosort2.size()];
			networklist = listtosort2.toArray(networklist);
			MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_SORT_PRIORITY_RSSI] listtosort size is "+listtosort.size() + "Sorted Size is "+networklist.length);
			
			ArrayList<NWDScanResult> nwdScanResultList = new ArrayList<NWDScanResult>();

			for ( i=0; i < networklist.length; i++)
			{
				ScanResult thisScanResult = networklist[i].ScanResult();
				if ( thisScanResult == null ) 
				{
					continue;
				}
				
				String srSSID = thisScanResult.SSID;
				String srBSSID = thisScanResult.BSSID;
				
				if(  srSSID != null && !srSSID.isEmpty() )
				{
					TriggeredSSIDData ntrigger = GetSSIDTriggeredNetwork( srSSID );
					if ( ntrigger != null )
					{
						MNDLog.v("MNDLOG_JAVA_WIFI","[MND-8391]Processing scan results. skipping trigger SSID " + srSSID);
						continue;
					}

					// While m_bEnforceSecondsNeededForCarrierAPAdd is set, carrier SSIDs are left
					// out of the event and of both maps.
					if( m_bEnforceSecondsNeededForCarrierAPAdd && IsCarrierNetwork( srSSID ) )
					{
						MNDLog.v("MNDLOG_JAVA_WIFI","[MND_8404]Processing initial scan results. skipping AP: " + srSSID + ":" + srBSSID);
						continue;
					}
					else
					{
						MNDLog.v("MNDLOG_JAVA_WIFI", "AP Added : "+srBSSID + "   SSID = " + srSSID);
						
						nwdScanResultList.add(networklist[i]);
						
						scannotify.SetString( "ssid", srSSID );
						scannotify.SetString( "bssid", srBSSID );
						scannotify.SetString( "rssi", Integer.toString( thisScanResult.level ) );
						scannotify.SetString( "security", thisScanResult.capabilities );
						scannotify.SetInt( "wagaggregatortype", networklist[i].getWagType().ordinal() );
						scannotify.SetBool( "blacklisted", networklist[i].IsBlackListed() );

						scannotify.SetDouble( "weightedqos", 1 );
						scannotify.NextItem();

						// Stamps the entry with the nTop value passed in before it is stored in
						// m_BSSIDListMap under its BSSID. A later scan replaces the entry for that
						// BSSID.
						networklist[i].setScanIndex(nTop);
						m_BSSIDListMap.put( srBSSID, networklist[i] );

						Collection<String> bssidclist = m_SSIDBSSIDMap.get( srSSID );
						if ( bssidclist == null )
						{
							bssidclist = new ArrayList<String>();
							m_SSIDBSSIDMap.put( srSSID,  bssidclist);
							MNDLog.i( "MNDLOG_JAVA_WIFI", "BSSID_Tracking m_SSIDBSSIDMap ArrayList created for SSID  = "+srSSID);
						}
						// The BSSID is appended without checking for an existing copy, so repeated
						// scans can list it more than once.
						bssidclist.add( srBSSID);
					}
					
				}
				else
				{
					MNDLog.v("MNDLOG_JAVA_WIFI","Processing scan results. skipping hidden SSID for BSSID: " + thisScanResult.BSSID);
				}

			}
			
			// This checks the sorted list, not nwdScanResultList. The intent can be raised with an
			// empty list when every AP was skipped.
			if(networklist.length > 0)
			{
				Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent(nwdScanResultList);
			}

			MNDLog.i("MNDLOG_JAVA_WIFI","[MNDPM][SMEVENT][WifiManager.SCAN_RESULTS_AVAILABLE_ACTION] Executing SendEvent for command = " + scannotify.GetCommand()+" ,numbeer of accesspointfound = "+networklist.length);
			
			SendEvent(scannotify);
            // This logs the value from before it is set to true below.
            MNDLog.v("MNDLOG_JAVA_WIFI","_MND_2543_  m_bFirstScanCompleted set to " + m_bFirstScanCompleted);
            m_bFirstScanCompleted = true;
            m_bDeviceSelected = true;
            
            MNDLog.i("MNDLOG_JAVA_WIFI"," Setting m_NetworkInfo to null while waiting for scan result ");
            // m_NetworkInfo is cleared before the synthetic CONNECTIVITY_CHANGE intent is posted
            // to m_handler as message 0.
            m_NetworkInfo = null;

            Message msg1 = new Message();

			Intent intent1 = new Intent();
		    intent1.setAction("android.net.conn.CONNECTIVITY_CHANGE");

		    msg1.what = 0;
			msg1.obj = intent1;

		    m_handler.sendMessage(msg1);
			return true;
		}
		
		return false;
	}

	/**
	 * Acts only once per requested alert scan. Returns false only in Active mode, otherwise true.
	 */
	private boolean ProcessNWDScanResultListAndShowApAlertNotification( NWDScanResult[] networklist ){

		WifiManager wifimanager = getWifiManager(m_service);
		if( m_bWaitingForWifiAlertScan )
		{
			m_bWaitingForWifiAlertScan = false;
			if( m_OperationMode.compareToIgnoreCase("Active") == 0 )
				return(false);

			// The check uses the value before the increment. m_WAGssidLookUp is cleared on the
			// tenth alert scan, when the count is 9, and then on every tenth after the reset.
			if( m_WagScanIterationCount++ > 8 )
			{
				MNDLog.v( "MNDLOG_JAVA_WAG_SDK", "Reseting m_WagScanIterationCount and clearing m_WAGssidLookUp" );
				// m_WAGssidLookUp is changed only under m_WAGssidLookUpLock.
				synchronized ( m_WAGssidLookUpLock )
				{
					m_WAGssidLookUp.clear();
				}
				m_WagScanIterationCount = 0;
			}

			if( networklist.length > 0 )
			{
				List<WifiConfiguration> configurednetworklist = getConfiguredNetworks( wifimanager );
				// With no configured networks the alert activity opens, unless the camera, a phone
				// call or Google Maps is active. A null list falls through to the connection check
				// instead.
				if( configurednetworklist!=null && configurednetworklist.size() == 0 )
				{
					if (!ApplicationMonitor.isActiveWithCameraOrPhoneCallOrGoogleMap(m_context))
					{
						Intent dialogIntent = new Intent( m_service.getBaseContext(), MNDWiFiAlert.class );
						dialogIntent.setComponent( new ComponentName( m_service.getPackageName(), "com.dallenia.mnd.MNDWiFiAlert" ) );
						dialogIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						UtilityFuncs.StartActivity( m_service.getApplication(), dialogIntent );
					}
				}
				else if (IsConnected(m_service) != 1)
				{
					// Reads -1 when the setting is missing. Only 1 enables the open-network check.
					int android_open_wifi_notification = UtilityFuncs.getInstance(m_context).getSystemSettingValue("wifi_networks_available_notification_on", -1);
					
					if (android_open_wifi_notification == 1)
					{
						Boolean bOpenNetworkFound= false;
	
						for( int i = 0; i < networklist.length; i++ )
						{
							// An empty capabilities string counts as an open network. Finding one
							// suppresses the notification.
							if( networklist[i].ScanResult().capabilities.length() == 0 )
							{
								bOpenNetworkFound = true;
								break;
							}
						}
						if(bOpenNetworkFound == false)
						{
							m_service.showApAlertNotification();
						}
						return true;
					}
					
					// Reached when the setting is not 1, so the notification is always shown.
					m_service.showApAlertNotification();
				}
			}
			
			return true;
		}
		
		return true;
	}

}
