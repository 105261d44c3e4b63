package com.dallenia.mnd;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import com.dallenia.crypt.NWDKeyStore;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi connectivity engine. It also receives results from HttpRedirectChecker.
 */
public class WiFiEngine extends ConnectivityEngine
    implements HttpRedirectChecker.ResultHandler
{
    /**
     * Monitor held for the whole of connect handling.
     */
    Object m_ConnectLock;
    private String m_sLastConnectedSSID;
    private String m_sLastConnectedBSSID;
    private String m_sLastConnectCommandSSID;
    private String m_sLastConnectCommandBSSID;
    private int m_nLastConnectCommandNetworkID;
    private NetWiseCredentialProvider m_CredentialProvider;
    private boolean m_bExternalConnectedOverride;
    private boolean m_bExternalConnectedOverrideError73;
    private Boolean m_bTempDisableProfilesOnConnectivityAction;
    private Boolean m_bCarrierProfileAdded;
    private ConnectionAnalytics m_ConnectionAnalytics;
    private ArrayList<String> m_listPOST_WIFI_CREDENTIALS_SSIDs;
    private boolean m_bNWDRequstToConnectInProgress;
    private boolean m_bNWDRequstToDisConnectInProgress;
    private boolean m_bCredentialRetrievalInProgress;
    Boolean m_bPreConnectCredentialRequested;
    private Object m_carrierProfilesIntentLock;
    private int m_nHighestPriority;
    private int m_nPrevHighestPriority;
    private String m_lastAssociatedSSID;
    private String m_lastAssociatedBSSID;
    private boolean m_bDetectedKeyGuardLocked;
    private String m_sBSSIDSelectedForTrackingBSSIDConnectivity;
    private boolean m_bBSSIDModeOTA;

	/**
	 * Handles a connect command under m_ConnectLock, so the last-command and last-connected fields
	 * change together with the OS calls. Many paths return early. Some report through iresponse,
	 * others only through events sent back with the "connectionnotify" command.
	 */
	public void OnCommand_connect_helper(ISEvent icommand, ISEvent iresponse) 
	{
		// Adding a request to connect to an access point needs to be a critical section
		synchronized(m_ConnectLock) 
		{		
			MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- [MNDPM] ENTER. m_nLastConnectCommandNetworkID = "+ m_nLastConnectCommandNetworkID  );

			// Print configured N/Ws as Debug
			PrintConfiguredNetworks("OnCommand_connect_helper");

			String sCmdSSID=icommand.GetString("ssid");
			String sCmdBSSID=icommand.GetString("bssid");
			
			// Only logged; an invalid or "UNKNOWN" BSSID does not stop the command here.
			if(isBSSIDInvalid(sCmdBSSID) || sCmdBSSID.compareTo("UNKNOWN")==0)
			{
			  MNDLog.e("MNDLOG_JAVA_WIFI", "OnCommand_connect:- [MNDPM][NWD_2483] ENTER. " + "Executing OnCommand_connect with incorrect bssid, ssid:"
			     +sCmdSSID 
			     +",bssid:"+sCmdBSSID
			  );
			}
			
			// Refuses connecting to a carrier network while credentials are still being fetched.
			// The refusal goes out as a separate disconnected notification with its own error, and
			// iresponse is left as it came in.
			if(SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily() 
			   && IsCarrierNetwork(sCmdSSID) 
			   && m_bCredentialRetrievalInProgress)
			{
				MNDLog.e("MNDLOG_JAVA_WIFI", "OnCommand_connect:- [CDMA_Auth] - Sending Disconnect due to credential retrieval in progress");
				
				CSEvent dresponse = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
				dresponse.SetModule("smwifi"); // Source module
				dresponse.SetSourcingModule("smwifi");
				dresponse.SetOriginalModule("smwifi");
				dresponse.SetCommand("connectionnotify");
				dresponse.SetString("state","disconnected");
				dresponse.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
				dresponse.SetError(3210);
				dresponse.SetErrorString("credential retrieval in progress...");
				SendEvent(dresponse);
				
				if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled() )
				{
					MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- Executing SendAnalyticsDebugEvent for reason code 100"  );
				}
				SendAnalyticsDebugEvent("connectivity", sCmdSSID, sCmdBSSID, "credential retrieval in progress", 100);
				
				return;
			}

			int nProfiletype = icommand.GetInt("profiletype");
			int nNetworkid = icommand.GetInt("networkid");

			String ssid = icommand.GetString("ssid");			
			String bssid = icommand.GetString("bssid");
			// bssid is normalised so the length and compareTo calls below never see null.
			if (bssid == null)
				bssid = "";

			// Repeat detection only applies to the "connect" command. Other command names go
			// straight to the scan check.
			if (icommand.GetCommand().compareToIgnoreCase("connect") == 0)
			{
				MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1167] OnCommand_connect:- resetting m_bExternalConnectedOverrideError73 and m_bExternalConnectedOverride...");
				m_bExternalConnectedOverrideError73 = false;
				m_bExternalConnectedOverride = false;
				
				// A repeated connect request for a network that is already connected or connecting is not executed again
				Boolean bContinue=true;
				Boolean bAlreadyConnected=false;
				Boolean bConnecting=false;
				Boolean bSameRequestRepeating=false;
				Boolean bHasValidcurrentProfile=false;

				m_bNWDRequstToDisConnectInProgress=false;

				// The in-progress flag set at the end of a previous connect counts as connecting
				// even when the OS does not yet report it. This is what collapses rapid duplicate
				// commands.
				if ((IsConnectedOrConnecting(m_service) == 1) || m_bNWDRequstToConnectInProgress)
				{
					bConnecting=true;

					if ((IsConnected(m_service)==1))
					{
						bAlreadyConnected = true;
						bConnecting=false;					 
					}  

					Context curContext=m_service.getApplicationContext();
					String currentSSID=getCurrentSSID(curContext);
					String currentBSSID=getCurrentBSSID(curContext);

					if(currentSSID.length() > 0 || currentBSSID.length() > 0)
					{
						bHasValidcurrentProfile = true;	
					}

					// BSSID equality counts only for a non-empty bssid. Otherwise an empty request
					// BSSID would match an empty current BSSID and wrongly mark the request as
					// repeating.
					if ((ssid.compareTo(currentSSID) == 0) || (bssid.length() > 0 && bssid.compareTo(currentBSSID) == 0))
					{
						bSameRequestRepeating=true;
					}
					
					// Any one of the three flags blocks execution. So while connected to some
					// network, a connect to a different SSID is also treated as repeating, unless
					// one of the pending-message overrides below applies.
					if(bSameRequestRepeating || bAlreadyConnected || bConnecting)
					{
						bContinue = false;
					}
					
					// A pending TRACK_PROFILE_STUCK_IN_CONNECTING message means the profile has to be created again
					if (m_handler.hasMessages(118)) 
					{						
						MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_438][OnCommand_connect]: " + "Removing TRACK_PROFILE_STUCK_IN_CONNECTING" + " when connect command is handled");						
						m_handler.removeMessages(118);
						if (bContinue == false) 
						{
							bContinue = true;
							MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_438][OnCommand_connect]: " + "bContinue" + " set to " + bContinue + " ,will create the requested profile in config store" );
						}
					}
					// A pending message checking whether the profile has been removed from the config store
					if (!bContinue && !bSameRequestRepeating && m_handler.hasMessages(27)) 
					{						
						bContinue = true;
						MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD-4261][OnCommand_connect]: " + "bContinue" + " set to " + bContinue + " ,will create the requested profile in config store" );
					}
					
					if(bContinue)
					{
						// Nothing to do, the request is executed below
					}
					else
					{	
						String sRepeat = bSameRequestRepeating.toString()  
								+","+  bAlreadyConnected.toString()
								+"," + bConnecting.toString()
								+"," + bHasValidcurrentProfile.toString();
						
						m_service.ToastMessage("WIFI Connect cmd Repeating("+ sRepeat +")", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
						
						MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- [MNDPM] 'DisableUserProfile' :- " + 
								"WIFI Connect cmd Repeating(" + sRepeat
								+  ") " 
								+  "currentSSID = " + currentSSID
								+  " " + "currentBSSID = " + currentBSSID );

						// A repeated request is answered as success with no error.
						iresponse.SetError(0);
						iresponse.SetErrorString("");

						// Keeps the in-progress flag set so later copies of the same request are
						// also collapsed.
						if(bSameRequestRepeating && bConnecting )
						{
							MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + " Setting m_bNWDRequstToConnectInProgress = true");
							m_bNWDRequstToConnectInProgress=true;
						}


						// CHECK_CONNECTED_STATUS
						if (!m_handler.hasMessages(9)) 
						{
							// The connected state is already tracked explicitly
							if((bAlreadyConnected == true) && m_bConnectionStatsStarted == true)
							{
								MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- " +
										" Skipping Posting " + 
										" CHECK_CONNECTED_STATUS(15000)" +  
										" as m_bConnectionStatsStarted and bAlreadyConnected is true");
							}
							else
							{
								MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- " +
										" Posting " + 
										" CHECK_CONNECTED_STATUS(15000)" + 
										" for a profile in connecting");

								send_CHECK_CONNECTED_STATUS(15000); // Do an extra check for connection after 15sec
							}
						}

						/* bAlreadyConnected:- Reset the details of the last connect cmd
						 * bConnecting :- Form the details of the last connect cmd
						 * else :- keep the requested network as the last connect cmd
						 */
						if(bSameRequestRepeating == false && bAlreadyConnected == true)
						{
							MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- " + " [NWD_1977] Reset m_sLastConnectCommandSSID , m_sLastConnectCommandBSSID to empty");
							m_sLastConnectCommandSSID="";
							m_sLastConnectCommandBSSID="";

							m_sLastConnectedSSID=currentSSID;
							m_sLastConnectedBSSID=currentBSSID;

							MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1167] OnCommand_connect:- credential retrieval in progress - resetting m_bExternalConnectedOverrideError73 and m_bExternalConnectedOverride...");
							m_bExternalConnectedOverrideError73 = false;
							m_bExternalConnectedOverride = false;
						}	            
						else if(bAlreadyConnected == true)
						{
							m_sLastConnectedSSID=currentSSID;
							m_sLastConnectedBSSID=currentBSSID;
							MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1766][OnCommand_connect_helper][1] Setting m_sLastConnectedSSID=" + m_sLastConnectedSSID + ", m_sLastConnectedBSSID=" + m_sLastConnectedBSSID);

							MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1167] OnCommand_connect:- credential retrieval in progress - resetting m_bExternalConnectedOverrideError73 and m_bExternalConnectedOverride...");
							m_bExternalConnectedOverrideError73 = false;
							m_bExternalConnectedOverride = false;

						}
						else if(bConnecting==true
								&& bSameRequestRepeating == false
								&& bHasValidcurrentProfile==true)
						{
							m_sLastConnectCommandSSID=currentSSID;
							m_sLastConnectCommandBSSID=currentBSSID;
						}
						else
						{
							m_sLastConnectCommandSSID=ssid;
							m_sLastConnectCommandBSSID=bssid;

							m_sLastConnectedSSID=ssid;
							m_sLastConnectedBSSID=bssid;
							MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1766][OnCommand_connect_helper][2] Setting m_sLastConnectedSSID=" + m_sLastConnectedSSID + ", m_sLastConnectedBSSID=" + m_sLastConnectedBSSID);
						}

						MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- [MNDPM] " + "EXIT");    	

						// The managed-network intent is still raised for a repeat, with the three
						// flags telling receivers why it was skipped.
						Raise_NOTIFY_MANGED_NETWORK_ACTION_intent("connect", ssid, bssid, false, false, bSameRequestRepeating, bAlreadyConnected, bConnecting);

						if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled() )
						{
							MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- Executing SendAnalyticsDebugEvent for reason code 101"  );
						}
						SendAnalyticsDebugEvent("connectivity", ssid, sCmdBSSID, "Connect cmd Repeating "+sRepeat, 101);

						return; // Repeated command
					}    		
				}

			}

			// A missing scan result is only logged; the RSSI check below decides whether to
			// continue.
			ScanResult scanresult = getScanResultObject(ssid, bssid, false);
			if(scanresult == null)
			{
				MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2483] OnCommand_connect:- " 
						+ "getScanResultObject(" + bssid + ")" 
						+ "returns null");
			}

			// fetch the RSSI value of the last scan results
			int nRSSI=GetLastScanResultRssiValue(bssid);
			MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2483] OnCommand_connect:- " 
					+ "GetLastScanResultRssiValue(" + bssid + ")" 
					+ " returns "+  nRSSI);

			// The requested BSSID is not available over the air
			if(nRSSI == -1)
			{
				MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2483][DEFAULT_ERROR_RSSI_INVALID_BSSID]" + " OnCommand_connect:- " + "bssid:"+ bssid +" is not available OTA");
				m_service.ToastMessage("Skipping WIFI Connect cmd for " + ssid+":"+bssid, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);				

				SendEvent_Network_Removed(ssid, bssid,"NWD_2483_DEFAULT_ERROR_RSSI_INVALID_BSSID");

				CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
				response.SetModule("smwifi"); // Source module

				response.SetSourcingModule("smwifi");
				response.SetOriginalModule("smwifi");

				response.SetCommand("connectionnotify");

				response.SetString("state","disconnected");
				response.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
				response.SetString("ssid", ssid);
				response.SetString("bssid", bssid);
				response.SetError(0);

				response.SetInt("channelFrequency", -1);
				response.SetString("rssi", Integer.toString(RSSIItem.DEFAULT_ERROR.RSSI_INVALID_BSSID.value()));
            	response.SetString("security", "UNKNOWN");
            
				MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][SMEVENT][SMWIFI_ENGINE_ERROR_CONNECT_COMMAND_BSSID_NOT_OTA][MND_8522]" +
						" Executing SendEvent for" +
						" state = " + response.GetString("state") +
						" ,LastConnectedSSID = " + m_sLastConnectedSSID+
						" ,LastConnectedBSSID = " + m_sLastConnectedBSSID+
						" m_bExternalConnectedOverrideError73 = " + m_bExternalConnectedOverrideError73);

				SendEvent(response);
				return;	
			}
			MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1167] OnCommand_connect:- credential retrieval in progress - resetting m_bExternalConnectedOverrideError73 and m_bExternalConnectedOverride...");
			m_bExternalConnectedOverrideError73=false;
			m_bExternalConnectedOverride=false;


			// Reset here. It is set again only on the user-profile path, right before
			// enableNetwork.
			m_nLastConnectCommandNetworkID = -1;
			m_sLastConnectCommandSSID = ssid;
			m_sLastConnectCommandBSSID = bssid;

			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2371][NWD_1766][OnCommand_connect_helper][3] Verifying for " + " m_sLastConnectedSSID=" + m_sLastConnectedSSID + ", m_sLastConnectedBSSID=" + m_sLastConnectedBSSID+". These vars should be empty !!");			
			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2371][NWD_1766][OnCommand_connect_helper][3] Setting m_sLastConnectCommandSSID=" + m_sLastConnectCommandSSID + ", m_sLastConnectCommandBSSID=" + m_sLastConnectCommandBSSID);

			// Set before any WifiManager call so a connect command arriving meanwhile is caught by
			// the repeat check above, including when the calls below fail.
			m_bNWDRequstToConnectInProgress=true;

			WifiManager wifimanager = getWifiManager(m_service);

			MNDLog.i("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- OnCommand_connect:- " 
					+ "Isexternalconnected_Tracking:- "
					+ "ssid == " + ssid
					+ " " + "nProfiletype == " + nProfiletype
					+ " " + "networkid == " + nNetworkid
					+ " " + "m_bNWDRequstToConnectInProgress = " + m_bNWDRequstToConnectInProgress);

			if(IsUserProfileModeEnabled() && 
					(nProfiletype == NetWiseConstants.ProfileType.USER_PROFILE.ordinal() ||
					nProfiletype == NetWiseConstants.ProfileType.USER_PROFILE_SECURED.ordinal() ||
					nProfiletype == NetWiseConstants.ProfileType.USER_PROFILE_OPEN.ordinal() ||
					nProfiletype == NetWiseConstants.ProfileType.P2M_USER_PROFILE.ordinal() )
					)
			{
				// A filtered SSID ends the command without setting iresponse. Only a quick status
				// check at 100 ms is queued, and only if none is already pending.
				if(NWDSSIDScanListFilter.contains(ssid))
				{
					// Skip connect command for a filtered SSID
					if (!m_handler.hasMessages(9)) 
					{
						MNDLog.i("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- OnCommand_connect:- " 
								+"SSID: " + ssid + " is being filtered, "
								+"SKIP connect command!"+ " Posting " + " CHECK_CONNECTED_STATUS(100).");
						send_CHECK_CONNECTED_STATUS(100);
					}
					
					if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled() )
					{
						MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- Executing SendAnalyticsDebugEvent for reason code 102"  );
					}
					SendAnalyticsDebugEvent("connectivity", ssid, sCmdBSSID, "Skipping Connect command ,SSID is being filtered", 102);					
					return;
				}

				// Bump up the priority of the user profile
				if ( android.os.Build.VERSION.SDK_INT < 23 )
				{
					WifiConfiguration wifiConfigforgivennetworkid = FindByNetworkIdFromWifiManager(nNetworkid, wifimanager);

					if(wifiConfigforgivennetworkid != null)
					{
						int nOldpriority = wifiConfigforgivennetworkid.priority; 

						wifiConfigforgivennetworkid.priority = CalculateHighestPriority(wifimanager);

						// updateNetwork may return a different id. If it returns -1, that value
						// replaces nNetworkid, and the request is then answered with the
						// invalid-network-id error below.
						nNetworkid = updateNetwork(wifimanager, wifiConfigforgivennetworkid);
						boolean bSaveResult = saveConfiguration(wifimanager);
						MNDLog.i("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- OnCommand_connect:- " + "[MND_8464] " + 
								"Bumping up priority from " + nOldpriority  +  " to " + wifiConfigforgivennetworkid.priority + 
								" and updateNetwork API returns network ID as " + nNetworkid + 
								" saveConfiguration API returns status as " + bSaveResult);
						
						PrintConfiguredNetworks("MND_8464_priority_tracking_connect_command");
					}

				}

				// Raise an intent for the connect command using the stored values of SSID and BSSID
				Raise_NOTIFY_MANGED_NETWORK_ACTION_intent("connect", m_sLastConnectedSSID, m_sLastConnectedBSSID, false, false, false, false, false);


				if(nNetworkid != -1)
				{
					// A recently disabled network is neither enabled nor answered with an error,
					// and the last network id stays -1.
					if(networkRecentlyDisabled(ssid))
					{
						MNDLog.v("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- OnCommand_connect:- " + "Not Executing enableNetwork(" + nNetworkid + ") due to recently disabled");
					}
					else
					{
						m_nLastConnectCommandNetworkID = nNetworkid; 


						CheckActivate5gMode(ssid, "OnCommand_connect 1");

						m_service.ToastMessage("WIFI Connect cmd for " + ssid, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG); 
						MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect_helper(), " + "Executing enableNetwork(" + nNetworkid + ")"
								+ " as the profile is  created by user . m_nLastConnectCommandNetworkID = " + m_nLastConnectCommandNetworkID);

						if (enableNetwork(wifimanager, nNetworkid, true)) 
						{
							Boolean bRetVal = false;

							if (require_WifiManager_reassociate_method()) 
							{	            		 
								MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect_helper(), " + "Executing reassociate() for user profile " + ssid);
								bRetVal = wifimanager.reassociate();
							}
							else
							{
								MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect_helper(), " + "Executing reconnect() for user profile " + ssid);
								bRetVal = wifimanager.reconnect();
							}

							// A failed reassociate or reconnect is logged but still answered with
							// error 0. Only the 30 s status check is skipped.
							if(bRetVal ==false)
							{
								MNDLog.e("MNDLOG_JAVA_WIFI", "OnCommand_connect_helper(), " + "Executing re-associate()/reconnect() FAILED" );
							}
							else
							{
								if (!m_handler.hasMessages(9)) 
								{
									MNDLog.i("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- OnCommand_connect:- " + "Posting " + " CHECK_CONNECTED_STATUS(30000);");
									send_CHECK_CONNECTED_STATUS(30000);
								}
							}

							iresponse.SetError(0);
							iresponse.SetErrorString("");
						} 
						else 
						{
							iresponse.SetError(3207);
							iresponse.SetErrorString("Executing enablnetwork FAILED");

							MNDLog.i("MNDLOG_JAVA_WIFI", "MNDPM_Android_API_Failed:-" + "USRPROFILESUPPORT:- OnCommand_connect:- " + "Executing enablnetwork FAILED for SSID = " + m_sLastConnectedSSID );					        	
						}
					}
				}
				else
				{
					iresponse.SetError(3205);
					iresponse.SetErrorString("FAILED to connect as the incoming network id is invalid");
					MNDLog.v("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- OnCommand_connect:- " + "FAILED to connect as the incoming network id is invalid");					        	
				}

				// Cleared so BSSID enforcement from an earlier policy connect does not apply to a
				// user profile.
				m_sBSSIDSelectedForTrackingBSSIDConnectivity="";

				MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8499][MND_7507]" + 
						"OnCommand_connect for user profiles " +
						"Reset m_sBSSIDSelectedForTrackingBSSIDConnectivity");
			}
			else
			{
				// Check the current BSSID connectivity mode
				Boolean bBSSIDMode = IsBSSIDModeEnabled(ssid, bssid);
				
				m_bBSSIDModeOTA = bBSSIDMode;
				
                MNDLog.e("MNDLOG_JAVA_WIFI", "OnCommand_connect:- " + "[BSSID_Connectivity] BSSIDMODE is " + m_bBSSIDModeOTA);
				
				MNDLog.i("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- OnCommand_connect:- " + "Executing connect for policy defined   " + sCmdSSID);

				// WifiConfiguration.SSID expects the name in double quotes: MyNet becomes "MyNet".
				// Any quote character anywhere in the name skips the wrapping.
				if (!sCmdSSID.contains("\""))
				{
					sCmdSSID = "\"" + sCmdSSID + "\"";
				}

				// Container for the nw configuration being added
				Boolean bFoundConfiguredNewtork=false;
				WifiConfiguration wifiConfig = new WifiConfiguration();

				String sBSSID = icommand.GetString("bssid");
				String sSecurity = icommand.GetString("security");
				String sPSK = icommand.GetString("s.psk");
				String sWEPkey = icommand.GetString("s.wepkey");

				// Raised before any credential check, so receivers see it even when the command
				// ends early below.
				Raise_NOTIFY_MANGED_NETWORK_ACTION_intent("connect", icommand.GetString("ssid"), icommand.GetString("bssid"), true, bBSSIDMode, false, false, false);

				String sEAP = icommand.GetString("eaptype");  
				String sPhase2authenticationtype = icommand.GetString("phase2authenticationtype" );	  
				String sIdentity = icommand.GetString("identity");  
				String sPhase2username = icommand.GetString("phase2username"); 
				Boolean bHasPhase2username=false;
				Boolean bPhase2password=false;
				Boolean bEAP=false;
				Boolean bPhase2authentication=false;

				String sPhase2authmode = icommand.GetString("innercredentialmode");
				String sWISPRCredentialMode = icommand.GetString("wisprcredentialmode");

				Boolean bStartTrackingBSSIDCapability=false;         

				// User name 
				if(!TextUtils.isEmpty(sPhase2username))
				{	
					bHasPhase2username=true;
					MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
							"[CDMA_Auth] " +
							"Phase2username:" + sPhase2username );
				}

				if(!TextUtils.isEmpty(icommand.GetString("s.phase2password")))
				{	
					bPhase2password=true;
					MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
							"[CDMA_Auth] " +
							"s.Phase2password: <hidden>" );

				}

				if(!TextUtils.isEmpty(sEAP))
				{	
					bEAP=true;
					MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
							"[CDMA_Auth] " +
							"PEAP:" + sEAP );

				}

				if(!TextUtils.isEmpty(sPhase2authenticationtype))
				{	
					bPhase2authentication=true;
					MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
							"[CDMA_Auth] " +
							"Phase2authenticationtype:" + sPhase2authenticationtype );

				}

				if(!TextUtils.isEmpty(sIdentity))
				{
					MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " + "[CDMA_Auth] Identity is popoulated" ); 
				}

				// Http proxy configuration for the profile
				if (icommand.GetBool("bUseHttpProxyServer") == true) 
				{
					String sProxyHostName;
					int nProxyPort;

					sProxyHostName = icommand.GetString("sProxyHostName");
					nProxyPort = icommand.GetInt("nProxyPort");

					WiFiProxyConfig.setWiFiProxySettings(wifiConfig, sProxyHostName, nProxyPort);
				}

				// Set the BSSID as part of configuration based on the m_EnableBssidConnectivity flag 
				if (!TextUtils.isEmpty(sBSSID) 
						&& m_policySettingsEngine.m_EnableBssidConnectivity == true
						&& bBSSIDMode == true)
				{

					wifiConfig.BSSID = sBSSID;
					MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " + "[CDMA_Auth] " + "[BSSID_Connectivity]"+ " wifiConfig.BSSID = " +   wifiConfig.BSSID);
				}
				else 
				{
					// Set it to NULL --> the OS picks the BSSID
					wifiConfig.BSSID =null;
	                MNDLog.e("MNDLOG_JAVA_WIFI", "OnCommand_connect:- " + "[BSSID_Connectivity] BSSIDMODE is " + bBSSIDMode);
				}

				// WPA/WPA2
				if (!TextUtils.isEmpty(sPSK)) {
					// preSharedKey is always quoted here, so the value is passed to the OS as an
					// ASCII passphrase and never as a raw hex key.
					sPSK = "\"" + sPSK + "\"";
					wifiConfig.preSharedKey = sPSK;
					MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " + 
							"[CDMA_Auth] " + "PSK has length");
				}
				// WEP
				if (!TextUtils.isEmpty(sWEPkey)) {
					// 5 and 13 characters are the ASCII forms of 40- and 104-bit WEP keys and must
					// be quoted; the other listed lengths are quoted as well. Hex keys such as 10
					// or 26 digits are left unquoted.
					if(sWEPkey.length()==5 || sWEPkey.length()==13 || sWEPkey.length()==16 || sWEPkey.length()==29)  // Need to quote!
					{
						sWEPkey = "\"" + sWEPkey + "\"";
					}
					
					// Key slot 0 holds the key and is also used as the transmit key.
					wifiConfig.wepKeys[0] = sWEPkey;
					wifiConfig.wepTxKeyIndex = 0;
					MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
							"[CDMA_Auth] " +"sWEPKEY has length");
				}

				// PEAP based on the m_CredentialProvider
				if (bEAP == true && bPhase2authentication==true)
				{
					// Credentials from ConnMO
					if (sPhase2authmode.equalsIgnoreCase("3"))
					{

						// Get data from credential provider
						String sConnMoNapId = icommand.GetString("connmonapid");
						String sConnMoVendorId = icommand.GetString("connmovendorid");
						UserCredentials uc = new UserCredentials();

						MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
								"[PEAP-MSCHAPV2] " +	"Get Credentials from ConnMO");

						boolean bVal = false;
						if(m_CredentialProvider != null)
						{
							bVal = m_CredentialProvider.RetrieveWISPrCredentialFromConnMO(sConnMoNapId, sConnMoVendorId,uc); 
						}

						if(bVal == true)
						{
							if(!uc.isCredentialEmpty())
							{
								MNDLog.v("MNDLOG_JAVA_WIFI", "ConnMo_tracking:- Executing " + 
										"NetWiseCredentialProvider.RetrieveWISPrCredentialFromConnMO Success");

								m_service.ToastMessage("ConnMO Success", 1, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);

								icommand.SetString("phase2username", uc.getUserID());
								icommand.SetString("s.phase2password", uc.getPassword());
							}
							else
							{
								MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
										"[PEAP-MSCHAPV2] " +	"Get invalid credential from ConnMO");

								m_service.ToastMessage("ConnMO Failure(0)", 1, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
							}

							// The password is cleared from the holder only after it has been
							// copied into the command.
							uc.clearPassword();
						}
						else
						{
							// In active mode a failed ConnMO lookup filters the SSID and ends the
							// command with a disconnect delayed by 30 s. Passive mode continues
							// building the profile without those credentials.
							if(m_OperationMode.compareToIgnoreCase("Passive") != 0)
							{
								// Active Mode
								MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
										"[PEAP-MSCHAPV2] " +	"Fail to get credential from ConnMO");
								m_service.ToastMessage("ConnMO Failure(1)", 1, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);

								//set the SSID to disabledSSID stack
								FilterSSIDFromScan(ssid, true, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE);

								CSEvent dresponse = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
								dresponse.SetModule("smwifi"); // Source module
								dresponse.SetSourcingModule("smwifi");
								dresponse.SetOriginalModule("smwifi");
								dresponse.SetCommand("connectionnotify");
								dresponse.SetString("state","disconnected");
								dresponse.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
								dresponse.SetError(3211);
								dresponse.SetErrorString("CONNMO_CRED_NOT_AVAILABLE,");

								SendEventDelayed(dresponse, 30000);

								return;
							}
							else
							{
								// Passive Mode
								MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
										"[PEAP-MSCHAPV2] " +	"[PassiveMode] Fail to get credential from ConnMO.");
								m_service.ToastMessage("ConnMO Failure(1)", 1, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
							}
						} 
					}
					else if  ((!bHasPhase2username  || !bPhase2password) && sPhase2authmode.equalsIgnoreCase("1")
							&& !SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily())
					{
						// For a generic customer the credentials are requested before connecting
						m_bPreConnectCredentialRequested = true;
					}
				}


				Boolean bSprintmscahpv2SSID = IsSprintMSCHAPV2Network(icommand.GetString("ssid"));

				MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
						"[CDMA_Auth] " + "bSprintmscahpv2SSID:" + bSprintmscahpv2SSID);
				MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
						"[CDMA_Auth] " + "m_bPreConnectCredentialRequested:" + m_bPreConnectCredentialRequested);

				// Entered either because pre-connect credentials were requested or because the
				// SSID is an MSCHAPV2 carrier network. The flavor family, or an MSCHAPV2 network
				// without a pending request, uses stored credentials. Otherwise the command is
				// forwarded to the UI module and the connect stops here.
				if (m_bPreConnectCredentialRequested == true || bSprintmscahpv2SSID == true)
				{		
					if (SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily() || m_bPreConnectCredentialRequested == false)
					{
						MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
								"[CDMA_Auth] " + "Customer is Sprint");

						NetWiseConstants.CredentialType eType = NetWiseConstants.CredentialType.CR_SPRINT_PEAP_MSCHAPV2;

						Boolean bHasmschapv2Credentials = IsCredentialsPopulated(eType);

						MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
								"[CDMA_Auth] " + 
								"Sprintmscahpv2SSID:" + bSprintmscahpv2SSID +
								",Hasmschapv2Credentials:" + bHasmschapv2Credentials);

						// Reaching this with a non-MSCHAPV2 SSID is only possible through the
						// pre-connect flag in the flavor family. That case is filtered the same
						// way as missing credentials.
						if(bSprintmscahpv2SSID == false || bHasmschapv2Credentials == false )
						{
							MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
									"[CDMA_Auth] " + "Filtering " + ssid + " as the credentials are empty");

							//set the SSID to disabledSSID stack
							FilterSSIDFromScan(icommand.GetString("ssid"), true, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE);

							MNDLog.e("MNDLOG_JAVA_WIFI", "OnCommand_connect:- " + "[CDMA_Auth] -Sending Disconnect due to empty credentials");
							CSEvent dresponse = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
							dresponse.SetModule("smwifi"); // Source module
							dresponse.SetSourcingModule("smwifi");
							dresponse.SetOriginalModule("smwifi");
							dresponse.SetCommand("connectionnotify");
							dresponse.SetString("state","disconnected");
							dresponse.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
							dresponse.SetError(3209);
							dresponse.SetErrorString("LAST_PROMPT_ACTIVE,");

							SendEventDelayed(dresponse, 30000);

							MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect - " + "[CDMA_Auth] Exiting");

							return;
						}               
						UserCredentials uc = null;	

						if(m_CredentialProvider != null)
						{
							uc = m_CredentialProvider.retrieveUserCredentials(eType);

						}

						// When there is no credential provider, empty identity and password are
						// written into the command rather than leaving earlier values in place.
						icommand.SetString("identity", (uc==null)?"":uc.getUserID());
						icommand.SetString("s.password", (uc==null)?"":uc.getPassword());

						if(uc != null)
						{
							uc.clearPassword();
						}
					}
					else
					{
						// For a generic customer request the credentials before connecting
						MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
								"[CDMA_Auth] " + "Customer is Genric ");
						CSEvent wifievt = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG);
						wifievt.Copy((CSEvent) icommand, true);
						wifievt.SetModule("MNDUIMonitor");
						wifievt.SetCommand("preconnectcredentialrequested");
						wifievt.SetString("ssid", icommand.GetString("ssid")); 
						wifievt.SetString("bssid", icommand.GetString("bssid"));

						wifievt.SetSourcingModule("smwifi");
						wifievt.SetOriginalModule("smwifi");

						MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
								"[CDMA_Auth]." + " Sending " + "'preconnectcredentialrequested' Command " + 
								"for SSID:" + icommand.GetString("ssid"));   
						SendEvent(wifievt);
						return;
					}
				}

				// Credentials provided through the POST_WIFI_CREDENTIALS API
				if (sPhase2authmode.equalsIgnoreCase("4") || sWISPRCredentialMode.equalsIgnoreCase("4"))
				{
					UserCredentials uc = null;

					if(m_CredentialProvider != null)
					{
						uc = m_CredentialProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API);
					}

					String sUserID = (uc == null) ? null : uc.getUserID();
					String sPassword = (uc == null) ? null : uc.getPassword();

					if(uc != null)
					{
						uc.clearPassword();
					}

					if (TextUtils.isEmpty(sPassword) || TextUtils.isEmpty(sUserID))
					{
						MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
								"[POST_WIFI_CREDENTIALS] " + "Filtering " + ssid + " as the credentials are empty");

						FilterAllCarrierProfilesUsingAPICredentials(false, "OnCommand_connect, No Credetials ..");

						// While the CM is suspended, the delayed disconnect is not sent. The
						// login-failed intent below is sent in both cases.
						if (!Boolean.valueOf(PolicyOverrides.GetInstance().getCMSuspended()))
						{
							MNDLog.w("MNDLOG_JAVA_WIFI", "OnCommand_connect:- " + "[POST_WIFI_CREDENTIALS] -Sending Disconnect due to empty credentials.");
							CSEvent dresponse = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
							dresponse.SetModule("smwifi"); // Source module
							dresponse.SetSourcingModule("smwifi");
							dresponse.SetOriginalModule("smwifi");
							dresponse.SetCommand("connectionnotify");
							dresponse.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
							dresponse.SetString("state", "disconnected");
							dresponse.SetError(3232);
							dresponse.SetErrorString("No credentials available,");

							// ssid and bssid are re-read from the command and null-normalised,
							// replacing the locals for the event and the last-associated fields.
							ssid = icommand.GetString("ssid");
							if (ssid == null)
								ssid = "";
							bssid = icommand.GetString("bssid");
							if (bssid == null)
								bssid = "";
							dresponse.SetString("ssid", ssid);
							dresponse.SetString("bssid", bssid);

							MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][NWD_1217] ssid=" + ssid + ", bssid=" + bssid);

							// Set last associated network details
							m_lastAssociatedSSID = ssid;
							m_lastAssociatedBSSID = bssid;
							MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2371][NWD_1766][OnCommand_connected_helper][4] m_lastAssociatedSSID=" + m_lastAssociatedSSID + ", m_lastAssociatedBSSID=" + m_lastAssociatedBSSID);

							MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1217] OnCommand_connect:- " +
									"[POST_WIFI_CREDENTIALS] - " +
									"Updating m_lastAssociatedSSID=" + m_lastAssociatedSSID + ", "
									+ "m_lastAssociatedBSSID=" + m_lastAssociatedBSSID);

							dresponse.SetBool("manufactured", true);
							dresponse.SetInt("manufactured_reason", 100);
							SendEventDelayed(dresponse, 3000);
						}

						SendLoginFailedIntent("OnCommand_connect", true, NetWiseConstants.LoginFailedErorCode.LOGIN_FAILED_REASON_CREDS_EMPTY);

						MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect - " + "[POST_WIFI_CREDENTIALS] Exiting");
						return;
					}

					icommand.SetString("s.password", sPassword);
					icommand.SetString("identity", sUserID);
				}

				// Simulated EAP-SIM profile creation, disabled
				if (Boolean.valueOf(false))
				{
					MNDLog.v("MNDLOG_JAVA_WIFI", "_TRUSTED_WIFI: Simulating the Profile Creation for EAP TYPE ");
					sSecurity = "wpa2aes";
					String sIdentity2 = "1310260123456789";
					String realm = "wlan.mnc260.mcc310.3gppnetwork.org";
					icommand.SetString("realm", realm);
					icommand.SetString("identity", sIdentity2);
					icommand.SetString("eaptype", "SIM");
					icommand.SetString("pin", "");
					icommand.SetBool("enable_fast_reauth", false);
					icommand.SetBool("enable_pseudonym", false);
					icommand.SetBool("enable_result_indication", false);
					icommand.SetBool("graceful_downgrade", true);
					icommand.SetBool("enable_checkcodes", false);
					icommand.SetBool("append_domain_all_ids", false);
					icommand.SetBool("fullimsi", true);
				}

				// Simulated PEAP profile creation, disabled
				if (Boolean.valueOf(false))
				{
					sSecurity = "wpa2aes";
					icommand.SetString("eaptype", "peap");
					icommand.SetString("phase2authenticationtype", "mschapv2");
					icommand.SetString("identity", "\"\"");
					icommand.SetString("s.password", "\"\"");
				}

				// security protocols
				if (sSecurity != null && sSecurity.length() > 0) 
				{
					MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +
							"[CDMA_Auth]" +
							"security: " + sSecurity);

					// All four PSK variants get the same mixed configuration, with WPA and RSN
					// plus TKIP and CCMP. One profile therefore covers either cipher the access
					// point offers.
					if (sSecurity.contentEquals("wpa2aespsk") 
							|| sSecurity.contentEquals("wpatkippsk")
							|| sSecurity.contentEquals("wpaaespsk") 
							|| sSecurity.contentEquals("wpa2tkippsk")) 
					{
						wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
						wifiConfig.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.TKIP);
						wifiConfig.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.CCMP);
						wifiConfig.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.WPA_PSK);
						wifiConfig.allowedPairwiseCiphers
						.set(WifiConfiguration.PairwiseCipher.CCMP);
						wifiConfig.allowedPairwiseCiphers
						.set(WifiConfiguration.PairwiseCipher.TKIP);
						wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
						wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
					} 
					else if (sSecurity.contentEquals("wepopen")) 
					{
						wifiConfig.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.NONE);
						wifiConfig.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);
						wifiConfig.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.SHARED);
						wifiConfig.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.WEP104);
						wifiConfig.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.WEP40);
					} 
					else if (sSecurity.contentEquals("wepshared")) 
					{
						wifiConfig.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.NONE);
						wifiConfig.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);
						wifiConfig.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.SHARED);
						wifiConfig.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.WEP104);
						wifiConfig.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.WEP40);
					} 
					else if (sSecurity.contentEquals("nosecurity")) 
					{
						wifiConfig.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.NONE);
						wifiConfig.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);
					}
					else
					{
						// Any security value not matched above is handed over as an EAP type.
						// Unknown strings therefore reach CreateEAPProfile.
						MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "Executing CreateEAPProfile for Generic");	
						CreateEAPProfile(sSecurity, icommand, wifiConfig ) ;
					}
				}

				// Tracks if the profile is successfully added (or) updated
				Boolean bSaveProifleAPISucceeded = true;

				MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- " + "Profile created for Connect");

				// Find a matching configured network
				String sFoundSSID="";
				if(wifimanager!= null)
				{
					final List<WifiConfiguration> networklist = getConfiguredNetworks(wifimanager);
					if(networklist != null)
					{
						for(int n=0; n<networklist.size(); n++)
						{  
							// Examine each configured network

							if(sCmdSSID.contentEquals(networklist.get(n).SSID))
							{
								MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "Found matching configuration: " + networklist.get(n).toString() ); 
								MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect" + 
										" allowedKeyManagement: " + wifiConfig.allowedKeyManagement.toString() + " : " + networklist.get(n).allowedKeyManagement.toString()); 
								MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect" + 
										" allowedAuthAlgorithms: " + wifiConfig.allowedAuthAlgorithms.toString() + " : " + networklist.get(n).allowedAuthAlgorithms.toString());		
							}

							if(sCmdSSID.contentEquals(networklist.get(n).SSID) && 
									wifiConfig.allowedKeyManagement.intersects(networklist.get(n).allowedKeyManagement) && 
									wifiConfig.allowedAuthAlgorithms.intersects(networklist.get(n).allowedAuthAlgorithms) )
							{
								final int nNetworkID = networklist.get(n).networkId;							
								sFoundSSID = networklist.get(n).SSID;

								// An empty configured SSID is shown as "EMPTY" in logs and in
								// residual-profile evaluation.
								if(sFoundSSID != null && sFoundSSID.length() == 0)
								{
									sFoundSSID = "EMPTY";
								}

								bFoundConfiguredNewtork =true;

								// Carrying the existing id makes updateNetwork modify that profile
								// instead of creating a new one.
								wifiConfig.networkId = nNetworkID;

								MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "Found matching configuration:\n" + networklist.get(n).toString() ); 
								break;							
							}
						}					
					}
					else
					{
						MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "networklist == null" ); 
					}	
				}
				else
				{
					MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "wifimanager == null" ); 
				}

				String cmdProfileName="";

				// cmdProfileName stays empty unless BSSID connectivity applies; it is used only in
				// the debug toast.
				if(!TextUtils.isEmpty(sBSSID) && ShouldUseBSSIDConnectivity(sCmdSSID))
				{
					cmdProfileName=sCmdSSID +"::" +sCmdBSSID;

					bStartTrackingBSSIDCapability=true;

					MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_8499] " +"bStartTrackingBSSIDCapability == true" + " for " + cmdProfileName);
				}

				// Update the configured network, or add a new one if not already configured
				if(bFoundConfiguredNewtork)
				{
					Integer newNetworkID = -1;

					MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "Configured Network Found" );            	


					MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][CalculateHighestPriority][1] Executing..");
					// Priority is recomputed on every connect. The previous highest value is kept
					// whenever it changes.
					wifiConfig.priority = CalculateHighestPriority(wifimanager);

					if(m_nHighestPriority != wifiConfig.priority)
					{
						MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_6801][MNDPM][OnCommand_connect][0]-" 
								+ " m_nPrevHighestPriority: " + m_nPrevHighestPriority
								+ ",m_nHighestPriority:" + m_nHighestPriority);
						m_nPrevHighestPriority    = m_nHighestPriority;
						m_nHighestPriority        = wifiConfig.priority;
						MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_6801][MNDPM][OnCommand_connect][1]-" 
								+ " m_nPrevHighestPriority: " + m_nPrevHighestPriority
								+ ",m_nHighestPriority:" + m_nHighestPriority);        		
					}

					newNetworkID = updateNetwork(wifimanager, wifiConfig);

					if (newNetworkID != -1) 
					{ 
						MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- " + "wifimanager.updateNetwork(wifiConfig) - SUCCESS!");

						Boolean bDisableOthers = false;

						// Other networks are disabled only in Active mode with the
						// temporary-disable flag set.
						if (m_OperationMode.compareToIgnoreCase("Active") == 0 && m_bTempDisableProfilesOnConnectivityAction)
						{
							bDisableOthers = true;
						}

						CheckActivate5gMode(sCmdSSID, "OnCommand_connect 2");

						Boolean bRet = false;
						bRet = enableNetwork(wifimanager, newNetworkID, bDisableOthers);

						if (bRet) 
						{
							// Reassociate or reconnect is issued only for the "connect" command;
							// other commands just update and enable the profile.
							if (icommand.GetCommand().compareToIgnoreCase("connect") == 0) 
							{
								m_service.ToastMessage("WIFI Connect cmd for " + cmdProfileName, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);

								if ( require_WifiManager_reassociate_method() )
								{
									MNDLog.v("MNDLOG_JAVA_WIFI", "[MND-8180] OnCommand_connect:- "  + "Executing reassociate for "
											+ " the policy profile. bFoundConfiguredNewtork = " + bFoundConfiguredNewtork+ " newNetworkID: " + newNetworkID ); 

									wifimanager.reassociate();
								}
								else
								{
									MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "Executing reconnect for "
											+ " the policy profile. bFoundConfiguredNewtork = " + bFoundConfiguredNewtork+ " newNetworkID: " + newNetworkID ); 

									wifimanager.reconnect();
								}
							}							
						} 
						else 
						{
							// Residual carrier profile management
							DetectAndProcessResidualProfiles();
							EvaluateResidualCarrierProfiles(sFoundSSID);

							MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "MNDPM_Android_API_Failed wifimanager.enableNetwork(newNetworkID) - FAILED!"+ " for SSID = " + sFoundSSID   + " newNetworkID: " + newNetworkID );
						}	

						// DISABLE_ENABLE_ALL_USER_PROFILES
						if (false == m_handler.hasMessages(24)) 
						{
							MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "Executing DisableAndEnableAllUserProfiles for 7000ms");

							m_handler.sendEmptyMessageDelayed(24,  7000L);
						}                  
					} 
					else 
					{	
						MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "MNDPM_Android_API_Failed wifimanager.updateNetwork(wifiConfig) - FAILED!"+ " for SSID = " + sFoundSSID   + " newNetworkID: " + newNetworkID );

						boolean bResidualProfileListUpdated =DetectAndProcessResidualProfiles();
						EvaluateResidualCarrierProfiles(sFoundSSID);

						// Residual carrier profiles are filtered only if nothing was updated in
						// the residual list, residual management is off, and the API level is 23
						// or higher.
						if( !bResidualProfileListUpdated && !m_policySettingsEngine.m_bEnableResidualProfileMgmt && android.os.Build.VERSION.SDK_INT >= 23)
						{
							MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-2796] " + "OnCommand_connect - " + "UpdateNetwork Failed...Start Filtering Residual Profiles. SSID: " + sFoundSSID);                        
							FilterAllResidualCarrierProfiles(icommand.GetString("ssid")); 
						}
					} 
				}
				else 
				{	
					int nManagedNetworkid = -1;

					//not configured, add nw
					wifiConfig.SSID = sCmdSSID;
					wifiConfig.status = WifiConfiguration.Status.ENABLED;

					// Use the highest priority for this new wifi profile from policy.
					MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "[MND_6801][CalculateHighestPriority][2] Executing..");
					wifiConfig.priority = CalculateHighestPriority(wifimanager);

					if(m_nHighestPriority != wifiConfig.priority)
					{
						MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_6801][MNDPM][OnCommand_connect][0]-" 
								+ " m_nPrevHighestPriority: " + m_nPrevHighestPriority
								+ ",m_nHighestPriority:" + m_nHighestPriority);
						m_nPrevHighestPriority    = m_nHighestPriority;
						m_nHighestPriority        = wifiConfig.priority;
						MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_6801][MNDPM][OnCommand_connect][1]-" 
								+ " m_nPrevHighestPriority: " + m_nPrevHighestPriority
								+ ",m_nHighestPriority:" + m_nHighestPriority);        		
					}

					wifiConfig.hiddenSSID = false;

					// Handling NWD_ADDED_PROFILE_TO_CONFIG_STORE message.
					if (icommand.GetCommand().compareToIgnoreCase("connect") == 0) 
					{
						//Remove previously posted NWD_ADDED_PROFILE_TO_CONFIG_STORE, which is not yet handled.
						if (m_handler.hasMessages(116)) 
						{						
							m_handler.removeMessages(116);
							MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect() " + "Found existing NWD_ADDED_PROFILE_TO_CONFIG_STORE message in queue. Removing and reposting...");                     
						}
						MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "Calling wifimanager.addNetwork(wifiConfig)" + " - Posting" + " NWD_ADDED_PROFILE_TO_CONFIG_STORE with " + "5s delay");                     
						m_handler.sendEmptyMessageDelayed(116,5000L);
					}
					nManagedNetworkid = addNetwork(wifimanager, wifiConfig);

					if (nManagedNetworkid != -1) 
					{ 
						MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- " + "wifimanager.addNetwork(wifiConfig) - SUCCESS!");

						if (icommand.GetCommand().compareToIgnoreCase("connect") == 0) {								

							// carrier_profiles is a pipe-delimited list that only grows by
							// appending. It starts as "|", and adding the quoted SSID "MyNet"
							// gives ||"MyNet"|. The same SSID added twice appears twice. The lock
							// serialises this read-modify-write against other holders of
							// m_carrierProfilesIntentLock in this process.
							synchronized (m_carrierProfilesIntentLock) { 

								SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
									
								String profiles = prefs.getString("carrier_profiles", "|");

								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("carrier_profiles", profiles + "|" + sCmdSSID + "|");
								editor.commit();

								MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "[RemoveCarrierProfiles (input)]Updating sharedpreference for " + "carrier_profiles" + " SSID is " + sCmdSSID);

								PrintCarrierProfilesFromSharedPreference("[OnCommand_connect]");
							}
						}
						else
						{
							MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "[RemoveCarrierProfiles (input)] Skipping " + " sharedpreference for " + "carrier_profiles" + " SSID is " + sCmdSSID);
						}

						Boolean bDisableOthers = false;

						if (m_OperationMode.compareToIgnoreCase("Active") == 0 && m_bTempDisableProfilesOnConnectivityAction)
						{
							bDisableOthers = true;
						}

						CheckActivate5gMode(sCmdSSID, "OnCommand_connect 3");

						// The configuration is saved before enabling so the BSSID-pinned profile
						// is stored when enforcement starts. The tracked BSSID is kept without
						// enclosing quotes.
						if(bStartTrackingBSSIDCapability) 
						{
							saveConfiguration(wifimanager);

							MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "[MND_8499] Updating" + " m_sBSSIDSelectedForTrackingBSSIDConnectivity " + "to " + bssid);
							m_sBSSIDSelectedForTrackingBSSIDConnectivity = UtilityFuncs.removeEnclosingQuotes(bssid);
							
							CheckEnforceBSSIDWifiConfig("Connect");
						}

						Boolean bRet = false;

						bRet = enableNetwork(wifimanager, nManagedNetworkid, bDisableOthers);

						if (bRet) 
						{
							// Recorded only when enabling succeeds, and the configuration is saved
							// again at that point.
							m_bCarrierProfileAdded = true;
							MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "Executing saveConfiguration() for  the policy profile. m_bCarrierProfileAdded = " + m_bCarrierProfileAdded ); 		 
							saveConfiguration(wifimanager);

							if(bStartTrackingBSSIDCapability)
							{
								CheckEnforceBSSIDWifiConfig("Connect2");                         
							}

							// Issue re-associate so that the OS uses the highest prioritized profile to connect
							if (icommand.GetCommand().compareToIgnoreCase("connect") == 0) {
								m_service.ToastMessage("WIFI Connect cmd for " + cmdProfileName, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);

								if ( require_WifiManager_reassociate_method() )
								{

									MNDLog.v("MNDLOG_JAVA_WIFI", "[MND-8180] OnCommand_connect:- "  + "Executing reassociate for "
											+ " the policy profile. bFoundConfiguredNewtork = " + bFoundConfiguredNewtork ); 

									wifimanager.reassociate();
								}
								else
								{
									MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "Executing reconnect for "
											+ " the policy profile. bFoundConfiguredNewtork = " + bFoundConfiguredNewtork ); 

									wifimanager.reconnect();
								}
							}
						} 
						else 
						{
							MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect -  " + "MNDPM_Android_API_Failed wifimanager.enableNetwork(newNetworkID) - FAILED!"+ " for SSID = " + sCmdSSID  );
						}
						
						// DISABLE_ENABLE_ALL_USER_PROFILES
						if (false == m_handler.hasMessages(24)) 
						{
							MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + "Executing DisableAndEnableAllUserProfiles for 7000ms");
							m_handler.sendEmptyMessageDelayed(24,  7000L);
						}	

					}
					else 
					{
						bSaveProifleAPISucceeded = false;

						MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_connect - " + "wifimanager.addNetwork(wifiConfig) - FAILED!");

						m_handler.removeMessages(116);

						// Profiles using credentials from the POST_WIFI_CREDENTIALS API
						if (m_listPOST_WIFI_CREDENTIALS_SSIDs.contains(icommand.GetString("ssid")))
						{
							// The EAP credentials are kept in the KeyStore, which needs a secure keyguard
							if (wifiConfig.enterpriseConfig.getCaCertificate() != null 
									&& !NWDKeyStore.isKeyguardSecure(m_context))
							{
								m_bDetectedKeyGuardLocked = true;

								// The scan filtering and NETWORK_REMOVED events are limited to API
								// 23 and below. The disconnect event and the KEYSTORE_LOCKED
								// broadcast are sent on every release.
								if(Build.VERSION.SDK_INT <= 23)
								{
									MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect - " +"[POST_WIFI_CREDENTIALS] " + "Filtering " + ssid + " as " + "addNetwork failed (keystore is locked)");							
									FilterSSIDFromScan(ssid, false, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_CRDENTIAL_STORE_LOCKED);

									// Trigger the Network removed event
									Boolean bFoudRequestedBSSID=false;

									List<ScanResult> rawnetworklist = getScanResults(wifimanager);
									if(rawnetworklist != null)
									{
										for (ScanResult sr : rawnetworklist) 
										{	
											// The SSID compare ignores case and uses the unquoted
											// command SSID against ScanResult.SSID. Every matching
											// BSSID is reported removed, not only the requested
											// one.
											if(ssid.compareToIgnoreCase(sr.SSID) == 0)
											{
												MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] " + "Sending NETWORK_REMOVED, ssid=" + sr.SSID + " bssid=" +sr.BSSID);
												SendEvent_Network_Removed(sr.SSID, sr.BSSID, 11);

												if((bssid != null) && (bssid.compareToIgnoreCase(sr.BSSID) == 0) )
												{
													bFoudRequestedBSSID=true;
												}
											}
										}
									}
									else
									{
										// null marks "no scan list", which suppresses the extra
										// event below. false means the list was read but the
										// requested BSSID was not in it.
										bFoudRequestedBSSID=null;
									}

									if((bFoudRequestedBSSID!=null) && (bFoudRequestedBSSID==false))
									{
										// Send a network removed event for the requested BSSID as well
										MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] " + "Sending NETWORK_REMOVED, ssid=" + ssid + " bssid=" + bssid + " Removing requested bssid__"+ bFoudRequestedBSSID);
										SendEvent_Network_Removed(ssid, bssid, 12);
									}

								}

								MNDLog.w("MNDLOG_JAVA_WIFI", "OnCommand_connect:- " + "[NWD_1372][POST_WIFI_CREDENTIALS] -Sending Disconnect due to addNetwork failed (keystore is locked)");
								CSEvent dresponse = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
								dresponse.SetModule("smwifi"); // Source module
								dresponse.SetSourcingModule("smwifi");
								dresponse.SetOriginalModule("smwifi");
								dresponse.SetCommand("connectionnotify");
								dresponse.SetString("state", "disconnected");
								dresponse.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
								dresponse.SetError(3233);
								dresponse.SetErrorString("SMWIFI_ENGINE_ERROR_ANDROID_KEY_STORE_LOCKED");

								// Set correct bssid and ssid for last associated network.
								dresponse.SetString("ssid", ssid);
								dresponse.SetString("bssid", bssid);

								MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1522] ssid=" + ssid + ", bssid=" + bssid);

								// Set last associated network details.
								m_lastAssociatedSSID = ssid;
								m_lastAssociatedBSSID = bssid;

								MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1522] OnCommand_connect:- " +
										"[POST_WIFI_CREDENTIALS] - " +
										"Updating m_lastAssociatedSSID=" + m_lastAssociatedSSID + ", "
										+ "m_lastAssociatedBSSID=" + m_lastAssociatedBSSID);

	                            dresponse.SetBool("manufactured", true);
								dresponse.SetInt("manufactured_reason", 101);
								SendEventDelayed(dresponse, 3000);

								// The action is the app's package name plus ".KEYSTORE_LOCKED", so
								// only this package's receivers match it.
								Intent notificationintent = new Intent();
								notificationintent
								.setAction(m_service.getPackageName()+".KEYSTORE_LOCKED");
								UtilityFuncs.SendBroadcast(m_service, notificationintent);

								MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect - " + "[POST_WIFI_CREDENTIALS] Exiting");
								return;
							}               
							if(!m_policySettingsEngine.m_bEnableResidualProfileMgmt && android.os.Build.VERSION.SDK_INT >= 23)
							{
								MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-2796] " + "OnCommand_connect - " + "AddNetwork Failed...Start Filtering Residual Profiles. SSID: " + icommand.GetString("ssid"));                        
								FilterAllResidualCarrierProfiles(icommand.GetString("ssid")); 
							}	                     
						}                    				
					}
				}

				// bSaveProifleAPISucceeded turns false only when addNetwork fails. Failures of
				// updateNetwork or enableNetwork still lead to the 30 s connected check.
				if(bSaveProifleAPISucceeded == true)
				{
					// Start the connection timeout.
					if (!m_handler.hasMessages(9)) 
					{
						MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + " Posting " + " CHECK_CONNECTED_STATUS(30000) for a profile defined in policy" );
						send_CHECK_CONNECTED_STATUS(30000);
					}
				}
				else
				{	// Check for disconnect after 30 seconds if nw save/enable profile FAILED
					MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- "  + " Posting " + " CHECK_DISCONNECTED_STATUS(30000) for a profile defined in policy. bSaveProifleAPISucceeded is "+ bSaveProifleAPISucceeded );
					// Unlike CHECK_CONNECTED_STATUS, this delayed message is not deduplicated.
					// Repeated addNetwork failures queue one check each. arg1 carries the error
					// code for the handler.
					Message msg = new Message();
					msg.arg1 = 3230;
					msg.what = 10; // CHECK_DISCONNECTED_STATUS
					m_handler.sendMessageDelayed(msg, 30000L);
				}
			}

			// Runs after both the user-profile and policy paths, but not after any early return.
			if(IsUserProfileModeEnabled())
			{
				MNDLog.i("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT  executing RepopulateUserProfilesCache on connect command" 
						);
				RepopulateUserProfilesCache();
			}

			if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled() )
			{
				MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- Executing SendAnalyticsDebugEvent for reason code 103"  );
			}
			SendAnalyticsDebugEvent("connectivity", sCmdSSID, sCmdBSSID, "executed connect command", 103);
		}

		// Logged after the lock is released, and not reached by early returns.
		MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_connect:- " + "[MNDPM] " + "EXIT");         
	}
}
