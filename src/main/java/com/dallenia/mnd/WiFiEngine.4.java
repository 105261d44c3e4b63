package com.dallenia.mnd;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.db.MNDTableBlacklist;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WiFiEngine extends ConnectivityEngine implements
		HttpRedirectChecker.ResultHandler {

	private WifiManager m_WifiManager;

	private Boolean m_bAdaptorFSMInitialized = false;

	private BlacklistEngine m_blacklistEngine = null;
	/**
	 * Shared cache of saved configurations. Readers lock the map and copy its values, so the copy
	 * is iterated without holding the lock.
	 */
	Map<Integer, WifiConfiguration> m_listsavedwificonfiguration  = null;

	/**
	 * Parses the command name from the ISEvent and invokes the matching
	 * OnCommand_<name>(ISEvent, ISEvent) handler by reflection.
	 * 
	 * @param command
	 *            ISEvent command
	 * @param response
	 *            ISEvent response
	 * @return the response
	 */
	@Override
	public ISEvent ProcessCommand(ISEvent command, ISEvent response) {
		String sCommand = "" ;
		Boolean bHandleExceptionOccured = false ;
		String sExceptionMessage  = "" ;
		String sExceptionType = "" ;
		try {
					
			sCommand = command.GetCommand();
			// commands containing '-' carry one or two prefix characters
			if (sCommand.contains("-"))
			{
				
				// Drops the first character, and a second one if a '-' is still present, e.g.
				// "--getdevices" becomes "getdevices". Names with a '-' past the second character
				// lose only their first two characters.
				sCommand = sCommand.substring(1);
				if (sCommand.contains("-"))
				{
					sCommand = sCommand.substring(1);	
				}
			}
			
					
			// While an NWD API operation is in progress, every command is acknowledged with no
			// error but never dispatched, so its handler does not run.
			if(true == IsNWDAPIOperationInProgress(m_context))
			{
				MNDLog.v("MNDLOG_JAVA_WIFI","[MNDLOG_JAVA_SDKAPI] Recieved Command: " + sCommand + 
						" IsNWDAPIOperationInProgress = true . No Action taken");
				response.SetError(0); // no error 
			}
			else
			{
				MNDLog.v("MNDLOG_JAVA_WIFI","Recieved Command: " + sCommand + " m_bAdaptorFSMInitialized = " + m_bAdaptorFSMInitialized);
				// getMethod only finds public methods, so a handler must be public, named
				// OnCommand_<name> and take (ISEvent, ISEvent). An unknown command raises
				// NoSuchMethodException and goes through the restart path below.
				Method myCommandHandler = this.getClass().getMethod(
								"OnCommand_" + sCommand, ISEvent.class,
								ISEvent.class);
				// Set before the call so the handler can overwrite the error code; the command
				// name is written back only when the handler returns normally.
				response.SetError(0); // no error
				myCommandHandler.invoke(this, command, response);
				response.SetCommand(sCommand);
			}

		} 
		catch (SecurityException e) 
		{
			e.printStackTrace();
			sExceptionMessage  = e.getMessage() ;
			sExceptionType = e.toString() ;
			bHandleExceptionOccured = true ;
			MNDLog.v("MNDLOG_JAVA_WIFI","Handling SecurityException thrown while processing command: " +  MNDLog.GetExceptionMessage(e) );
		} 
		catch (NoSuchMethodException e) 
		{
			sExceptionMessage  = e.getMessage() ;
			sExceptionType = e.toString() ;
			bHandleExceptionOccured = true ;
			MNDLog.v("MNDLOG_JAVA_WIFI","Handling NoSuchMethodException thrown while processing command: " +  MNDLog.GetExceptionMessage(e) );
		} 
		catch (IllegalArgumentException e) {
			e.printStackTrace();
			sExceptionMessage  = e.getMessage() ;
			sExceptionType = e.toString() ;
			bHandleExceptionOccured = true ;
			MNDLog.v("MNDLOG_JAVA_WIFI","Handling IllegalArgumentException thrown while processing command: " +  MNDLog.GetExceptionMessage(e) );
		} 
		catch (IllegalAccessException e) 
		{
			e.printStackTrace();
			sExceptionMessage  = e.getMessage() ;
			sExceptionType = e.toString() ;
			bHandleExceptionOccured = true ;
			MNDLog.v("MNDLOG_JAVA_WIFI","Handling IllegalAccessException thrown while processing command: " +  MNDLog.GetExceptionMessage(e) );
		} 
		catch (InvocationTargetException e) 
		{
			e.printStackTrace();
			sExceptionMessage  = e.getMessage() ;
			sExceptionType = e.toString() ;
			
			// Prefer the handler's own exception over the reflection wrapper, so the toast text
			// and the restart reason name the real failure.
			Throwable te = e.getTargetException();
			if (te != null)
			{
				te.printStackTrace();
				sExceptionMessage = te.getMessage();
				sExceptionType = te.toString() ;
			}
			
					bHandleExceptionOccured = true ;
					MNDLog.v("MNDLOG_JAVA_WIFI",
							"Handling InvocationTargetException thrown while processing command: " + MNDLog.GetExceptionMessage(e) );
		}
		finally
		{
			// Runs only when one of the caught exceptions was handled. A failed "getdevices" still
			// marks the adaptor FSM initialized, and every failure ends in a delayed service
			// restart tagged with the exception type.
			if (bHandleExceptionOccured == true)
			{
				if ( sCommand.compareTo("getdevices") == 0 )
				{
					m_bAdaptorFSMInitialized = true; 
				}
				MNDLog.v("MNDLOG_JAVA_WIFI",
						"Handling exception thrown while processing command: " + sExceptionMessage + " m_bAdaptorFSMInitialized = " + m_bAdaptorFSMInitialized );
				m_service.ToastMessage(sExceptionMessage, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
				MNDLog.v("MNDLOG_JAVA_WIFI",
						"QualifiedRestartServiceDelayed: -WIFIEngine.ProcessCommand. Executing QualifiedRestartServiceDelayed" );
				QualifiedRestartServiceDelayed(true,"Exception."+sExceptionType);	
			}
		}
		// Reached after normal completion or a handled exception. An exception not caught above
		// leaves the method before this line.
		command.finalize();
		return response;
	}

	/**
	 * Never returns null: on no match it returns a placeholder with empty SSID and BSSID and
	 * networkId -1. A match needs both lookups to agree on networkId and on the SSID instance,
	 * since SSID is compared with ==.
	 */
	private WifiConfiguration FindBySSIDAndNetworkIDFromUserProfileMap(String givenSSID  , int network_id) {
		MNDLog.i("MNDLOG_JAVA_WIFI","_USRPROFILESUPPORT:- Handling Search Request for SSID " + givenSSID + "network_id " + network_id + " In FindBySSIDAndNetworkIDFromUserProfileMap");
		WifiConfiguration wifiConfigforgivennetworkid = null;
		WifiConfiguration  wifiConfigforgivennetworkidAndSSID = new WifiConfiguration();
		wifiConfigforgivennetworkidAndSSID.BSSID = "";
		wifiConfigforgivennetworkidAndSSID.SSID = "";
		wifiConfigforgivennetworkidAndSSID.networkId = -1;
		Boolean bfound = false;
		try
		{
			wifiConfigforgivennetworkid = FindByNetworkIdFromUserProfileMap(network_id,null);
			WifiConfiguration wifiConfigforgivenSSID  = FindBySSIDFromUserProfileMap(givenSSID,null);
			if((wifiConfigforgivenSSID.SSID == wifiConfigforgivennetworkid.SSID) && (wifiConfigforgivenSSID.networkId == wifiConfigforgivennetworkid.networkId))
			{
				wifiConfigforgivennetworkidAndSSID = wifiConfigforgivenSSID;
				bfound = true;
			}
		}
		catch (NullPointerException e) 
		{
			MNDLog.i("MNDLOG_JAVA_WIFI","_USRPROFILESUPPORT:- FindBySSIDFromUserProfileMap:- Exception from  FindBySSIDFromUserProfileMap :- " + MNDLog.GetExceptionMessage(e));
			throw e;
		}
		if(bfound == false)
			MNDLog.i("MNDLOG_JAVA_WIFI","_USRPROFILESUPPORT:- FindBySSIDFromUserProfileMap:- could not found the network for SSID = "+ givenSSID);
		return wifiConfigforgivennetworkidAndSSID;
	
	}

	/**
	 * A list passed in takes precedence over the cache. With neither, or with network_id -1, the
	 * placeholder (networkId -1) is returned. The first entry with the id wins. A
	 * NullPointerException is logged and rethrown.
	 */
	private WifiConfiguration  FindByNetworkIdFromUserProfileMap(int network_id,List<WifiConfiguration> listgivenwificonfiguration) {
		
		MNDLog.i("MNDLOG_JAVA_WIFI","_USRPROFILESUPPORT:- Handling Search Request for network_id " + network_id + " In FindByNetworkIdFromUserProfileMap");
		
		WifiConfiguration  wifiConfigforgivennetworkid = new WifiConfiguration();
		wifiConfigforgivennetworkid.BSSID = "";
		wifiConfigforgivennetworkid.SSID = "";
		wifiConfigforgivennetworkid.networkId = -1;
		
		Iterator <WifiConfiguration> it = null;
		List<WifiConfiguration> listwificonfiguration = null;
		Boolean bfound = false;
		try
		{
			if(listgivenwificonfiguration != null )
			{
				listwificonfiguration = listgivenwificonfiguration;
				it = listwificonfiguration.iterator();
			}
			else if (m_listsavedwificonfiguration != null )
			{
				MNDLog.i("MNDLOG_JAVA_WIFI","_USRPROFILESUPPORT:- using  m_listsavedwificonfiguration cache to look for network_id " + network_id + " In FindByNetworkIdFromUserProfileMap");
				synchronized(m_listsavedwificonfiguration) {
					listwificonfiguration = new ArrayList<WifiConfiguration>(  m_listsavedwificonfiguration.values()); 

				}
				it = listwificonfiguration.iterator();
			}  
			
			if(network_id != -1 )
			{
				// loop and find the network_id from the collected data
				if( null != listwificonfiguration)
				{
					while(it.hasNext())
					{
						WifiConfiguration wifiConfig = it.next();
						if(wifiConfig.networkId == network_id)
						{
							MNDLog.i("MNDLOG_JAVA_WIFI","_USRPROFILESUPPORT:- using  found matching id for  network_id " + network_id + " In FindByNetworkIdFromUserProfileMap");
							wifiConfigforgivennetworkid = wifiConfig;
							bfound = true;
							break;
						}
					}
				}
			}
		} 
		catch (NullPointerException e) 
		{
				MNDLog.i("MNDLOG_JAVA_WIFI","_USRPROFILESUPPORT:- FindByNetworkIdFromUserProfileMap:- Exception from  FindByNetworkIdFromUserProfileMap:- " + MNDLog.GetExceptionMessage(e));
				throw e;
		}
		
		if(bfound == false)
			MNDLog.i("MNDLOG_JAVA_WIFI","_USRPROFILESUPPORT:- FindByNetworkIdFromUserProfileMap:- could not found the network for ID = "+network_id);
		return wifiConfigforgivennetworkid;
	
	}
	/**
	 * Case-insensitive, first match wins, and entries with a null SSID are skipped. A null or
	 * empty givenSSID returns the placeholder. The caller must pass the SSID in the same form as
	 * the stored configurations, quotes included.
	 */
	private WifiConfiguration FindBySSIDFromUserProfileMap(String givenSSID,List<WifiConfiguration> listgivenwificonfiguration) {
	
		
		WifiConfiguration  wifiConfigforgivennetworkid = new WifiConfiguration();
		wifiConfigforgivennetworkid.BSSID = "";
		wifiConfigforgivennetworkid.SSID = "";
		wifiConfigforgivennetworkid.networkId = -1;
		
		Collection <WifiConfiguration > listwificonfiguration     = new ArrayList<WifiConfiguration>();
		
		if(listgivenwificonfiguration != null )
			listwificonfiguration = listgivenwificonfiguration;
		else if (m_listsavedwificonfiguration != null )
		{
				synchronized(m_listsavedwificonfiguration) {
					listwificonfiguration = new ArrayList<WifiConfiguration>(  m_listsavedwificonfiguration.values()); 
				}
		}  
		
		Boolean bfound = false;
		try
		{
			// loop and find the SSID from the collected data
			if(givenSSID!=null && !givenSSID.isEmpty() && listwificonfiguration != null)
			{
				
				synchronized(listwificonfiguration) {
					for (WifiConfiguration wifiConfig: listwificonfiguration){
						if(wifiConfig.SSID!= null)
							if(wifiConfig.SSID.compareToIgnoreCase(givenSSID) == 0)
							{
								MNDLog.i("MNDLOG_JAVA_WIFI","_USRPROFILESUPPORT:- FindBySSIDFromUserProfileMap:- found the network for SSID = "+ givenSSID);
								bfound = true;
								wifiConfigforgivennetworkid = wifiConfig;
								break;
							}
					  }
				}
			}
			
		} 
		catch (NullPointerException e) 
		{
				MNDLog.i("MNDLOG_JAVA_WIFI","_USRPROFILESUPPORT:- 'DisableUserProfile' FindBySSIDFromUserProfileMap:- Exception from  FindBySSIDFromUserProfileMap:- " + MNDLog.GetExceptionMessage(e));
				throw e;
		}
		
		if(bfound == false)
			MNDLog.i("MNDLOG_JAVA_WIFI","_USRPROFILESUPPORT:- 'DisableUserProfile' FindBySSIDFromUserProfileMap:- could not found the network for SSID = "+givenSSID);
		return wifiConfigforgivennetworkid;
	
	}

	
	/**
	 * Disables every configured network whose SSID is on the unexpired blacklist. The result is
	 * the last DisableUserProfile result, true if at least one network was checked and none needed
	 * disabling, and false with no service, no WifiManager, no configured list or an empty one.
	 */
	private  Boolean DisableAllNWDBlacklistedProfiles(Boolean bForceDisable) {
		
		Boolean bOpStatus = false;
		if(m_service == null)
		{
			MNDLog.e("MNDLOG_JAVA_WIFI","[MNDPM] _USRPROFILESUPPORT:- [DisableAllNWDBlacklistedProfiles] m_service == null" );
		}
		else
		{
			WifiManager wifimanager = getWifiManager(m_service);
			if(wifimanager == null)
			{
				MNDLog.e("MNDLOG_JAVA_WIFI","[MNDPM] _USRPROFILESUPPORT:- [DisableAllNWDBlacklistedProfiles] wifimanager == null" );
			}
			else
			{
				int nCurrentNID = -1;	
				String sCurrentSSID = "NULL";
				String sCurrentBSSID = "NULL";
	
				WifiInfo connectionInfo = getConnectionInfo(wifimanager);
				if(connectionInfo !=null)
				{
					nCurrentNID =getConnectionInfo(wifimanager).getNetworkId();
					sCurrentSSID = WiFiEngine.getCurrentSSID(m_service.getApplicationContext());
					sCurrentBSSID = getConnectionInfo(wifimanager).getBSSID();
					// Only used for logging; "NULL" keeps the log line readable.
					if ( sCurrentBSSID == null )
					{
						sCurrentBSSID = "NULL";
					}
				}
				boolean bCurrentnetwork = false;
				SupplicantState supplstate = null ;
				NetworkInfo.DetailedState detailedstate = null;
				if(connectionInfo != null)
				{
					supplstate = connectionInfo.getSupplicantState() ;
					
				}
				if(supplstate!= null)
				{
					detailedstate = WifiInfo.getDetailedStateOf(supplstate);
					bCurrentnetwork = !isDisconnected(detailedstate);
					if ( bCurrentnetwork == true)
					{
						MNDLog.v("MNDLOG_JAVA_WIFI",
							"[MNDPM] _USRPROFILESUPPORT:- [DisableAllNWDBlacklistedProfiles] Current detailedstate = "+ detailedstate.toString()
								+ " bCurrentNetowrk = true" );
					}
					else
					{
						bCurrentnetwork = false;
					}
					// Forcing clears the connected-network flag, and in the loop below it also
					// overrides the current-network and residual-profile exemptions.
					if(bForceDisable == true)
					{
						bCurrentnetwork = false ;
						MNDLog.v("MNDLOG_JAVA_WIFI",
							"[MNDPM] _USRPROFILESUPPORT:- [DisableAllNWDBlacklistedProfiles] Current detailedstate = "+ detailedstate.toString()
								+ " bCurrentNetowrk = "+ true + " as bForceDisable  is " + bForceDisable);
					}
				}
				
				MNDLog.v("MNDLOG_JAVA_WIFI","[MNDPM] _USRPROFILESUPPORT:- [DisableAllNWDBlacklistedProfiles]: CurrentNID = " + nCurrentNID + 
						", CurrentSSID = " + sCurrentSSID + ", CurrentBSSID = " + sCurrentBSSID + ", bCurrentNetowrk = " + bCurrentnetwork  );
					
				List <WifiConfiguration> networklist = getConfiguredNetworks(wifimanager);
				if(networklist != null)
				{
	
					  ArrayList<BlacklistStruct> myList = new ArrayList<BlacklistStruct>();
					  myList = m_blacklistEngine.getCurrentBlacklistedList(MNDTableBlacklist.listSearchType.notYetExpired);
					  int nSize = myList.size();
					  
					  MNDLog.i("MNDLOG_JAVA_WIFI","[MND_6801][QoS_Tracking] " +
			  				"Executed m_blacklistEngine.getCurrentBlacklistedList(listSearchType.notYetExpired) for and returnlist size is " + nSize);
					  for (int n=0 ; n < networklist.size(); n++)
					  {
						  String currSSID = networklist.get(n).SSID;
						  int nNetworkID = networklist.get(n).networkId;
						 
						 
							if(m_blacklistEngine == null){
								bOpStatus = false;
								break;
							}
							else
							{
								bOpStatus = true;
					              
				                if(myList != null && nSize > 0){
				                   for(int i=0;i<nSize;i++){
				                	   String blacklistedSSID = myList.get(i).ssid;
				                       // Blacklist entries hold the bare SSID while configured
				                       // SSIDs are quoted, e.g. Cafe is compared as "Cafe" with
				                       // the quotes.
				                       String ssidtocmopare =  "\"" + blacklistedSSID + "\"" ;
				                       
				                       MNDLog.i("MNDLOG_JAVA_WIFI","[MND_6801][QoS_Tracking] " +
				              	  				"blacklistedSSID:" + ssidtocmopare + ",currSSID:"+currSSID);
				                       if(currSSID.compareToIgnoreCase(ssidtocmopare) == 0)
										{
				                    	   boolean bDisable = true;
				                    	   // keep the network the device is currently on
				                    	   if((nCurrentNID != -1 || bCurrentnetwork == true) && nCurrentNID == nNetworkID)
										   {
				                    		   bDisable = false;
										   }
										 
				                    	   // Residual profiles are never disabled unless
				                    	   // bForceDisable is true.
				                    	   if(true == DoesPreferencesContainResidualProfile(blacklistedSSID))
										   {
				                    			MNDLog.i("MNDLOG_JAVA_WIFI","[NWD-2796] [NWD-1295] [QoS_Tracking] Skipping disable " +
				                    					"operation . Residual Profile found. SSID: " + blacklistedSSID );
				                    		   bDisable = false;
										   }
				                    	 	
				                    	   else if (IsProfileFilteredForReason(blacklistedSSID,NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RESIDUAL_PROFILES))
											{ 	
												MNDLog.i("MNDLOG_JAVA_WIFI","[NWD-2796] [NWD-1295] [QoS_Tracking] Skipping disable " +
		                                			"operation . Residual Profile found. SSID: " + blacklistedSSID );
												bDisable = false;
												
											}
										
				                    	   // Disables when no exemption applied or when forced. A
				                    	   // kept network is only logged.
				                    	   if(bDisable == false && bForceDisable  == false )
				                    	   {
												MNDLog.i("MNDLOG_JAVA_WIFI","[MND_6801][QoS_Tracking] " +
			              	  				"Skipping disable operation .User connecting to a blacklistedSSID:" + ssidtocmopare + 
			              	  				" bForceDisable is " + bForceDisable);
				                    	   }
				                    	   else 
										   {
											   MNDLog.i("MNDLOG_JAVA_WIFI","[MND_6801][QoS_Tracking] " +
			              	  				"Executing  DisableUserProfile .User connecting to a blacklistedSSID:" + ssidtocmopare + 
			              	  				" bForceDisable is " + bForceDisable);
											   bOpStatus = DisableUserProfile(currSSID,"Curretnly blacklisted by NWD");
										   }
				                       }
											
				                	}
				                 }
							}
		  
					  }
				}
			}
		}
		return (bOpStatus);
	}

	/**
	 * True when the "disabled_profiles" set holds at least one entry. A missing key reads as the
	 * empty default. MODE_MULTI_PROCESS lets this read see writes from other processes.
	 */
	private boolean DisabledProfilesExistInSharedPrefs() {
		SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE); 
		Set<String> setDisabledProfilesList = new HashSet<String>();
		Set<String> SetCopy = prefs.getStringSet("disabled_profiles",setDisabledProfilesList);
		return (SetCopy.size() > 0);
	}
	private void UpdateDisabledProfileList() {
		
		MNDLog.e("MNDLOG_JAVA_WIFI","[NWD_3173][MND_8536] UpdateSharedPrefsDisabledProfiles ENTER");
		SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS
				| Context.MODE_PRIVATE); 
		Set<String> setDisabledProfilesList = new HashSet<String>();
		
		if(setDisabledProfilesList.size() > 0 )
		{
			if(m_WifiManager == null)
			{
				m_WifiManager = getWifiManager(m_service);
			}
			
			if(m_WifiManager != null )
			{
				List <WifiConfiguration> networklist = getConfiguredNetworks(m_WifiManager);
				ArrayList<String> removeNetworkList = new ArrayList<String>();
				if(networklist != null )
				{
					// Profiles that are ENABLED again are collected first and removed afterwards,
					// so the set is not changed while it is being iterated.
					for(String ssid: setDisabledProfilesList)
					{
						for(int i = 0; i < networklist.size(); i++) {
							if(ssid.equals(networklist.get(i).SSID))
							{
								if(networklist.get(i).status == WifiConfiguration.Status.ENABLED)
									removeNetworkList.add(ssid);
							}
						} 
					}
					if(removeNetworkList.size() > 0 )
					{
						for(int j =0 ;j < removeNetworkList.size();j++)
						{
							MNDLog.e("MNDLOG_JAVA_WIFI","[MND_8536] Removing ssid=" + removeNetworkList.get(j) +" from the DisabledProfilesList");
							setDisabledProfilesList.remove(removeNetworkList.get(j));
						}
						SharedPreferences.Editor editor = prefs.edit();
						editor.putStringSet("disabled_profiles", setDisabledProfilesList);
						editor.commit();
					}
				}
			}
		}
		
		MNDLog.e("MNDLOG_JAVA_WIFI","[NWD_3173][MND_8536] UpdateSharedPrefsDisabledProfiles EXIT");
	}
	
	/**
	 * For each SSID in the stored disabled set, collects the id of every configured network with
	 * that SSID, several ids if the SSID repeats. RemoveProfileFromDisabledProfileList is then
	 * called per id. The stored set is only read here.
	 */
	private void RemoveAllProfileFromDisabledProfileList() {
		
		MNDLog.e("MNDLOG_JAVA_WIFI","[NWD_3173][MND_8536] RemoveAllProfileFromDisabledProfileList ENTER");
		SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS
				| Context.MODE_PRIVATE); 
		Set<String> setDisabledProfilesList = new HashSet<String>();
		setDisabledProfilesList = prefs.getStringSet("disabled_profiles",setDisabledProfilesList);
		if(setDisabledProfilesList.size() > 0 )
		{
			if(m_WifiManager == null)
			{
				m_WifiManager = getWifiManager(m_service);
			}
			
			if(m_WifiManager != null )
			{
				List <WifiConfiguration> networklist = getConfiguredNetworks(m_WifiManager);
				ArrayList<Integer> removeNetworkList = new ArrayList<Integer>();
				if(networklist != null )
				{
					for(String ssid: setDisabledProfilesList)
					{
						for(int i = 0; i < networklist.size(); i++) {
							if(ssid.equals(networklist.get(i).SSID))
							{
								removeNetworkList.add(networklist.get(i).networkId);
							}
						} 
					}
					if(removeNetworkList.size() > 0 )
					{
						// Ids are gathered before any removal call, so the iteration over the
						// preference set ends before anything is removed.
						for(int j =0 ;j < removeNetworkList.size();j++)
						{
							MNDLog.e("MNDLOG_JAVA_WIFI","[NWD_3173][MND_8536][RemoveAllProfileFromDisabledProfileList] Removing ssid=" + removeNetworkList.get(j) +" from the DisabledProfilesList");
						
							RemoveProfileFromDisabledProfileList(removeNetworkList.get(j));
						}
					}
				}
			}
		}
		
		// The size is that of the set read at entry, not after the removals.
		MNDLog.e("MNDLOG_JAVA_WIFI","[NWD_3173][MND_8536] RemoveAllProfileFromDisabledProfileList EXIT . setDisabledProfilesList.size() is " + setDisabledProfilesList.size());
	}
}
