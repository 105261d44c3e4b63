/*
 * Gives the rest of the service one shared entry point to the radio policy table. The table holds
 * base-station settings keyed by SID, NID and BSID, and each setting carries a list of time slots
 * with a start, an end and an offload type. GetInstance refreshes the static database references
 * from the application context on each call and returns the one instance, so every other method
 * depends on it having run first. The lookups reopen the database if Close shut it. IsInPolicy
 * builds on GetPolicySetting to decide whether a given time falls inside one of a station's slots.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.format.Time;

import com.dallenia.nwd.common.BaseStationSetting;
import com.dallenia.nwd.db.MNDDBAccessManager;
import com.dallenia.nwd.db.MNDDBRadioPolicy;
import com.dallenia.nwd.log.MNDLog;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

public class RadioPolicyListManager 
{
	/**
	 * Created once when the class loads, and the private constructor keeps it the only instance.
	 */
	private static final RadioPolicyListManager instanceRadioPolicyListManager = new RadioPolicyListManager();
	/**
	 * Static, so these references are shared by all callers and rewritten by every GetInstance
	 * call.
	 */
	private static MNDDBAccessManager m_DBAccessManager = null;
	private static MNDDBRadioPolicy m_DBRadioPolicy = null;

	
    private RadioPolicyListManager()
	{
    }
    
    public static RadioPolicyListManager GetInstance()
    {
    	// If MNDDBAccessManager.GetInstance returns null, m_DBRadioPolicy is not reset and keeps
    	// whatever value it held before.
    	Context cnxt = SMSIMNDApplication.getContext();
    	m_DBAccessManager = MNDDBAccessManager.GetInstance(cnxt);
		if(m_DBAccessManager != null)
		{
			m_DBRadioPolicy = m_DBAccessManager.GetRadioPolicyDatabase();
		}
    	return instanceRadioPolicyListManager; 
    }
    
    /**
     * Closes only an open database. GetPolicySetting(s) and IsNearHotSpot reopen it when needed, so
     * the manager can still be used after this.
     */
    public static void Close()
    {
    	if((m_DBRadioPolicy != null) && (m_DBRadioPolicy.IsDBOpened()))
		{
    		m_DBRadioPolicy.closeDatabase();
		}
    }
    
    /**
     * Builds a dash-joined key, such as "4-12-300" for SID 4, NID 12 and BSID 300. In the code
     * shown it only labels log output.
     */
    private String GetKey(int SID,int NID,int BSID)
    {
	     return Integer.toString(SID) + "-" + Integer.toString(NID) + "-" + Integer.toString(BSID);
    }
    
    /**
     * Counts RADIO-type entries through the reference set by GetInstance. Unlike the other
     * lookups, it does not reopen a closed database.
     */
    public long GetPolicySettingsCount()
    {
    	return m_DBRadioPolicy.GetBaseStationCount(MNDDBRadioPolicy.PolicyType.RADIO);
    }

	/**
	 * Fills "list_size", then for each index i the keys BSIDi, SIDi, NIDi, START_TIMESi,
	 * END_TIMESi and OFFLOADTYPE_VALUESi. Indexes follow HashMap iteration order, so they are not
	 * stable between calls. A null map writes nothing and returns false. An empty map writes
	 * list_size 0 and returns true. Reopens a closed database first.
	 */
	public Boolean GetPolicySettings(Bundle bundle) 
	{
		Boolean bRet = false;
		if(!m_DBRadioPolicy.IsDBOpened())
		{
			m_DBRadioPolicy.openDatabase();
		}
		HashMap<String,BaseStationSetting> m_mapBaseStationSettings = m_DBRadioPolicy.GetAllBaseStationSettingObjects(MNDDBRadioPolicy.PolicyType.RADIO);
		if (m_mapBaseStationSettings != null)
		{
			bRet = true;
			bundle.putInt("list_size", m_mapBaseStationSettings.size());
		    Enumeration<String> strEnum = Collections.enumeration(m_mapBaseStationSettings.keySet());
		    int index = 0;
			while (strEnum.hasMoreElements())
			{
				String sKey = strEnum.nextElement();
				BaseStationSetting bss = m_mapBaseStationSettings.get(sKey);
				bundle.putInt("BSID"+String.valueOf(index),bss.m_nBSID);
				bundle.putInt("SID"+String.valueOf(index),bss.m_nSID);
				bundle.putInt("NID"+String.valueOf(index),bss.m_nNID);
				
				// Send All Start Times
				StringBuilder sbStartTimes = new StringBuilder();
				for (int n = 0;n<bss.m_arrBSInfo.size();n++)
				{
					// Each time is written as hours:minutes:seconds followed by ", ", so slots
					// starting at 08:00 and 20:00 give "08:00:00, 20:00:00, " with a trailing
					// separator. A station with no slots gives an empty string.
					sbStartTimes.append(bss.m_arrBSInfo.get(n).m_StartTime.format("%H:%M:%S") + ", ");
				}
				bundle.putString("START_TIMES"+String.valueOf(index), sbStartTimes.toString());
				
				// Send All End Times
				StringBuilder sbEndTimes = new StringBuilder();
				for (int n = 0;n<bss.m_arrBSInfo.size();n++)
				{
					sbEndTimes.append(bss.m_arrBSInfo.get(n).m_EndTime.format("%H:%M:%S") + ", ");
				}
				bundle.putString("END_TIMES"+String.valueOf(index), sbEndTimes.toString());
				
				// Send All OffLoad Types
				StringBuilder sbOffLoadTypes = new StringBuilder();
				for (int n = 0;n<bss.m_arrBSInfo.size();n++)
				{
					// All three strings list slots in the same order, so the n-th entries of
					// START_TIMES, END_TIMES and OFFLOADTYPE_VALUES describe one slot.
					sbOffLoadTypes.append(bss.m_arrBSInfo.get(n).m_shOffloadType.toString() + ", ");
				}
				bundle.putString("OFFLOADTYPE_VALUES"+String.valueOf(index), sbOffLoadTypes.toString());
				
				index++;
			}
		}
		return bRet;
	}
    
    public BaseStationSetting GetPolicySetting(int SID,int NID,int BSID,int nTechType)
    {
        BaseStationSetting setting = null;
        String bsKey = GetKey(SID, NID, BSID);
        
        MNDLog.v("MNDLOG_JAVA_RADIOPOLICYLIST","GetPolicySetting key = " + bsKey);
     
        //First look in the policy table for this SID NID BSID setting
        if(m_DBRadioPolicy != null)
	    {
        	if(!m_DBRadioPolicy.IsDBOpened())
        	{
        		m_DBRadioPolicy.openDatabase();
        	}
        	// nTechType is passed to the database query together with the three IDs and the RADIO
        	// policy type.
        	setting = m_DBRadioPolicy.GetBaseStationSetting(SID, NID, BSID,MNDDBRadioPolicy.PolicyType.RADIO, nTechType);
        	if(setting != null)
        	{
        		MNDLog.v("MNDLOG_JAVA_RADIOPOLICYLIST","GetPolicySetting Found Object SID= "+ setting.m_nSID + " NID:" + setting.m_nNID + " BSID:" + setting.m_nBSID);
        	}
        	else
        		MNDLog.v("MNDLOG_JAVA_RADIOPOLICYLIST","GetPolicySetting Found Object = NULL");            	

	    }
        else
        {
        	MNDLog.v("MNDLOG_JAVA_RADIOPOLICYLIST","m_DBRadioPolicy is NULL!");
        }
        return setting;
    }

     /**
      * Checks the slots in stored order and stops at the first one that contains currentTime,
      * writing that slot's index into activeToDIndex. A null setting, or one with no slots, counts
      * as not in policy.
      */
     public boolean IsInPolicy(Time currentTime,int SID,int NID,int BSID,RadioPolicyEngine.ActiveToDIndex activeToDIndex,int nTechType)
     {
         BaseStationSetting bsSettingObj = GetPolicySetting(SID,NID,BSID,nTechType);

         MNDLog.v("MNDLOG_JAVA_RADIOPOLICYLIST","currentTime = " + currentTime.toString());
         boolean retVal = false;

         // Reset first, so a false result always leaves -1 and never an index from an earlier
         // check.
         activeToDIndex.SetIndex(-1);	// Set to invalid Index
         
     	if (bsSettingObj == null || bsSettingObj.m_arrBSInfo.size() == 0)
     	{
 	    	MNDLog.v("MNDLOG_JAVA_RADIOPOLICYLIST","ERROR! BaseStationSetting is NULL");
 	    	return retVal;
     	}
   
     	for (int i = 0; i < bsSettingObj.m_arrBSInfo.size();i++)
     	{
	         Time startTimeObj = bsSettingObj.m_arrBSInfo.get(i).m_StartTime;
	         Time endTimeObj = bsSettingObj.m_arrBSInfo.get(i).m_EndTime;
	
	         MNDLog.v("MNDLOG_JAVA_RADIOPOLICYLIST","bsSettingObj.m_nStartTime["+Integer.toString(i)+"] = " + startTimeObj.toString());
	         MNDLog.v("MNDLOG_JAVA_RADIOPOLICYLIST","bsSettingObj.m_nEndTime["+Integer.toString(i)+"] = " + endTimeObj.toString());
	   
	         // Same-day slot, where the start is inclusive and the end is exclusive. With 08:00 to
	         // 17:00, both 08:00 and 12:00 match but 17:00 does not.
	         if (startTimeObj.before(endTimeObj))//for positive rule
	         {
	                 if (currentTime.after(startTimeObj) && currentTime.before(endTimeObj))
	                 {
	                         retVal = true;
	                         activeToDIndex.SetIndex(i);
	                         break;
	                 }
	                 else if (!currentTime.after(startTimeObj) && !currentTime.before(startTimeObj))
	                 {
	                         // Treat currentTime that is exactly the start time as in the time slot.
	                         retVal = true;
	                         activeToDIndex.SetIndex(i);
	                         break;
	                 }
	
	         }
	         else if (endTimeObj.before(startTimeObj))//for reverse rule
	         {
	                 if ((currentTime.before(endTimeObj)) || (currentTime.after(startTimeObj)))
	                 {
	                         retVal = true;
	                         activeToDIndex.SetIndex(i);
	                         break;
	                 }
	                 else if(!currentTime.after(startTimeObj) && !currentTime.before(startTimeObj))
	                 {
	                         // Treat currentTime that is exactly the start time as in the time slot.
	                         retVal = true;
	                         activeToDIndex.SetIndex(i);
	                         break;
	                 }
	
	         }
	         else
	         {
	                 // A start equal to its end is treated as covering all times, so this slot
	                 // matches whatever currentTime is.
	                 retVal = true;
	                 activeToDIndex.SetIndex(i);
	                 break;
	         }

     	}
         if(!retVal)
         {
        	 MNDLog.v("MNDLOG_JAVA_RADIOPOLICYLIST","CurrentTime not in Policy.");
         }

         return retVal;
     }

	/**
	 * Returns false without querying when no database reference is set. Otherwise it reopens a
	 * closed database and delegates the location test to it.
	 */
	public boolean IsNearHotSpot(Location location)
	{
        boolean bRet = false;
    	if(m_DBRadioPolicy != null)
	    {
	    	if(!m_DBRadioPolicy.IsDBOpened())
			{
	    		m_DBRadioPolicy.openDatabase();
			}    		
    		bRet = m_DBRadioPolicy.IsNearHotSpot(location);
	    }
	    return bRet;
	}

}
