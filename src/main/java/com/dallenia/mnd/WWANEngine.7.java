package com.dallenia.mnd;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.dallenia.analytics.WWANAnalytics;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;

//////////////////////////////////////////////////////////////////////////////////////////////////
//  WWANEngine
//////////////////////////////////////////////////////////////////////////////////////////////////
public class WWANEngine  extends ConnectivityEngine  implements DataUsagePolicyEngine.ResultHandler
{
	/**
	 * This is static, so all engine instances share it. It starts at -1.
	 */
	private static int m_nLastCellID = -1;
	
	private String sFemtocellClassifier;
	private IFRPolicyEngine m_ifrPolicyEngine;
	private RadioPolicyEngine m_radioPolicyEngine;
	private WWANAnalytics m_Analytics;

	/////////////////////////////////////////////////////////////
	private boolean ApplyWIFIPromotionSettingsForRoaming() 
	{
		boolean bRetVal = false;
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- ENTER ApplyWIFIPromotionSettingsForRoaming");
		// A fresh backup means this is the first switch to roaming, so the stored reminder state
		// is reset too. If a backup already exists, only the in-memory fields change, and the
		// reminder count and the never-remind flag stored during roaming are kept.
		if(BackupWiFiPromotionSharedPreferenceData() == true)
		{
			//We already backed up data and now writing from Roaming storage to current storage in the Policy Engine
			bRetVal = UpdateWiFiPromotionSharedPreferenceData();
		}
		else
		{
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Update WiFiPromotion Values (PolicyRoamingData-->Current). reminderMaxCount (Roaming) = " + m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderMaxCount + " reminderDuration (Roaming) = " + m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderDuration + " minDataCollectionDays (Roaming) = " + m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nMinDataCollectionDays+ " bRetVal = " + bRetVal);
                        m_policySettingsEngine.wifiPromotionData.reminderMaxCount = m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderMaxCount;
                        m_policySettingsEngine.wifiPromotionData.reminderDuration = m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderDuration;
                        m_policySettingsEngine.wifiPromotionData.minDataCollectionDays = m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nMinDataCollectionDays;
		}
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- EXIT ApplyWIFIPromotionSettingsForRoaming . bRetVal = " + bRetVal);
		return bRetVal;
	}
	
	private boolean UpdateWiFiPromotionSharedPreferenceData()
	{
        // MODE_MULTI_PROCESS is used because the same file is read from more than one process.
        // commit() writes synchronously, so the values are stored before this method returns.
        SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = prefs.edit();

		 m_policySettingsEngine.wifiPromotionData.reminderMaxCount = m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderMaxCount;
		 m_policySettingsEngine.wifiPromotionData.reminderDuration = m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderDuration;
		 m_policySettingsEngine.wifiPromotionData.minDataCollectionDays = m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nMinDataCollectionDays;

		 editor.putInt("ReminderMaxCount",m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderMaxCount);
        // The count is reset to 0 and the never-remind flag cleared, so reminders start a fresh
        // cycle under the roaming limits.
        editor.putInt("ReminderCount",0);
        editor.putBoolean("NeverRemindMeAgain",false);
        editor.commit();

		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Write  WiFiPromotion Values (PolicyRoamingData-->Current) . ReminderMaxCountKey (Roaming) = " + m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderMaxCount + " ReminderCountKey (Roaming) = " + 0 + " NeverRemindMeAgainKey (Roaming) = " + false + " minDataCollectionDays (Roaming) = " + m_policySettingsEngine.wifiPromotionData.minDataCollectionDays + " reminderDuration (Roaming) = " + m_policySettingsEngine.wifiPromotionData.reminderDuration);
		// This always reports success, whatever commit() returns.
		return true;
	}
	
	private boolean BackupWiFiPromotionSharedPreferenceData()
	{
		boolean bRetVal = false;
		SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = prefs.edit();

		//1. For the existing values
		//reading from store first to account for those applied
		int nReminderMaxCountKeyCurrent = prefs.getInt("ReminderMaxCount", m_policySettingsEngine.wifiPromotionData.reminderMaxCount);
		int nReminderCountCurrent = prefs.getInt("ReminderCount", 0);
		boolean bNeverRemindMeAgainKeyCurrent =  prefs.getBoolean("NeverRemindMeAgain", false);
		// These two values are taken from memory, not from preferences, because they have no
		// current key in the store.
		int nMinDataCollectionDaysCurrent = m_policySettingsEngine.wifiPromotionData.minDataCollectionDays;
		int nReminderDurationCurrent = m_policySettingsEngine.wifiPromotionData.reminderDuration;
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Read WiFiPromotion Values (Current) From  Shared Preference. ReminderMaxCountKey (Current) = " + nReminderMaxCountKeyCurrent + " ReminderCountKey (Current) = " + nReminderCountCurrent + " NeverRemindMeAgainKey (Current) = " + bNeverRemindMeAgainKeyCurrent + " minDataCollectionDays (Current) = " + nMinDataCollectionDaysCurrent + " reminderDuration (Current) = " + nReminderDurationCurrent);

		//2. Check in existing values
		int nReminderMaxCountKeyBackup = prefs.getInt("ReminderMaxCountRoaming", -1);
		int nReminderCountBackup = prefs.getInt("ReminderCountRoaming", -1);
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Read WiFiPromotion Values (Backup)  From Shared Preference.  ReminderMaxCountKey (Backup) = " + nReminderMaxCountKeyBackup + " ReminderCountKey (Backup) = " + nReminderCountBackup );
		
		//Back up the current values only when no backup is stored yet
		if( (nReminderMaxCountKeyBackup == -1) &&  (nReminderCountBackup == -1))
		{
			editor.putInt("ReminderMaxCountRoaming", nReminderMaxCountKeyCurrent);
			editor.putInt("ReminderCountRoaming", nReminderCountCurrent);
			editor.putBoolean("NeverRemindMeAgainRoaming", bNeverRemindMeAgainKeyCurrent);
			editor.putInt("MinDataCollectionDaysRoaming", nMinDataCollectionDaysCurrent);
			editor.putInt("ReminderDurationRoaming", nReminderDurationCurrent);

			 editor.commit();
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Write WiFiPromotion Values (Current-->Backedup) To  Shared Preference . ReminderMaxCountKey (Backup) = " + nReminderMaxCountKeyCurrent + " ReminderCountKey (Backup) = " + nReminderCountCurrent + " NeverRemindMeAgainKey (Backup) = " + bNeverRemindMeAgainKeyCurrent + " MinDataCollectionDays (Backup) = " + nMinDataCollectionDaysCurrent + " ReminderDuration (Backup) = " + nReminderDurationCurrent);
			bRetVal = true;
		}
		return bRetVal;
	}

	private boolean RestoreWiFiPromotionSharedPreferenceData()
	{
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- ENTER RevokeWIFIPromotionSettingsForRoaming");
		boolean bRetVal = false;
		SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = prefs.edit();

		//1. For the backed up values
		int nReminderMaxCountBackup = prefs.getInt("ReminderMaxCountRoaming", m_policySettingsEngine.wifiPromotionData.reminderMaxCount);
		int nReminderCountBackup = prefs.getInt("ReminderCountRoaming", 0);
		boolean bNeverRemindMeAgainBackup =  prefs.getBoolean("NeverRemindMeAgainRoaming", false);
		int nMinDataCollectionDaysBackup = prefs.getInt("MinDataCollectionDaysRoaming", m_policySettingsEngine.wifiPromotionData.minDataCollectionDays);
		int nReminderDurationBackup = prefs.getInt("ReminderDurationRoaming", m_policySettingsEngine.wifiPromotionData.reminderDuration);

		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Read WiFiPromotion Values (Backup) From  Shared Preference.  ReminderMaxCountKey (Backup) = " + nReminderMaxCountBackup + " ReminderCountKey (Backup) = " + nReminderCountBackup + " NeverRemindMeAgainKey (Backup) = " + bNeverRemindMeAgainBackup + " MinDataCollectionDays (Backup) = " + nMinDataCollectionDaysBackup + " ReminderDuration (Backup) = " + nReminderDurationBackup );

		//2. For the current values
		int nReminderMaxCountCurrent = prefs.getInt("ReminderMaxCount", m_policySettingsEngine.wifiPromotionData.reminderMaxCount);
		int nReminderCountCurrent = prefs.getInt("ReminderCount", 0);
		boolean bNeverRemindMeAgainCurrent =  prefs.getBoolean("NeverRemindMeAgain", false);
		int nMinDataCollectionDaysCurrent = m_policySettingsEngine.wifiPromotionData.minDataCollectionDays;
		int nReminderDurationCurrent = m_policySettingsEngine.wifiPromotionData.reminderDuration;
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Read WiFiPromotion Values (Current) From  Shared Preference. ReminderMaxCountKey (Current) = " + nReminderMaxCountCurrent + " ReminderCountKey (Current) = " + nReminderCountCurrent + " NeverRemindMeAgainKey (Current) = " + bNeverRemindMeAgainCurrent + " MinDataCollectionDays (Current) = " + nMinDataCollectionDaysCurrent + " ReminderDuration (Current) = " + nReminderDurationCurrent );
		// The defaults above are the current max count and 0, not -1. So if the backup keys were
		// never written, this branch still runs, unless the current max count is itself -1. It
		// then writes the current max count, a count of 0 and false.
		if( (nReminderMaxCountBackup != -1) &&  (nReminderCountBackup != -1))
		{
			//Reset backup values
			editor.putInt("ReminderMaxCountRoaming", -1);
			editor.putInt("ReminderCountRoaming", -1);
			editor.putBoolean("NeverRemindMeAgainRoaming", false);
			editor.putInt("MinDataCollectionDaysRoaming", -1);
			editor.putInt("ReminderDurationRoaming", -1);
			
			editor.commit();
			
			// Min collection days and reminder duration are restored only in memory. Neither the
			// backup nor the update step stores them under a current key.
			m_policySettingsEngine.wifiPromotionData.minDataCollectionDays = nMinDataCollectionDaysBackup;
			m_policySettingsEngine.wifiPromotionData.reminderDuration = nReminderDurationBackup;

			//Restore the backup values
			editor.putInt("ReminderMaxCount", nReminderMaxCountBackup);
			editor.putInt("ReminderCount", nReminderCountBackup);
			editor.putBoolean("NeverRemindMeAgain", bNeverRemindMeAgainBackup);
			 editor.commit();
			 
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:-  Write WiFiPromotion Values (Backup-->Current) To Shared Preference. ReminderMaxCountKey (Not Roaming) = " + nReminderMaxCountBackup+ " ReminderCountKey (Not Roaming) = " + nReminderCountBackup + " NeverRemindMeAgainKey (Not Roaming) = " + bNeverRemindMeAgainBackup + " minDataCollectionDays (Not Roaming) = " + nMinDataCollectionDaysBackup + " reminderDuration (Not Roaming) = " + nReminderDurationBackup);
		}
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- EXIT RevokeWIFIPromotionSettingsForRoaming");
		return bRetVal;
	}

	@Override
	public void RxTxBytesPolled2(long Rx, long Tx)
	{
		//pass the polled Rx,Tx to analytics
		if (m_Analytics != null)
			m_Analytics.UpdateRxTxPolledData(Rx,Tx);

	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void RxTxBytesPolled()
	{
		// These are byte counts since the initial snapshot, not since the last poll.
		long rxBytes = m_lCurrentRXByteCount - m_lInitialRxTxDataRXByteCount; 
		long txBytes = m_lCurrentTXByteCount - m_lInitialRxTxDataTXByteCount; 

		// The policy engine takes transmit first, then receive.
		m_ifrPolicyEngine.WWANRxTxBytesPolled(txBytes,rxBytes);
	}

	@Override
	public void HandlePostSendEvent(CSEvent   response)
	{
   
		if (response.GetCommand().contentEquals("Connected")|| (response.GetCommand().contentEquals("InhDisconnectDetected")))
		{
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[PARTNER_KPI]:SendNetworkStateNotification:connected [ACTIVE_ANALYTICS_CHECK_"+m_nActiveThroughputCheckCount+"] Executing Remove_ACTIVE_ANALYTICS_CHECK");
			// The pending check is removed before a new one is posted, so repeated Connected or
			// InhDisconnectDetected events leave only one check queued.
			Remove_ACTIVE_ANALYTICS_CHECK();

			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[PARTNER_KPI]:SendNetworkStateNotification:connected [ACTIVE_ANALYTICS_CHECK_"+m_nActiveThroughputCheckCount+"]. Executing Post_ACTIVE_ANALYTICS_CHECK() ,m_nActiveThroughputCheckCount is "+m_nActiveThroughputCheckCount);
			Post_ACTIVE_ANALYTICS_CHECK();
		}
	}
	

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Checks the ID against the comma separated list of IDs and "start-end" ranges in sFemtocellClassifier
	private boolean IsFemtoCell(Integer nID)
	{
		boolean bRet = false;
		if (sFemtocellClassifier != null && sFemtocellClassifier.length()>0)
		{
			String[] numbersAsString = sFemtocellClassifier.split(",");
			for (String sNID_OP : numbersAsString)
			{
				if (sNID_OP.indexOf("-")>-1)
				{
					// An entry like "200-210" is a range with both ends included. For example,
					// with "100,200-210" the IDs 100 and 205 match, but 150 does not.
					int start = Integer.parseInt(sNID_OP.substring(0,sNID_OP.indexOf("-")).trim());
					int end = Integer.parseInt(sNID_OP.substring(sNID_OP.indexOf("-")+1).trim());
					// The start must be strictly below the end, so "5-5" counts as malformed.
					if (start<end)
					{
						if(nID >= start && nID <= end)
							return true;
					}
					else
					{
						MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "IsFemtoCell: ERROR incorrect string format");
						// A malformed range empties the classifier, so every later call returns
						// false until it is set again.
						sFemtocellClassifier = "";
						return false;
					}
				}
				else if (Integer.parseInt(sNID_OP.trim()) == nID)
				{
					return true;
				}
			}
			
		}
		return bRet;
	}
	
	 
	
@Override
public void OnDataUsageNotification(
  		ResultHandler.DataUsagePolicyEvent cCurrentState, 
  		ResultHandler.DataUsageSuspendedState cSusp,
    		int Reserved) 
    {
    	MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, " MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:Datausage_Tracking: Rcvd DataUsagePolicyEvent = " + cCurrentState.name() + " DataUsageSuspendedState = " + cSusp.name());
		//route to radio policy engine
		if(m_radioPolicyEngine != null)
		{
			m_radioPolicyEngine.OnDataUsageNotification(cCurrentState, cSusp, Reserved);
		}

    }
	


	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static int GetLastChangedCellTowerID()
	{
		return m_nLastCellID;
	}

	
	
	@Override
	public ConnectivityEngine.CanExecuteThroughputResults CanExecuteActiveThroughputCheck(String sInSSID)
	{		
		ConnectivityEngine.CanExecuteThroughputResults throughputResultObj = new ConnectivityEngine.CanExecuteThroughputResults();
		
    	// For WWAN the active throughput check never runs, yet the error code reports success, so
    	// callers see no failure.
    	throughputResultObj.bExecuteActiveThroughputCheck            = false; 
		throughputResultObj.bIsSkippingThroughputBecauseOfSsid       = false;  
    	throughputResultObj.nRunLatencyThroughputTestErrorCode       = LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.ErrorSuccess.getNumVal(); // General success

		return throughputResultObj; 
	}
	


	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected Boolean IsBoingoNetwork(String sInSsid)
	{
		// WWAN is NOT boingo
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public int IsConnected(Context c)
	{
		
        boolean bMobileConnected = false;

        NetworkInfo[] ni = (UtilityFuncs.GetAllNetworkInfo(m_service));
        
        // The result is 1 when any available mobile, MMS or HIPRI network is CONNECTED, and 0
        // otherwise, including for an empty array. Null entries are logged and skipped.
        for(int n=0;n<ni.length;n++)
        {
        	if( ni[n] != null && ni[n].isAvailable() )
        	{
		            switch (ni[n].getType())
		            {
		            
			            case ConnectivityManager.TYPE_MOBILE:
			            ni[n].getState();
			            if (ni[n].getState() ==NetworkInfo.State.CONNECTED)
			            	bMobileConnected = true;
			            break;
			        	case ConnectivityManager.TYPE_MOBILE_MMS:
			        	ni[n].getState();
						if (ni[n].getState() ==NetworkInfo.State.CONNECTED)
							bMobileConnected = true;
						break;
						case ConnectivityManager.TYPE_MOBILE_HIPRI:
						if (ni[n].getState() ==NetworkInfo.State.CONNECTED)
							bMobileConnected = true;
						break;
						default:
						break;
		            }	
        	}
        	else if( ni[n] == null )
        	{
        		MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "IsConnected() ni["+n+"] is returning null");
        	}
        }

        return (bMobileConnected ? 1 : 0);
	}
}
