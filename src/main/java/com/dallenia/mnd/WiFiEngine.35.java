package com.dallenia.mnd;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import java.util.List;
import java.util.Map;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {
	private boolean m_bUserLoggedIn;

	private int m_nPrevHighestPriority;

	private int m_nHighestPriority;

	private BlacklistEngine m_blacklistEngine;
    Map<String, WiFiProfilePolicyData> m_mapNWDProfilesPolicyDataMap;
	private Boolean m_bWAGauthenticated;
	
	private InternalHandler m_internalHander;
    
    public class QoSExclusionStruct{
    	public String ssid;
    	public String bssid;
    	
    }
	public class InternalHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Message 5000 holds a QoS prompt back while camera, phone call or maps is active. It
			// re-posts itself every 5000 ms until none is active, then prompts once.
			if (msg.what == 5000)
			{
				QoSExclusionStruct qosData = (QoSExclusionStruct) msg.obj;

				// Clearing other 5000 messages first means at most one delayed prompt is pending
				// at a time.
				removeMessages(5000);
				if (ApplicationMonitor.isActiveWithCameraOrPhoneCallOrGoogleMap(m_context))
				{
					sendMessageDelayed(obtainMessage(5000, qosData), 5000);
				} 
				else 
				{
					WiFiEngine.this.PromptUserForQoSConfirmation(qosData.ssid, qosData.bssid);
				}
			}
		}
	}
    
  	/**
  	 * Handles access point, network, connection, screen and scan events. For blacklisted networks
  	 * it may prompt the user for QoS confirmation when they connect. It also broadcasts the RSSI
  	 * of connected managed profiles to QoSEngine so they can be blacklisted. Events with a null or
  	 * empty SSID are skipped after the blacklist lookup.
  	 */
  	private void BlackListProfilesWhenRssiDropsBelowDisconnectThresholdOrReconnectedToBlacklistedProfile(CSEvent response) {
        // This stays at the default error value for connectionnotify and screenevent, which carry
        // no RSSI.
        int nRssi = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
        int ncount = m_mapNWDProfilesPolicyDataMap.size();
        boolean bConnectedNEtwork = false;
        int nProfiletype = -1;
       
        if (response.GetCommand().contentEquals("accesspointnotify") 
        		|| response.GetCommand().contentEquals("networknotify")
        		||response.GetCommand().contentEquals("connectionnotify")
        		||response.GetCommand().contentEquals("screenevent")
        		||response.GetCommand().contentEquals("scannotify") ) {
		
        	boolean bAlreadyBlacklisted = response.GetBool("blacklisted");
		
        	// The event's own blacklisted flag is kept only to log when it disagrees with the
        	// blacklist engine in BSSID mode. The engine's answer is what the rest of the method
        	// uses.
        	boolean bAlreadyBlacklistedFromResponse = bAlreadyBlacklisted;

			int wagType = response.GetInt("wagaggregatortype");
			String notifyType = response.GetString("notifytype");
			
            String sSSID = response.GetString("ssid");
            String sBSSID = response.GetString("bssid");

            // The blacklist is queried with the SSID and BSSID wrapped in double quotes, the same
            // form used for ssidtofind below. A bare name will not match.
            String ssidtocmopare = "\"" + sSSID + "\"";
            String bssidtocmopare = "\"" + sBSSID + "\"";
    		
    		if(ShouldUseBSSIDConnectivity(sSSID))
    		{
    			bAlreadyBlacklisted =	m_blacklistEngine .IsAccessPointBlacklisted(ssidtocmopare,bssidtocmopare);
    			
    			if(bAlreadyBlacklistedFromResponse && !bAlreadyBlacklisted)
    			{
        			MNDLog.w("MNDLOG_JAVA_WIFI" , "[NWD_42][BlackListProfiles....Threshold][ENTER] - IsSSIDBlacklist API is "+bAlreadyBlacklisted +" And response.GetBool(blacklisted) is "+bAlreadyBlacklistedFromResponse);
    			}
    		}
    		else
    		{
    			bAlreadyBlacklisted =	m_blacklistEngine.IsAccessPointBlacklisted(ssidtocmopare);
    		}
    		
			
			MNDLog.w("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold][ENTER] - IsAccessPointBlacklisted('"+ssidtocmopare+"') is "+bAlreadyBlacklisted);

            if (sSSID == null) {
                MNDLog.w("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold] Skipping as SSID is null");
            } else if (sSSID.length() <= 0) {
                MNDLog.w("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold] Skipping as SSID is empty");
            } else {
                if (response.GetCommand().contentEquals("connectionnotify") || response.GetCommand().contentEquals("screenevent")) {
                    String state = response.GetString("state");
                    if (state.contentEquals("connected")) {
                    	  
                    	bConnectedNEtwork = true;
						MNDLog.w("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold][connected] [1] IsAccessPointBlacklisted('"+ssidtocmopare+"') is "+bAlreadyBlacklisted + ",m_bUserLoggedIn:"+m_bUserLoggedIn);
                    
                    	// Two case for handling QoS prompting.
                    	//a. Application which is blacklisted is being connected , just check for prioity change alone for that.
                    	//b. Application which is in accept list is being connected , just check for prioity change and if user expelicitly blacklisted that profile.
                    	if(bAlreadyBlacklisted)
                    	{
                        	// Checking for Priority Change.
                    		MNDLog.w("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold][connected] [2] Checking priority Flag status");
                    		if(IsUserProfileModeEnabled()) 
                        	{
                    			Boolean bPriorityChangedByUser = false;
                    			WifiManager wifimanager = getWifiManager(m_service);
                        	
                    			MNDLog.i("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold][connected][3]- m_nPrevHighestPriority: "+ m_nPrevHighestPriority+",m_nHighestPriority:"+m_nHighestPriority);

                    			// The previous value is shifted before re-reading. A change
                    			// between two consecutive connected events on a blacklisted
                    			// profile counts as a user priority change. Both fields are
                    			// updated only on that path, so other events never reset the
                    			// baseline.
                    			m_nPrevHighestPriority = m_nHighestPriority;
                    		
                    			m_nHighestPriority = GetHighestPriority(wifimanager);
                    			MNDLog.i("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold][connected][4]- m_nPrevHighestPriority: "+ m_nPrevHighestPriority+",m_nHighestPriority:"+m_nHighestPriority);
                    		
                    			if(m_nHighestPriority != m_nPrevHighestPriority )
                    			{              			
                    				bPriorityChangedByUser = true;
                    			}

                    			// Blacklisted profile is being connected
                    			if(bAlreadyBlacklisted){

                    				if(m_bUserLoggedIn && IsPromptForQoSConfirmationFeatureEnabled())
                    				{
                    					MNDLog.i("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold][connected][5] Change in Priority Executing  QoS PROMPTING");
                    			
                    					Boolean bPromptUser = false;
                    					
                    						// In BSSID connectivity mode the user is never
                    						// prompted, even when the priority changed.
                    						if(ShouldUseBSSIDConnectivity(sSSID))
                    						{
                    							bPromptUser = false;

                    								MNDLog.i("MNDLOG_JAVA_WIFI" , "[MND_8584][MND_6801][BlackListProfiles....Threshold][connected][5]  'qosdisabledbyuser' should be  true for "+sSSID+ "::" +sBSSID+ " NWD will does not have  to prompt the user for a decission making. bPromptUser is "+bPromptUser);
                    						}
                    						else
                    						{
                    	    					if(bPriorityChangedByUser)
                    	    					{
                    	    						bPromptUser = true;
                    		    					// This mutates the caller's event, so later handlers
                    		    					// of the same response see the QoS opt-out.
                    		    					response.SetBool("qosdisabledbyuser", true);

                    		    					MNDLog.i("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold][connected][5]  'qosdisabledbyuser' is true for "+sSSID+ " NWD will prompt the user as bPriorityChangedByUser is true . bPromptUser is "+bPromptUser);
                    	    					}
                    	    					else
                    	    					{
                        							MNDLog.i("MNDLOG_JAVA_WIFI" , "[MND_8584][MND_6801][BlackListProfiles....Threshold][connected][5]  'qosdisabledbyuser' is false  for "+sSSID + " NWD will not prompt the user as bPriorityChangedByUser is false . bPromptUser is "+bPromptUser);

                    	    					}
                    						}

                    					if(bPromptUser)
                    					{
                    						// Delay the prompt while camera, phone call or maps is active
                    						if (ApplicationMonitor.isActiveWithCameraOrPhoneCallOrGoogleMap(m_context)) {
                    							QoSExclusionStruct qosData = new QoSExclusionStruct();
                    							qosData.ssid = sSSID;
                    							qosData.bssid = sBSSID;
                    							// The handler is created lazily with Handler's
                    							// no-argument constructor, so it binds to the looper
                    							// of whichever thread first reaches this point.
                    							// Later calls cancel the pending prompt so only the
                    							// newest SSID is prompted.
                    							if (m_internalHander == null) {
                    								m_internalHander = new InternalHandler();
                    							} else {
                    								m_internalHander.removeMessages(5000);
                    							}

                    							Message msg = m_internalHander.obtainMessage(5000, qosData);
                    							m_internalHander.sendMessageDelayed(msg, 5000);
                    						} else {                    	
                    							PromptUserForQoSConfirmation(sSSID,sBSSID);
                    						}
                    					}
                    					else
                    					{
                    						MNDLog.i("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold][connected][5]   NWD will skip PromptUserForQoSConfirmation as BSSID mode is true");
                    					}
                    				}
                    				else
                    				{
                    					MNDLog.i("MNDLOG_JAVA_WIFI" , "Screen is off OR "+"IsPromptForQoSConfirmationFeatureEnabled() returns false.");
                    				}
                    			}
                    			else
                    			{
                    				MNDLog.i("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold][connected][5] No Change in Priority Skipping QoS PROMPTING");
                    			}
                    		}
                    	}
                    	else //Now Checking case when accepted app is being connected and user has explicitly blacklisted this connection.
                    	{
                    		// An accepted network the user explicitly excluded from QoS is flagged
                    		// on the event, but no prompt is shown.
                    		if(m_blacklistEngine.IsExcludedFromQoSByUser(sSSID,sBSSID) && IsPromptForQoSConfirmationFeatureEnabled())
                    		{
            					MNDLog.i("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold][connected][7]  'qosdisabledbyuser' is true for "+sSSID);
            					response.SetBool("qosdisabledbyuser" , true);
                    		}
                    		else
                    		{
                    			MNDLog.i("MNDLOG_JAVA_WIFI" , "IsExcludedFromQoSByUser() returns false OR "+"IsPromptForQoSConfirmationFeatureEnabled() returns false.");
                    		}
                    	}
                    }
                } else if (response.GetCommand().contentEquals("networknotify")) {
                    // An RSSI of 0 is treated as no reading and replaced with the default error
                    // value, the same as for the string form below.
                    nRssi = response.GetInt("rssi");
                    if (nRssi == 0) {
                        nRssi = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
                    }
                    bConnectedNEtwork = true;
                }
               else {
                	// Other commands carry rssi as a string. An empty string falls back to the
                	// default error value, and a non-numeric one makes parseInt throw.
                	String sRssi = response.GetString("rssi");
                    if (sRssi.length() > 0) {
                        nRssi = Integer.parseInt(sRssi);
                        if (nRssi == 0) {
                            nRssi = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
                        }
                    } 
                    else
                    {
                        nRssi = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
                    }
                   
                }
                
                // && binds tighter than ||, so an "updated" or "added" notify type always gets
                // past this check, even with an empty policy map or no connection. The broadcast
                // further down still requires bConnectedNEtwork.
                if(ncount > 0 && bConnectedNEtwork  || notifyType.contentEquals("updated") || notifyType.contentEquals("added") ){
	                	if(IsCarrierNetwork(sSSID))
	                 	{
	                		nProfiletype = NetWiseConstants.ProfileType.CARRIER_PROFILE.ordinal();
	                		// A carrier network is reported as a Boingo profile only when all
	                		// three hold: its WAG type is Boingo or Boingo-Sprint, Sprint is the
	                		// preferred WAG type for it, and WAG authentication succeeded.
	                		if((wagType == WagType.WAG_TYPE_BOINGO.ordinal() || wagType == WagType.WAG_TYPE_BOINGO_SPRINT.ordinal()) 
	                				&& IsSprintPreferedWAGType(sSSID) 
	                				&& m_bWAGauthenticated){
	                			nProfiletype = NetWiseConstants.ProfileType.BOINGO_PROFILE.ordinal();
	                		}
									
							MNDLog.w("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold] nProfiletype="+ nProfiletype+" wagType="+wagType+" m_bWAGauthenticated="+m_bWAGauthenticated);
	                 	}
	                 	else if (IsUserProfileModeEnabled()) {
	                 		String ssidtofind = "\"" + sSSID + "\"";
	                 		if (IsUserProfile(ssidtofind)  && wagType != WagType.WAG_TYPE_BOINGO.ordinal()  && wagType != WagType.WAG_TYPE_BOINGO_SPRINT.ordinal()) {
	                 		List<WifiConfiguration> list = WifiConfigurationManager.getInstance().getConfiguredNetworks(true);
	                 		// USER_PROFILE is only a placeholder. It is overwritten at once by the
	                 		// type read from the matching configuration.
	                 		nProfiletype = NetWiseConstants.ProfileType.USER_PROFILE.ordinal();
	                 		    WifiConfiguration profile = FindBySSIDFromUserProfileMap(ssidtofind, list);
								nProfiletype = GetUserProfileType(profile);
			                }
						}
					
                
		                // Only connected managed profile types are reported. A plain carrier
		                // profile is left out unless it was promoted to BOINGO_PROFILE above.
		                if ((nProfiletype == NetWiseConstants.ProfileType.USER_PROFILE.ordinal()
		            			|| nProfiletype == NetWiseConstants.ProfileType.USER_PROFILE_SECURED.ordinal()
		            			|| nProfiletype == NetWiseConstants.ProfileType.USER_PROFILE_OPEN.ordinal()
		            			|| nProfiletype == NetWiseConstants.ProfileType.P2M_USER_PROFILE.ordinal()
		            			|| nProfiletype == NetWiseConstants.ProfileType.BOINGO_PROFILE.ordinal())
		                		 && bConnectedNEtwork) {

		            
		            		// The RSSI broadcast is sent only when the user has not excluded this
		            		// access point from QoS and it is not already blacklisted. QoSEngine
		            		// therefore sees each drop only for candidates it may still blacklist.
		            		if (m_blacklistEngine.IsExcludedFromQoSByUser(sSSID,sBSSID) == false) {
								if (bAlreadyBlacklisted == false) {
		            				Intent rssiQoSintent = new Intent();
							        rssiQoSintent .setAction("com.dallenia.netwise.NOTIFY_NWD_MANAGED_PROFILE_RSSI_CHANGED");
							        rssiQoSintent .putExtra( "ssid", sSSID);
							        rssiQoSintent .putExtra( "bssid", sBSSID);
									rssiQoSintent .putExtra( "profiletype", nProfiletype);
							        rssiQoSintent .putExtra( "rssi", nRssi);
									rssiQoSintent .putExtra( "isconnected", bConnectedNEtwork);
									rssiQoSintent .putExtra( "isblacklisted", bAlreadyBlacklisted);
	                                UtilityFuncs.SendBroadcast(m_service, rssiQoSintent);
									MNDLog.w("MNDLOG_JAVA_WIFI" , "[QoS_Tracking][MND_6801][BlackListProfiles....Threshold] SSID:"+ sSSID +" RSSI dropped below disconnect threshold.Subitting to QoSEngine ..");
		            			}
		                		else
								{
									MNDLog.w("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold] SSID:"+ sSSID+" is already blacklisted when " +" RSSI dropped below disconnect threshold.");

		                		}
		                		
		                	}
		            		else
		            		{
								MNDLog.w("MNDLOG_JAVA_WIFI" , "[MND_6801][BlackListProfiles....Threshold] SSID:"+ sSSID+" is meeting  blacklisting criteria by policy , but excluded by user . Skipping " +" Blacklisting  when " +" RSSI dropped below disconnect threshold.");

		            		}
		            
		                }
                }
            }
        }
    }
}
