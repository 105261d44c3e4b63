/*
 * Keeps a database of blacklisted Wi‑Fi networks and a separate permanent list of networks the
 * user has excluded from QoS, and answers commands from the event engine to scan, probe, add,
 * update, remove and clear blacklist entries. ProcessCommand sends each command to a
 * ProcessCommand* helper, and every helper fills the response and then calls
 * checkForExpiredEntries. That method arms a Timer for the next expiry, then deletes expired
 * entries and announces each removal by engine message and broadcast. On API 26 and above, an add
 * for a user network can be deferred and retried 60 seconds later through a second Timer.
 * Broadcasts of the current lists follow each change, tagged with an operation type number.
 */
package com.dallenia.mnd;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.text.TextUtils;

import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.common.BlacklistStruct.changeValues;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.db.MNDTableBlacklist;
import com.dallenia.nwd.db.MNDTableBlacklist.listSearchType;
import com.dallenia.nwd.db.MNDTablePermanentList;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISEvent.SMEvtMessageType;
import com.dallenia.smevent.ISMEventEngine;
import com.dallenia.smevent.ISMEventEngineWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs as one engine in the event framework: commands come in through ProcessCommand, and
 * StopAction tears down both timers.
 */
public class BlacklistEngine extends ISMEventEngine {

	/**
	 * Tag passed to every MNDLog call in this class.
	 */
	private static final String LOGTAG = "MNDLOG_JAVA_BLACKLIST";
		
	/**
	 * Error codes put into responses: 0 is success, 1 is a failed or deferred operation, and 2 is
	 * a bad parameter such as a ttl below -1 or a probe with no SSID.
	 */
	private final int errorSucceeded = 0; 
	private final int errorContext = 1; 
	private final int errorInvalidParam = 2; 
	
	/**
	 * Set the first time InitializeEngine runs while connectivity is not suspended; checked on
	 * each command so the engine initializes lazily even if no "initialize" command ever arrives.
	 */
	private boolean bInitialized = false; 
	
	/**
	 * Table of blacklisted SSID/BSSID entries with expiry values; the permanent table below holds
	 * the user's QoS exclusions.
	 */
	MNDTableBlacklist SQLTable = null; 
	MNDTablePermanentList SQLPermanentListTable = null;
	
	Timer timer;//Schedules the next check for expired blacklist entries 
	/**
	 * True while the expiry timer holds a scheduled task; checkForExpiredEntries reads and sets it
	 * under the object's lock before replacing the timer.
	 */
	boolean bTimerSet = false;
	
	/**
	 * Separate timer for the single pending deferred add; it is replaced on each new deferral and
	 * cancelled by CancelDeferredBlacklist.
	 */
	Timer m_checkExecuteDeferredBlacklistTimer = null;
	/**
	 * Copy of the add command that is waiting to be retried; null means nothing is pending.
	 */
	ISEvent m_deferredBlacklistCommand = null;
	
	/**
	 * Owning service, used as the broadcast context and to reach the Wi‑Fi and QoS engines through
	 * mnd_proxy.
	 */
	MNDService m_service = null; 
	
	/**
	 * Tells a TimerFiredTask which job to run when it fires.
	 */
	private enum TIMER_TASK_TYPE {
		TASK_CHECK_EXPIRED_ENTRIES,
		TASK_CHECK_DEFERRED_BLACKLIST
	}

	/**
	 * Both tables are opened on the application context; the expiry timer made here is later
	 * swapped for a fresh one whenever checkForExpiredEntries reschedules.
	 */
	public BlacklistEngine(MNDService service) { 
		super(); 
		m_service = service; 
		SQLTable = new MNDTableBlacklist(service.getApplicationContext());		
		SQLPermanentListTable = new MNDTablePermanentList(service.getApplicationContext());		 
		timer = new Timer();

	} // end of BlacklistEngine() 
	
	/**
	 * Checks two policy overrides, validates ttl, initializes if needed, then branches on the
	 * command name and its "type" field. Operation types sent with the list broadcast are 1 add, 2
	 * remove, 3 update and 6 scan.
	 */
	@Override
	public ISEvent ProcessCommand(ISEvent command, ISEvent response) {
		// Success is the default, so branches that set no error, and the early policy returns,
		// report success.
		response.SetError(errorSucceeded);
		
		// While BSSID connectivity is suspended, the whole blacklist is emptied (with a broadcast
		// of type 4) and no command is handled.
		if (PolicyOverrides.GetInstance().getBSSIDConnectivitySuspended()) {
			PurgeBlacklistTable();            
			MNDLog.i(LOGTAG, "[MND_8499][BlacklistEngine] Skipping ProcessCommand operation as PolicyOverrides.GetInstance().getBSSIDConnectivitySuspended()");
			return response;
		}

		// With the high data rate override on, commands are ignored without touching the table.
		if (PolicyOverrides.GetInstance().getHIGHDATARate()) {
			MNDLog.i(LOGTAG, "[NWD_246][BlacklistEngine] Skipping ProcessCommand operation as PolicyOverrides.GetInstance().getHIGHDATARate() is true");
			return response;
		}

		
		String myCommand = command.GetCommand();
		String myType = command.GetString("type");
		response.SetModule("blacklistengine");

		MNDLog.i(LOGTAG, "[MND_6801] ble- ENTER ProcessCommand called/received (raw) command: " + myCommand + "(transactionID " + command.GetTransactionID() + "), type: " + myType + ", ssid: " + command.GetString("ssid") + ", bssid: " + command.GetString("bssid") + ", ttl: " + command.GetInt64("ttl") + ", metric: " +  command.GetInt("metric")  + ", reason: " + command.GetInt("reason") );

		// ttl -1 is the largest value accepted; anything lower, such as -5, is rejected with
		// errorInvalidParam and no branch runs.
		long blacklistDuration = command.GetInt64("ttl"); 
		if (blacklistDuration < -1){
			MNDLog.e(LOGTAG, "ble- ProcessCommand called. Error ttl value < -1. ttl value: " + blacklistDuration );
			//unsupported ttl value. -1 is the maximum value  
			response.SetError(errorInvalidParam);
		}
		else{
			// InitializeEngine does nothing once bInitialized is set, so a repeated "initialize"
			// command has no further effect.
			if (myCommand.contentEquals("initialize") ||  !bInitialized) { 

				InitializeEngine(); 

			} // end of if 
			// Scan answers with the stored list and then broadcasts the not-yet-expired list.
			if (myCommand.contentEquals("blacklistscan")) {

				ProcessCommandScan(command, response); 
				Raise_BlacklistedProfilesListIntent(6);
			} else if (myCommand.contentEquals("blacklistprobe")) {

				// Probe uses only ssid and bssid; the rest of the struct keeps the two-argument
				// constructor's defaults.
				BlacklistStruct bls = new BlacklistStruct(command.GetString("ssid"), command.GetString("bssid")); 

				ProcessCommandProbe(bls, command, response); 			

			} else if (myCommand.contentEquals("blacklistoperation") && myType.contentEquals("addnetwork")) {
				//Convert expired value 
				long tte = BlacklistStruct.adjustExpiryValue( 
						BlacklistStruct.normalizeDirection.toDatabase, blacklistDuration);
				// The ttl has already been converted to its database form above, so bls.ttl holds
				// a stored expiry value and not the raw duration.
				BlacklistStruct bls = new BlacklistStruct(command.GetString("ssid"), command.GetString("bssid"), command.GetInt("metric"), 
						command.GetInt("reason"), tte, command.GetInt64("thresholdvalue"), command.GetInt64("actualvalue") ); 
				
				// A network on the user's permanent list with an exact match on both SSID and
				// BSSID is never blacklisted; the command still reports success.
				if (!IsDeviceWhitelisted(command.GetString("ssid"), command.GetString("bssid"))){
					MNDLog.i(LOGTAG, "[NWD-4261] addnetwork: " + command.GetString("ssid"));
					// A new add replaces any add still waiting for its 60 second retry.
					CancelDeferredBlacklist();
					
					// When the add is deferred, the response carries errorContext. The QoS engine
					// is told only on the first attempt, because the retried command carries
					// retry=true. The command is copied and scheduled for one retry 60 seconds
					// later.
					if (ShouldProceedWithBlacklist(command.GetString("ssid"))) {
						ProcessCommandAdd(bls, response); 
						Raise_BlacklistedProfilesListIntent(1);
					}
					else {
						MNDLog.i(LOGTAG, "[NWD-4261] Blacklist request deferred");
						response.SetError(errorContext);
						if (!command.GetBool("retry")) {
							m_service.mnd_proxy.m_QoSMetricEngine.BlacklistDeferred();
						}
						// Only one deferred request is kept; its old timer is cancelled before a
						// new one is made.
						if (m_checkExecuteDeferredBlacklistTimer != null) {
							m_checkExecuteDeferredBlacklistTimer.cancel();
						}
						m_checkExecuteDeferredBlacklistTimer = new Timer();
						m_deferredBlacklistCommand = new CSEvent(SMEvtMessageType.COMMAND_MSG);
						// A copy is kept because the original command is finalized at the end of
						// ProcessCommand.
						m_deferredBlacklistCommand.Copy((CSEvent)command, true);
						TimerFiredTask tft = new TimerFiredTask(TIMER_TASK_TYPE.TASK_CHECK_DEFERRED_BLACKLIST);
						//Run 60 seconds from now 
						m_checkExecuteDeferredBlacklistTimer.schedule(tft, 60 * 1000);
					}
				}
				else{
					MNDLog.i(LOGTAG, "ble- Rejecting blacklist add command (ssid: " + command.GetString("ssid") + ", bssid: " + command.GetString("bssid") + ") because the network is whitelisted." );
				}

			} // end of addnetwork 
			else if (myCommand.contentEquals("blacklistoperation") && myType.contentEquals("removenetwork")) {

				BlacklistStruct bls = new BlacklistStruct(command.GetString("ssid"), command.GetString("bssid"));

				//removeAllSameSSIDRecords is matched case-insensitively ("true" / "True")
				MNDLog.i(LOGTAG, "[NWD-2953] ble- remove command (ssid: " + command.GetString("ssid") + ", bssid: " + command.GetString("bssid") + ", removeAllSameSSIDRecords: " + command.GetString("removeAllSameSSIDRecords").toLowerCase().contains("true")  ); 

				// removeAllSameSSIDRecords counts as true when its lowercased text contains
				// "true", so "True" and "TRUE" both enable removing every record with that SSID.
				ProcessCommandDelete(bls, response, command.GetString("removeAllSameSSIDRecords").toLowerCase().contains("true")); 

				Raise_BlacklistedProfilesListIntent(2);
			}// end of if remove network	
			else if (myCommand.contentEquals("blacklistoperation") && myType.contentEquals("updatenetwork")) {
				//Convert expired value 
				long tte = BlacklistStruct.adjustExpiryValue( 
						BlacklistStruct.normalizeDirection.toDatabase, blacklistDuration);
				BlacklistStruct bls = new BlacklistStruct(command.GetString("ssid"), command.GetString("bssid"), command.GetInt("metric"), 
						command.GetInt("reason"), tte, command.GetInt64("thresholdvalue"), command.GetInt64("actualvalue") );

				ProcessCommandUpdate(bls, response); 	
				Raise_BlacklistedProfilesListIntent(3);

			} // end of if update network	

			else if (myCommand.contentEquals("blacklistoperation") && myType.contentEquals("cleardatabase")) {

				ProcessCommandClear(response); 	

			} // end of if cleardatabase
			else if (myCommand.contentEquals("blacklistoperation") && myType.contentEquals("canceldeferredblacklist")) {
				CancelDeferredBlacklist();
			}

			// Called after every branch has read what it needs; nothing below reads from the
			// command. The invalid-ttl path returns without reaching this call.
			command.finalize();

			MNDLog.i(LOGTAG, "[MND_6801] ble- EXIT ProcessCommand called/received (raw) command: " + myCommand + " And Module is " + response.GetModule());
		}

		return response;
	} //end of ProcessCommand() 
	
	/**
	 * Decides whether an add for a user network may go ahead now. On API 26 and above, when the
	 * SSID is a user network, it counts other visible, non-blacklisted user networks and visible,
	 * non-blacklisted carrier networks. It proceeds only with at least one carrier network and no
	 * alternate user network. For example, 2 carriers and 0 alternates proceeds; 0 carriers, or 1
	 * alternate, defers. Older API levels and non-user networks always proceed.
	 */
	private boolean ShouldProceedWithBlacklist(String blacklist_ssid) {
		boolean bProceedWithBlacklist = true;
	
		// Below API 26, or for a non-user SSID, the result stays true.
		if( Build.VERSION.SDK_INT >= 26) {
			WiFiEngine wifieng = (WiFiEngine)m_service.mnd_proxy.m_wifieng;
			boolean isUserNetwork = wifieng.IsUserNetwork(blacklist_ssid);
			if (isUserNetwork) {
				synchronized(wifieng.m_ScanOperationLock) {
					// Both counts are taken while holding the Wi‑Fi engine's scan lock, so they
					// come from one consistent view of scan results.
					int nCountAlternateUserNetworksAvailable = 0;
					int nCountCarrierNetworksAvailable = 0;

					// Find number of alternate visible user networks
					List<WifiConfiguration> configuredNetworks = WifiConfigurationManager.getInstance().getConfiguredNetworks();
					synchronized(configuredNetworks) {
						for (WifiConfiguration wifiConfig : configuredNetworks) {
							String wifiConfig_NoQuotes = UtilityFuncs.removeEnclosingQuotes(wifiConfig.SSID);				
							MNDLog.i(LOGTAG, "[NWD-4261] Checking user config: " + wifiConfig_NoQuotes);
							// The SSID being blacklisted is skipped, and quotes are stripped from
							// configured SSIDs before any comparison or lookup.
							if (!wifiConfig_NoQuotes.contentEquals(blacklist_ssid) && wifieng.IsUserNetwork(wifiConfig_NoQuotes) && wifieng.IsAvailableOTA(wifiConfig_NoQuotes, "")) {
								if (!IsAccessPointBlacklisted(wifiConfig_NoQuotes)) {
									MNDLog.i(LOGTAG, "[NWD-4261] Found non-blacklisted user network");
									nCountAlternateUserNetworksAvailable++;
								}
							}
						}
					}

					// Find number of visible carrier networks
					ArrayList<String> carrierprofileOTAList = wifieng.getCarrierList();
					MNDLog.i(LOGTAG, "[NWD-4261] Number of carrier profiles: " + carrierprofileOTAList.size());
					for (String ssid : carrierprofileOTAList) {
						if (wifieng.IsAvailableOTA(ssid, "")) {
							MNDLog.i(LOGTAG, "[NWD-4261] Checking if carrier AP is blacklisted: " + ssid);
							if (!IsAccessPointBlacklisted(ssid)) {
								MNDLog.i(LOGTAG, "[NWD-4261] Found non-blacklisted carrier network");
								nCountCarrierNetworksAvailable++;
							}
						}
					}	

					MNDLog.i(LOGTAG, "[NWD-4261] nCountCarrierNetworksAvailable: " + nCountCarrierNetworksAvailable);
					MNDLog.i(LOGTAG, "[NWD-4261] nCountAlternateUserNetworksAvailable: " + nCountAlternateUserNetworksAvailable);
					// Defers when no carrier network could take over, or when the user still has
					// another usable network of their own.
					if (nCountCarrierNetworksAvailable == 0 || nCountAlternateUserNetworksAvailable > 0) {
						bProceedWithBlacklist = false;
					}
				}
			}
		}
		
		return bProceedWithBlacklist;
	}
	
	/**
	 * True only on API 26 and above when no carrier network is both visible and not blacklisted.
	 * checkForExpiredEntries then releases blacklisted user networks so the device has something
	 * to join.
	 */
	private boolean ShouldWhitelistUserNetworks() {
		boolean bClearUserNetworks = false;
	
		if (Build.VERSION.SDK_INT >= 26) {
			WiFiEngine wifieng = (WiFiEngine)m_service.mnd_proxy.m_wifieng;
			int nCountCarrierNetworksAvailable = 0;
			synchronized(wifieng.m_ScanOperationLock) {
				// Find number of visible carrier networks
				ArrayList<String> carrierprofileOTAList = wifieng.getCarrierList();
				for (String ssid : carrierprofileOTAList) {
					if (wifieng.IsAvailableOTA(ssid, "")) {
						if (!IsAccessPointBlacklisted(ssid)) {
							nCountCarrierNetworksAvailable++;
						}
					}
				}	
			
				MNDLog.i(LOGTAG, "[NWD-5278][ShouldWhitelistUserNetworks] nCountCarrierNetworksAvailable: " + nCountCarrierNetworksAvailable);
				// A single visible, non-blacklisted carrier network keeps the result false.
				if (nCountCarrierNetworksAvailable == 0) {
					bClearUserNetworks = true;
				}
			}
		}
		
		return bClearUserNetworks;
	}
	
	/**
	 * Sets the flag before checking suspension and clears it again when suspended, so a later
	 * command retries initialization.
	 */
	private void InitializeEngine(){
		
		if (!bInitialized) {
			bInitialized = true;
			if (PolicyOverrides.GetInstance().getBSSIDConnectivitySuspended()) {
				bInitialized = false;            
				MNDLog.i(LOGTAG, "[MND_8499] Skipping Initialization operation as PolicyOverrides.GetInstance().getBSSIDConnectivitySuspended(). bInitialized is " + bInitialized );
				return;
			}
			//empty the expired entries 
			MNDLog.i(LOGTAG, "ble- InitializeEngine called."); 
			// Stale expired rows are deleted silently here; only entries that expire later are
			// announced by checkForExpiredEntries.
			RemoveBlacklistEntries(MNDTableBlacklist.listSearchType.expiredEntries); 
			// Schedules the timer for the next expiry, and announces anything that has expired or
			// is released meanwhile.
			checkForExpiredEntries(); 
		}
	} // End of InitializeEngine 
 
	
	/**
	 * Returns true when the pair is in the permanent (user-excluded) table, and false when that
	 * table is absent.
	 */
	public Boolean IsExcludedFromQoSByUser(String ssid, String bssid) {

		Boolean bResult = false;
		
		if (SQLPermanentListTable != null){ 
			//bResult is true when ssid,bssid exists in the permanent list 
			bResult = SQLPermanentListTable.isInPermanentList(ssid, bssid);
		} // end of if 
		MNDLog.i(LOGTAG, "[MND_6801][QoS_Tracking][IsExcludedFromQoSByUser] -ssid:" + ssid + ",bssid:" + bssid + ". Result of Operation is " + bResult);
		return bResult;
	}//IsExcludedFromQoSByUser

	
	/**
	 * Broadcasts the whole permanent exclusion list. The array extra is left out when the table or
	 * its query yields null, so receivers must handle its absence.
	 */
	public void Raise_QoSExcludedProfileListIntent() {
		//Create an Intent with Parcellable Array Listed values. 
		ArrayList<BlacklistStruct> qosexcludedlist = getQoSExcludedListList();
		Intent rssiQoSexcludedlistintent = new Intent(); 
		rssiQoSexcludedlistintent.setAction("com.dallenia.netwise.NOTIFY_LIST_OF_QOS_DISABLED_PROFILES");
		rssiQoSexcludedlistintent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}"); 
		if (qosexcludedlist != null){
			MNDLog.i(LOGTAG,"Raise_QoSExcludedProfileListIntent(), list size= "+qosexcludedlist.size());
			rssiQoSexcludedlistintent.putParcelableArrayListExtra("com.dallenia.netwise.extra.BLACKLISTSTRUCT_ARRAY", qosexcludedlist);
		} // end of if  
		UtilityFuncs.SendBroadcast(m_service, rssiQoSexcludedlistintent); 
	

	} // Raise_QoSExcludedProfileListIntent

	
	/**
	 * Broadcasts the not-yet-expired blacklist with an operation type: 1 add, 2 remove, 3 update,
	 * 4 purge, 5 expiry or release, 6 scan.
	 */
	public void Raise_BlacklistedProfilesListIntent(int operationtype) {
	
		//Create an Intent with Parcellable Array Listed values 
		ArrayList<BlacklistStruct> blacklistedlist = getCurrentBlacklistedList(listSearchType.notYetExpired);
		// When the query returns null, the intent is sent with the type but without the list
		// extra.
		Intent blacklistedprofileslistintent = new Intent(); 
		blacklistedprofileslistintent.setAction("com.dallenia.netwise.NOTIFY_LIST_OF_BLACKLISTED_PROFILES");
		blacklistedprofileslistintent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}"); 
		blacklistedprofileslistintent.putExtra("operationtype", operationtype); 
		if (blacklistedlist != null){
			MNDLog.i(LOGTAG,"[MND_6801][QoS_Tracking][Raise_BlacklistedProfilesListIntent] - posting NOTIFY_LIST_OF_BLACKLISTED_PROFILES, list size= "+blacklistedlist.size());
			blacklistedprofileslistintent.putParcelableArrayListExtra("com.dallenia.netwise.extra.BLACKLISTSTRUCT_ARRAY", blacklistedlist);
		}
		UtilityFuncs.SendBroadcast(m_service, blacklistedprofileslistintent); 
	
	
	} // Raise_BlacklistedProfilesListIntent
		
	/**
	 * Adds the pair only if it is not already in the permanent list, and broadcasts the new list
	 * only when the insert reports success; a duplicate returns false.
	 */
	public Boolean AddToPermanentExclusionList(String ssid, String bssid) {
		Boolean bAdded = false;
		MNDLog.i(LOGTAG, "[MND_6801][QoS_Tracking][AddToPermanentExclusionList] -ssid:" + ssid + ",bssid:" + bssid);
		if (SQLPermanentListTable != null){
			// Guards against duplicates, since the lookup and insert are separate table calls.
			if (!IsExcludedFromQoSByUser(ssid, bssid)){
				bAdded = SQLPermanentListTable.addToPermanentList(ssid, bssid); 
				if(bAdded){
					MNDLog.i(LOGTAG, "[MND_6801][QoS_Tracking][AddToPermanentExclusionList] -posting NOTIFY_LIST_OF_QOS_DISABLED_PROFILES intent");
					Raise_QoSExcludedProfileListIntent();
				}
			}
		}
		return bAdded;
	
	}//end of AddToPermanentExclusionList
	
	/**
	 * Deletes the pair from the permanent list and broadcasts the list whether or not a row was
	 * removed.
	 */
	public Boolean RemoveFromPermanentExclusionList(String ssid, String bssid) {
		Boolean bResult = false;
		
		if (SQLPermanentListTable != null){ 
			SQLPermanentListTable.removeFromPermanentList(ssid, bssid);	
		} // end of if 
		MNDLog.i(LOGTAG, "[MND_6801][QoS_Tracking][RemoveFromPermanentExclusionList] -ssid:" + ssid + ",bssid:" + bssid + ". Result is " + bResult);
		Raise_QoSExcludedProfileListIntent();//Posting intent for entry removed
		return bResult;
	}//end of RemoveFromPermanentExclusionList
	
	
	/**
	 * Empties the permanent list and broadcasts the now-empty list.
	 */
	public Boolean PurgePermanentExclusionList() {
		boolean bResult = false;
		if (SQLPermanentListTable != null){ 
			SQLPermanentListTable.purgePermanentList();
		} // end of if
		MNDLog.i(LOGTAG, "[MND_6801][QoS_Tracking][PurgePermanentExclusionList] ");
		Raise_QoSExcludedProfileListIntent();//Posting intent for entry removed (whole list emptied) 
		return bResult;
	}//PurgePermanentExclusionList
	
	/**
	 * Deletes every blacklist row and broadcasts with type 4; no per-entry notify messages or
	 * whitelist intents are sent, unlike expiry.
	 */
	public void PurgeBlacklistTable(){
		MNDLog.i(LOGTAG, "[MND_6801][QoS_Tracking][PurgeBlacklistTable] ");
		RemoveBlacklistEntries(listSearchType.allEntries);
		Raise_BlacklistedProfilesListIntent(4);	
	}//PurgeBlacklistTable

	/**
	 * Fetches the rows of the given category and deletes them one by one, deleting only the exact
	 * SSID/BSSID record each time. An empty or null result does nothing.
	 */
	private void RemoveBlacklistEntries(listSearchType type){
		
		MNDLog.i(LOGTAG, "ble- RemoveBlacklistEntries(" + type +") called."); 
		
		ArrayList<BlacklistStruct> myList = SQLTable.getBlacklistList(type);
	
		
		if (myList != null && myList.size() > 0) {
			if (type == listSearchType.allEntries){
				MNDLog.i(LOGTAG, "ble- Removing all entries (" +  myList.size() + ")."); 
			} else if (type == listSearchType.expiredEntries){
				MNDLog.i(LOGTAG, "ble- Removing " +  myList.size() + " expired entries."); 
			} else if (type == listSearchType.temporaryEntries){
				MNDLog.i(LOGTAG, "ble- Removing " +  myList.size() + " temporary entries."); 
			} else if (type == listSearchType.permanentEntries){
				MNDLog.i(LOGTAG, "ble- Removing " +  myList.size() + " permanent entries."); 
			} else if (type == listSearchType.notYetExpired){
				MNDLog.i(LOGTAG, "ble- Removing " +  myList.size() + " notYetExpired entries."); 
			} 
			
			// The false flag deletes just this record and not other rows sharing its SSID.
			for( int i = 0; i < myList.size(); i++) {
				BlacklistStruct bls = myList.get(i);

				SQLTable.deleteBlacklistItem(bls, false); 

			} // end of for 
			

		} // end of if 
	} // End of RemoveBlacklistEntries 

	/**
	 * Writes the stored entries into the response as a list, converting each ttl back from
	 * database form, and sets networksfound to the count.
	 */
	private void ProcessCommandScan(ISEvent command, ISEvent response){
		MNDLog.i(LOGTAG, "ble- ProcessCommandScan called."); 

		int nFound = 0; 
		boolean bStartTimer = false; 
		
		// Matching is by substring after lowercasing: "Permanent" or "permanentonly" selects
		// permanent entries, "temporary" selects temporary ones, and any other value, including
		// empty, selects all.
		String searchType = command.GetString("SearchType").toLowerCase(); 
		listSearchType st = listSearchType.allEntries; 
		if (searchType.contains("permanent")){
			st = listSearchType.permanentEntries; 
		} else if (searchType.contains("temporary")){
			st = listSearchType.temporaryEntries; 
		} 
		
		ArrayList<BlacklistStruct> myList = SQLTable.getBlacklistList(st); 

		if (myList != null && myList.size() > 0 ) { 
			nFound = myList.size(); 
			response.SetListBegin(); 	
			for( int i = 0; i < myList.size(); i++) {
				BlacklistStruct tmpBLS = myList.get(i); 
				long ttl = BlacklistStruct.adjustExpiryValue( 
						BlacklistStruct.normalizeDirection.fromDatabase, tmpBLS.ttl);

				// A converted ttl below -1 means the entry is overdue, so the expiry check runs
				// once the response is built.
				if (ttl < -1){
					MNDLog.i(LOGTAG, "ble- WARNING!!! Computed ttl=" + ttl + " < -1, therefore this entry should have already exppired!!");
					bStartTimer = true; 
				}

				response.SetString("ssid", tmpBLS.ssid); 
				response.SetString("bssid", tmpBLS.bssid); 
				response.SetInt("metric", tmpBLS.metric); 
				response.SetInt("reason", tmpBLS.reason); 
				response.SetInt64("ttl", ttl); 

				// Items are separated with NextItem; the last item is not followed by one, so
				// three entries make two NextItem calls.
				if (i < myList.size() - 1){//not the last item 
					response.NextItem(); 
				}

			} // end of for 
		} // end of if 
		MNDLog.i(LOGTAG, "ble- ProcessCommandScan networks found in db: " + nFound);  
		response.SetError(errorSucceeded); 
		response.SetInt("networksfound", nFound); 
		
		// Runs after the response is filled, because the expiry check deletes rows and sends its
		// own notifications.
		if (bStartTimer){ 
			checkForExpiredEntries(); 
		}

	}//end of ProcessCommandScan 



	/**
	 * Returns the first not-yet-expired entry whose SSID equals the given one, ignoring case, or
	 * null. Quotes are not stripped here, unlike IsAccessPointBlacklisted.
	 */
	private BlacklistStruct GetBlacklistedEntry( String currSSID) {
		String blacklistedSSID;		
		BlacklistStruct BlacklistedSSID = null;
		ArrayList<BlacklistStruct> myList = new ArrayList<BlacklistStruct>();

		myList = getCurrentBlacklistedList(MNDTableBlacklist.listSearchType.notYetExpired);

		int nSize = myList.size();		
		MNDLog.i(LOGTAG,"[MND_6801][GetBlacklistedEntry] ble- ENTER input SSID:" + currSSID +  " Total count is " + nSize); 
		for( int i = 0; i < nSize; i++) {
			BlacklistStruct bls = myList.get(i);
			blacklistedSSID= bls.ssid;
			MNDLog.i(LOGTAG,"[MND_6801][GetBlacklistedEntry] ble- ENTER  Current SSID:" + blacklistedSSID); 	
			// Case is ignored, so "HomeNet" matches a stored "homenet".
			if (currSSID.compareToIgnoreCase(blacklistedSSID) == 0 ) {
				MNDLog.i(LOGTAG,"[MND_6801][GetBlacklistedEntry] ble-  Found Match for Given SSID:" + currSSID); 	
				BlacklistedSSID = myList.get(i);
				break;
			}//if					 
		}//For
		return BlacklistedSSID;
	}// GetBlacklistedEntry

	
	/**
	 * Returns the permanent exclusion rows, or null when that table is absent.
	 */
	private ArrayList<BlacklistStruct> getQoSExcludedListList(){
	
		ArrayList<BlacklistStruct> list = null; 
		if (SQLPermanentListTable != null){ 
				list = SQLPermanentListTable.getPermanentList(); 
		} // end of if 
		return list; 
	} // getQoSExcludedListList
	

	/**
	 * Thin query over the blacklist table; the result may be null depending on the table.
	 */
	ArrayList<BlacklistStruct> getCurrentBlacklistedList(listSearchType searchtype){
	
		ArrayList<BlacklistStruct> list = null; 
		//extracts the blacklisted list values 
		list = SQLTable.getBlacklistList(searchtype); 
		return list; 
	} // getCurrentBlacklistedList
		
	/**
	 * Handles three request shapes. SSID plus BSSID gives a yes/no check of that pair. SSID alone
	 * lists every entry for the SSID. Anything else, including a BSSID without an SSID, is
	 * errorInvalidParam.
	 */
	private void ProcessCommandProbe(BlacklistStruct bls, ISEvent command, ISEvent response){
		MNDLog.i(LOGTAG, "ble- ProcessCommandProbe called.");
		boolean bStartTimer = false; 
		int nFound = 0; 
		response.SetString("ssid", bls.ssid); 
		response.SetString("bssid", bls.bssid); 
		
		response.SetError(errorSucceeded);
		// For an exact pair, the item echoes the request's own metric, reason and ttl, which are
		// the constructor defaults, and not values read from the table.
		if (bls.ssid.length() > 0 && bls.bssid.length() > 0){
			boolean bIsBlacklisted = false; 
			bIsBlacklisted = SQLTable.isSSIDBlacklisted(bls); 
			if (bIsBlacklisted){ 
				//SSID and BSSID blacklisted 
				nFound = 1; 
				response.SetListBegin(); 	
				response.SetString("ssid", bls.ssid); 
				response.SetString("bssid", bls.bssid); 
				response.SetInt("metric", bls.metric); 
				response.SetInt("reason", bls.reason); 
				response.SetInt64("ttl", bls.ttl); 
			} // end of if 
		} // end of if 
		else if (bls.ssid.length() > 0 && bls.bssid.length() == 0 ){
			ArrayList<BlacklistStruct> myList = SQLTable.getBlacklistListBySSID(bls.ssid); 
			if (myList != null && myList.size() > 0 ){ 
				nFound = myList.size(); 
				response.SetListBegin(); 	
				for( int i = 0; i < myList.size(); i++) {
					BlacklistStruct tmpBLS = myList.get(i); 
					long ttl = BlacklistStruct.adjustExpiryValue( 
							BlacklistStruct.normalizeDirection.fromDatabase, tmpBLS.ttl);
					if (ttl < -1){
						MNDLog.i(LOGTAG, "ble- WARNING!!! Computed ttl=" + ttl + " < -1, therefore this entry should have already exppired!!");
						bStartTimer = true; 
					}
					response.SetString("ssid", tmpBLS.ssid); 
					response.SetString("bssid", tmpBLS.bssid); 
					response.SetInt("metric", tmpBLS.metric); 
					response.SetInt("reason", tmpBLS.reason); 
					response.SetInt64("ttl", ttl); 

					if (i < myList.size() - 1){//not the last item 
						response.NextItem(); 
					}


				} // end of for 


			} // end of if 
		} // end of else if 
		
		else{ 
			//error invalid parameter. 
			response.SetError(errorInvalidParam); 	
		} 

		MNDLog.i(LOGTAG, "ble- ProcessCommandScan networks found in db: " + nFound);  
		response.SetInt("networksfound", nFound); 

		if (bStartTimer){ 
			checkForExpiredEntries(); 
		}

	}//end of ProcessCommandProbe 
	
	/**
	 * Adds or refreshes an entry and reports in the response any rows the table changed. It ends
	 * with checkForExpiredEntries so the timer matches the new earliest expiry.
	 */
	private void ProcessCommandAdd(BlacklistStruct bls, ISEvent response){
		
		String sModule = response.GetModule();
		
		MNDLog.i(LOGTAG, "ble- ENTER ProcessCommandAdd called with params: bls.ssid: " + bls.ssid  +  ", bls.bssid: " + bls.bssid+  ", bls.ttl: " + bls.ttl +  ", bls.metric: " + bls.metric +  ", bls.reason: " + bls.reason); 
		MNDLog.i(LOGTAG, "ble- ENTER ProcessCommandAdd where Module is set to " + sModule );
		response.SetString("type", "addnetwork"); 
		response.SetString("ssid", bls.ssid); 
		response.SetString("bssid", bls.bssid);  
		response.SetInt("metric", bls.metric);  
		response.SetInt("reason", bls.reason); 	
		response.SetInt64("thresholdvalue", bls.thresholdvalue ); 	
		response.SetInt64("actualvalue", bls.actualvalue ); 
		long nTTL = bls.ttl; 	
		BlacklistStruct blacklisteddata; 
		// Looks up an unexpired entry with the same SSID, ignoring case, regardless of BSSID.
		blacklisteddata = GetBlacklistedEntry(bls.ssid);

		// Re-blacklisting an SSID keeps its existing expiry and does not extend it: the stored ttl
		// replaces both the reported and the saved value.
		if ( blacklisteddata != null ){ 
				//The SSID is already blacklisted: keep its previous expiry 
				nTTL = blacklisteddata.ttl; //Get previous TTL   
		    	long currentTimeInSecs = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		    	// (stored - now) + now gives back the stored value; with stored 1000 and now 400
		    	// this is 600 + 400 = 1000.
		    	bls.ttl = (blacklisteddata.ttl - currentTimeInSecs) + currentTimeInSecs; 
				MNDLog.i(LOGTAG,"ble- ENTER ProcessCommandAdd SSID:" + bls.ssid +  " is being blacklisted again. ttl is " + nTTL); 	
		} // end of if
		
		// The reported ttl is the stored expiry converted back to remaining-time form, using the
		// previous expiry when the SSID was already listed.
		response.SetInt64("ttl", BlacklistStruct.adjustExpiryValue( 
				BlacklistStruct.normalizeDirection.fromDatabase, nTTL) ); 	
		
		 
		
		// addBlacklistItem may fill changeAction and changedList on bls; those decide whether an
		// "updated" or "deleted" list is added to the response.
		if (SQLTable.addBlacklistItem(bls)) {
			response.SetError(errorSucceeded); 

			// Only "updated" and "deleted" change lists are reported; with any other changeAction
			// the response carries just the top-level fields.
			if (bls.changeAction == changeValues.updated) {  
				response.SetString("ChangedItems", "updated");
				response.SetListBegin(); 	

				for( int i = 0; i < bls.changedList.size(); i++) {
					BlacklistStruct tmpBLS = bls.changedList.get(i); 
					long ttl = BlacklistStruct.adjustExpiryValue( 
							BlacklistStruct.normalizeDirection.fromDatabase, tmpBLS.ttl);
					if (ttl < -1){
						MNDLog.i(LOGTAG, "ble- WARNING!!![0] Computed ttl=" + ttl + " < -1, therefore this entry should have already exppired!!");
					}
					response.SetString("ssid", tmpBLS.ssid); 
					response.SetString("bssid", tmpBLS.bssid); 
					response.SetInt("metric", tmpBLS.metric); 
					response.SetInt("reason", tmpBLS.reason); 	
					// Rows the table touched have no measurement values, so threshold and actual
					// are reported as -1.
					response.SetInt64("thresholdvalue", -1 ); 	
					response.SetInt64("actualvalue", -1 ); 	
					response.SetInt64("ttl", ttl); 

					if (i < bls.changedList.size() - 1){//not the last item 
						response.NextItem(); 
					}
				}

			}	else if (bls.changeAction == changeValues.deleted) {
				response.SetString("ChangedItems", "deleted");
				response.SetListBegin(); 	

				for( int i = 0; i < bls.changedList.size(); i++) {
					BlacklistStruct tmpBLS = bls.changedList.get(i);
					long ttl = BlacklistStruct.adjustExpiryValue( 
							BlacklistStruct.normalizeDirection.fromDatabase, tmpBLS.ttl);

					if (ttl < -1){
						MNDLog.i(LOGTAG, "ble- WARNING!!![1] Computed ttl=" + ttl + " < -1, therefore this entry should have already expired!!");
					}
					response.SetString("ssid", tmpBLS.ssid); 
					response.SetString("bssid", tmpBLS.bssid); 
					response.SetInt("metric", tmpBLS.metric); 
					response.SetInt("reason", tmpBLS.reason); 	
					response.SetInt64("thresholdvalue", -1 ); 	
					response.SetInt64("actualvalue", -1 ); 	
					response.SetInt64("ttl", ttl); 

					if (i < bls.changedList.size() - 1){//not the last item 
						response.NextItem(); 
					}

				}

			} // end of if deleted 



		} // end of if 
		else {
			response.SetError(errorContext);
		}
		
		// Runs whether the insert succeeded or failed.
		checkForExpiredEntries(); 
		MNDLog.i(LOGTAG, "ble- EXIT ProcessCommandAdd ");
	}// end of ProcessCommandAdd 

	/**
	 * Deletes one entry, or with the flag every entry sharing the SSID. The response echoes the
	 * request fields, whose metric, reason and ttl are the two-argument constructor's defaults.
	 */
	private void ProcessCommandDelete(BlacklistStruct bls, ISEvent response, boolean bRemoveAllSameSSIDRecords){
		MNDLog.i(LOGTAG, "ble- ProcessCommandDelete called.");
		response.SetString("type", "removenetwork"); 
		response.SetString("ssid", bls.ssid); 
		response.SetString("bssid", bls.bssid); 
		response.SetInt("metric", bls.metric); 
		response.SetInt("reason", bls.reason); 	
		long ttl = BlacklistStruct.adjustExpiryValue( 
				BlacklistStruct.normalizeDirection.fromDatabase, bls.ttl); 
		response.SetInt64("ttl", ttl ); 
		
		// errorContext is returned whenever the table reports the delete failed.
		if (SQLTable.deleteBlacklistItem(bls, bRemoveAllSameSSIDRecords)) {
			response.SetError(errorSucceeded); 
		}
		else {
			//Failure 
			response.SetError(errorContext); 
		}

		
		checkForExpiredEntries(); 
	}//end of ProcessCommandDelete 
	
	/**
	 * Does nothing unless a command is pending, so repeated calls are harmless.
	 */
	private void CancelDeferredBlacklist(){
		if (m_deferredBlacklistCommand != null) {
			MNDLog.i(LOGTAG, "[NWD-4261] Clearing out previous deferred blacklist request");
			m_deferredBlacklistCommand = null;
			// The timer is cancelled as well as the stored command cleared, so the queued retry
			// task never runs.
			m_checkExecuteDeferredBlacklistTimer.cancel();
			m_checkExecuteDeferredBlacklistTimer.purge();
		}
	}

	/**
	 * Same response layout as an add, but only an "updated" change list is reported, and an
	 * already-listed SSID does not keep its earlier expiry.
	 */
	private void ProcessCommandUpdate(BlacklistStruct bls, ISEvent response){

		MNDLog.i(LOGTAG, "ble- ProcessCommandUpdate called.");


		response.SetString("type", "updatenetwork"); 
		response.SetString("ssid", bls.ssid); 
		response.SetString("bssid", bls.bssid);  
		response.SetInt("metric", bls.metric);  
		response.SetInt("reason", bls.reason); 	
		response.SetInt64("thresholdvalue", bls.thresholdvalue ); 	
		response.SetInt64("actualvalue", bls.actualvalue ); 

		response.SetInt64("ttl",BlacklistStruct.adjustExpiryValue( 
				BlacklistStruct.normalizeDirection.fromDatabase, bls.ttl)); 	

		// updateBlacklistItem may fill changeAction and changedList on bls, as the add does.
		if (SQLTable.updateBlacklistItem(bls)) {
			response.SetError(errorSucceeded); 

			if (bls.changeAction == changeValues.updated) {  
				response.SetString("ChangedItems", "updated");
				response.SetListBegin(); 	

				for( int i = 0; i < bls.changedList.size(); i++) {
					BlacklistStruct tmpBLS = bls.changedList.get(i); 

					long ttl = BlacklistStruct.adjustExpiryValue( 
							BlacklistStruct.normalizeDirection.fromDatabase, tmpBLS.ttl);

					if (ttl < -1){
						MNDLog.i(LOGTAG, "ble- WARNING!!! Computed ttl=" + ttl + " < -1, therefore this entry should have already exppired!!");
					}
					response.SetString("ssid", tmpBLS.ssid); 
					response.SetString("bssid", tmpBLS.bssid); 
					response.SetInt("metric", tmpBLS.metric); 
					response.SetInt("reason", tmpBLS.reason); 	
					response.SetInt64("thresholdvalue", -1 ); 	
					response.SetInt64("actualvalue", -1 ); 	
					response.SetInt64("ttl", ttl); 

					if (i < bls.changedList.size() - 1){//not the last item 
						response.NextItem(); 
					}
				}

			}		 
		}
		else {
			response.SetError(errorContext); 
		}

		checkForExpiredEntries(); 	 

	}//end of ProcessCommandUpdate 

	/**
	 * Clears the blacklist table; the expiry check afterwards finds nothing to remove or schedule,
	 * apart from releasing user networks if no carrier network is available.
	 */
	private void ProcessCommandClear(ISEvent response){ 

		MNDLog.i(LOGTAG, "ble- ProcessCommandClear called.");
		response.SetString("type", "cleardatabase"); 

		if (SQLTable.clearDatabase()) {
			response.SetError(errorSucceeded); 
		}
		else {
			response.SetError(errorContext); 
		}//if 

		checkForExpiredEntries(); 	 
	}//end of ProcessCommandClear 
	
	/**
	 * Arms the expiry timer and then announces and deletes expired entries. It is called after
	 * every change, from initialization, and from the timer's own task. When
	 * ShouldWhitelistUserNetworks is true, unexpired user-network entries are released in the same
	 * pass.
	 */
	public void checkForExpiredEntries(){
		MNDLog.i(LOGTAG, "ble- checkForExpiredEntries called.");

		// The table's value is used as a delay in seconds, since it is multiplied by 1000 before
		// scheduling.
		long nextExpirationTime = SQLTable.getNextLowestExpirationTime();

		MNDLog.i(LOGTAG, "ble- checkForExpiredEntries nextExpirationTime: " + nextExpirationTime );
		// A negative delay is made positive, so -30 schedules like 30; a zero delay arms no timer.
		if (nextExpirationTime < 0) nextExpirationTime = nextExpirationTime * -1;
		if (nextExpirationTime > 0){

			// Locked because this runs on both the command thread and the Timer thread. A
			// cancelled Timer cannot take new tasks, so a fresh one is made whenever a task is
			// already pending.
			synchronized (this) {
			if (bTimerSet){ 
				bTimerSet = false; 
				timer.cancel(); 
				timer.purge(); 
				timer = new Timer(); 
			}

			// One extra second makes sure the entry has expired when the task runs: 30 becomes 31,
			// and the task fires after 31000 ms.
			nextExpirationTime = nextExpirationTime + 1; 
			TimerFiredTask tft = new TimerFiredTask(TIMER_TASK_TYPE.TASK_CHECK_EXPIRED_ENTRIES);
			timer.schedule(tft, 1000* nextExpirationTime);

			bTimerSet = true; 
			}
			MNDLog.i(LOGTAG, "ble- checkForExpiredEntries, setting timer for " + nextExpirationTime + " seconds.");

		} // if nextExpirationTime  > 0 

		// Expired rows are read after the timer is set; when the release check is true,
		// user-network entries that have not expired are added to the same list.
		ArrayList<BlacklistStruct> myList = SQLTable.getExpiredBlacklist();
		
		// Released user-network entries are treated like expired ones: deleted, announced and
		// broadcast as whitelisted.
		if (ShouldWhitelistUserNetworks()) {
			ArrayList<BlacklistStruct> myList2 = SQLTable.getBlacklistList(listSearchType.notYetExpired);
			WiFiEngine wifieng = (WiFiEngine)m_service.mnd_proxy.m_wifieng;
			for (BlacklistStruct bls : myList2) {
				if (wifieng.IsUserNetwork(bls.ssid)) {
					MNDLog.i(LOGTAG, "[NWD-5278][checkForExpiredEntries] Whitelisting: " + bls.ssid);
					myList.add(bls);
				}
			}
		}

		if ( myList == null ){ 
			MNDLog.e(LOGTAG, "BlacklistEngine.checkForExpiredEntries()) - SQLTable.getExpiredBlacklist() returned null");
		} 
		else{ 
			// For each entry, a "blacklistoperationnotify" message of type removenetwork with ttl
			// -1 is built, the row is deleted, and the list is broadcast with type 5. The message
			// is sent, and a whitelisted intent carrying ssid, bssid and reason is broadcast.
			int count = myList.size(); 
			if (count > 0) {

				ISMEventEngineWrapper wrapper = EngineUtils();
				for( int i = 0; i < count; i++) {
					//For every expired entry sent notification 
					CSEvent response = new CSEvent(SMEvtMessageType.RESPONSE_MSG);
					response.SetFromJava(); 
					response.SetModule("blacklistengine");
					response.SetCommand("blacklistoperationnotify"); 

					response.SetString("type", "removenetwork"); 
					BlacklistStruct bls = myList.get(i);
					response.SetString("ssid", bls.ssid); 
					response.SetString("bssid", bls.bssid);  
					response.SetInt("metric", bls.metric);  
					response.SetInt("reason", bls.reason); 	

					// -1 is sent as ttl because the entry no longer has an expiry.
					response.SetInt64("ttl",-1  ); 
					// The row is deleted before the list broadcast below, so each broadcast lists
					// only the entries still present.
					SQLTable.deleteBlacklistItem(bls, false); 

					response.SetError(errorSucceeded); 

					MNDLog.i(LOGTAG, "ble- checkForExpiredEntries sending notify. ssid: " +  bls.ssid + ", bssid: " + bls.bssid); 
					// Sent once per removed entry, so three expired entries produce three list
					// broadcasts.
					Raise_BlacklistedProfilesListIntent(5);
					if (wrapper != null) wrapper.SendMessage(response);
					
					//Raise a whitelist intent for the user
					Intent whitelistintent = new Intent(); 
					// Tells receivers which network left the blacklist and for what reason.
					whitelistintent.setAction("com.dallenia.netwise.NOTIFY_PROFILE_WHITELISTED");
					whitelistintent.putExtra("ssid", bls.ssid); 
					whitelistintent.putExtra("bssid", bls.bssid); 
					whitelistintent.putExtra("reason", bls.reason);
					UtilityFuncs.SendBroadcast(m_service, whitelistintent);

				} // for i

			} // if count > 0 
		}
	}// End of checkForExpiredEntries   
	
	/**
	 * Runs on the deferred timer's thread 60 seconds after a deferral. It rebuilds the add command
	 * from the saved copy and sends it to the blacklist engine with retry=true. The rebuilt event
	 * carries type, metric, ssid, bssid, reason and ttl.
	 */
	private void CheckExecuteDeferredBlacklist(){
		// Read into a local once, so a concurrent cancel that clears the field cannot change the
		// object used below.
		ISEvent deferredCommand = m_deferredBlacklistCommand;
		if (deferredCommand != null){
			// The ttl copied here is the raw duration from the original command, so ProcessCommand
			// converts it to database form again when the retry arrives.
			CSEvent blacklistevt = new CSEvent(SMEvtMessageType.COMMAND_MSG);
			blacklistevt.SetModule("blacklistengine");
			blacklistevt.SetCommand("blacklistoperation");
			blacklistevt.SetString("type","addnetwork");
			blacklistevt.SetInt("metric", deferredCommand.GetInt("metric"));
			blacklistevt.SetString("ssid", deferredCommand.GetString("ssid"));
			blacklistevt.SetString("bssid", deferredCommand.GetString("bssid"));
			blacklistevt.SetInt("reason", deferredCommand.GetInt("reason"));
			blacklistevt.SetInt64("ttl", deferredCommand.GetInt64("ttl"));			
			blacklistevt.SetBool("retry", true);
			blacklistevt.SetSourcingModule("blacklistengine");
			blacklistevt.SetOriginalModule("blacklistengine");
						
			// Cleared before sending, so when the retry arrives its call to
			// CancelDeferredBlacklist finds nothing pending.
			m_deferredBlacklistCommand = null;
			
			ISMEventEngineWrapper wrapper = EngineUtils();
				
			if (wrapper != null) {
				MNDLog.i(LOGTAG, "CheckExecuteDeferredBlacklist() [NWD-4261] Sending deferred blacklist event");
				wrapper.SendMessage(blacklistevt);
			}
			
		}
	}
	
	/*-------------------------------------------------------------*/
	/* class TimerFiredTask                                        */
	/*-------------------------------------------------------------*/
	class TimerFiredTask extends TimerTask {

		/**
		 * Overwritten by the constructor; the default is used only if the field were read before
		 * assignment.
		 */
		private TIMER_TASK_TYPE type = TIMER_TASK_TYPE.TASK_CHECK_EXPIRED_ENTRIES; 

		public TimerFiredTask(TIMER_TASK_TYPE type) {
			this.type = type;
		}

		/**
		 * Runs on the Timer's background thread, not the command thread, so the engine methods it
		 * calls can overlap with ProcessCommand.
		 */
		@Override
		public void run() {
			
			MNDLog.i(LOGTAG, "ble- TimerFiredTask timer called."); 
			
			if ( type == TIMER_TASK_TYPE.TASK_CHECK_EXPIRED_ENTRIES ){ 
				checkForExpiredEntries(); 
			}
			else if ( type == TIMER_TASK_TYPE.TASK_CHECK_DEFERRED_BLACKLIST ){
				CheckExecuteDeferredBlacklist(); 
			} // end of if else 

		} /* end of run */
	} /* end of class TimerFiredTask */
	

	
	
	/*-------------------------------------------------------------*/
	/* 	StartAction                                        		   */
	/*-------------------------------------------------------------*/
	@Override
	public void StartAction() { 


	}


	/*-------------------------------------------------------------*/
	/* 	StopAction                                        		   */
	/*-------------------------------------------------------------*/
	@Override
	public void StopAction() { 
		// Cancels the expiry timer without resetting bTimerSet or making a new Timer.
		timer.cancel(); 
		timer.purge(); 
		
		//Timer that executes deferred blacklist request is cancelled
		CancelDeferredBlacklist();

	}
	
	/**
	 * Marks a scan result as blacklisted or not from the table lookup. In SSID mode the BSSID is
	 * blanked, so the lookup gets only the SSID; in BSSID mode the pair is checked. A null result
	 * only logs.
	 */
	public void UpdateScanResult(NWDScanResult nwdScanResult, Boolean bBSSID_mode_blacklisting) {
		if (nwdScanResult == null) {
			MNDLog.i(LOGTAG, "[MND_6801][QoS_Tracking][UpdateScanResult] nwdScanResult == NULL.");
			return;
		}
		BlacklistStruct bls = new BlacklistStruct();

		MNDLog.i(LOGTAG, "[MND_6801][QoS_Tracking][UpdateScanResult] ble- BSSID_mode_blacklisting:" + bBSSID_mode_blacklisting);
		bls.ssid = nwdScanResult.ScanResult().SSID;
		bls.bssid = nwdScanResult.ScanResult().BSSID;
		// A false flag means SSID-mode blacklisting, so the scan result's own BSSID is not used.
		if (!bBSSID_mode_blacklisting) {
			bls.bssid = "";
		}

		// The flag is always written, so a result that is no longer listed is marked false again.
		nwdScanResult.markBlackListed(SQLTable
				.isSSIDBlacklisted(bls));

		if (nwdScanResult.IsBlackListed()) {

			MNDLog.i(
					LOGTAG,
					"[MND_6801][QoS_Tracking][UpdateScanResult] ble- ssid: "
							+ bls.ssid + ",bssid:" + bls.bssid
							+ " is blacklisted");
		}

	} // UpdateScanResult

	/**
	 * True when the pair appears in the permanent exclusion list. The match is exact and
	 * case-sensitive on both SSID and BSSID, unlike the blacklist checks, which strip quotes and
	 * ignore case.
	 */
	private boolean IsDeviceWhitelisted(String ssid, String bssid) {
		boolean whitelisted = false;
		ArrayList<BlacklistStruct> qosexcludedlist = getQoSExcludedListList();

		// A BSSID-less or differently cased entry does not match here.
		for (int i= 0 ; i < qosexcludedlist.size() ; i ++ ) {
			if(qosexcludedlist.get(i).ssid.equals(ssid) && qosexcludedlist.get(i).bssid.equals(bssid)) {
				whitelisted = true;
				break;
			}
		}
		return whitelisted;
	} //IsDeviceWhitelisted
	
	/**
	 * True when any unexpired entry has the same SSID after stripping quotes on both sides and
	 * ignoring case, whatever its BSSID.
	 */
	boolean IsAccessPointBlacklisted( String  currSSID) {
		boolean found = false;
		currSSID = UtilityFuncs.removeEnclosingQuotes(currSSID);
		// An SSID that is empty after removing quotes returns false without querying the table.
		if (!TextUtils.isEmpty(currSSID)) {
			ArrayList<BlacklistStruct> myList = getCurrentBlacklistedList(listSearchType.notYetExpired);

			for (final BlacklistStruct blStruct : myList) {
				final String blacklistedSSID = UtilityFuncs.removeEnclosingQuotes(blStruct.ssid);

				if (currSSID.compareToIgnoreCase(blacklistedSSID) == 0) {
					MNDLog.i(LOGTAG, "[IsAccessPointBlacklisted] currSSID: " + currSSID );
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Like the SSID check, but both SSID and BSSID must match after stripping quotes, ignoring
	 * case, so the same SSID on another access point returns false.
	 */
	boolean IsAccessPointBlacklisted( String currSSID, String currBSSID) {

		currSSID = UtilityFuncs.removeEnclosingQuotes(currSSID);
		currBSSID = UtilityFuncs.removeEnclosingQuotes(currBSSID);

		boolean found = false;
		ArrayList<BlacklistStruct> myList = getCurrentBlacklistedList(listSearchType.notYetExpired);

		for (final BlacklistStruct blStruct : myList) {
			String blacklistedSSID = blStruct.ssid;
			String blacklistedBSSID = blStruct.bssid;

			blacklistedSSID = UtilityFuncs.removeEnclosingQuotes(blacklistedSSID);
			blacklistedBSSID = UtilityFuncs.removeEnclosingQuotes(blacklistedBSSID);

			// Case is ignored on the BSSID as well, so an upper-case and a lower-case MAC address
			// compare equal.
			if (currSSID.compareToIgnoreCase(blacklistedSSID) == 0 && currBSSID.compareToIgnoreCase(blacklistedBSSID) == 0) {
				MNDLog.i(LOGTAG, "[IsAccessPointBlacklisted] SSID: " + currSSID + ", BSSID: " + currBSSID );
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns the first unexpired entry whose quote-stripped SSID matches ignoring case and whose
	 * reason equals nReason, or null; an entry with the right SSID but another reason is skipped.
	 */
	BlacklistStruct GetBlacklistDataMatchingAccessPointAndReason(String currSSID, int nReason) {
		currSSID = UtilityFuncs.removeEnclosingQuotes(currSSID);

		BlacklistStruct found = null;
		ArrayList<BlacklistStruct> myList = getCurrentBlacklistedList(listSearchType.notYetExpired);

		for (final BlacklistStruct blStruct : myList) {
			String ssidToCompare = blStruct.ssid;

			ssidToCompare = UtilityFuncs.removeEnclosingQuotes(ssidToCompare);

			// Both conditions must hold; the first matching entry in table order is returned.
			if (currSSID.compareToIgnoreCase(ssidToCompare) == 0 && blStruct.reason == nReason) {
				MNDLog.i(LOGTAG, "[GetBlacklistDataMatchingAccessPointAndReason] SSID: " + currSSID + ", reason: " + nReason );
				found = blStruct;
				break;
			}
		}
		return found;
	}

}
