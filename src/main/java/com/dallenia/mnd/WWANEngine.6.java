package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;

public class WWANEngine extends ConnectivityEngine implements DataUsagePolicyEngine.ResultHandler
{
	/**
	 * This field is static, so the cached phone type is shared by all instances.
	 */
	static int m_nMobileDataType = -1; // cached phone type, -1 until known
	
	private int m_nSIMState;
	int	m_nRSSI;
	int m_nRssiPercent;
	int m_nNetworkType;
	int m_nNetworkTypeFamily;
	
	private ServiceState m_serviceState;
	
	private IFRPolicyEngine m_ifrPolicyEngine;
	private int m_nRoamingSimulationMode;
	private MNDRadioManagementHelper m_WWANDataManager;
	private String m_sBaseCellType;
	private WWANSignalStrengthData m_WWANSignalStrengthData;
	
	private Boolean m_bBSIDSimulationStarted;
	
	enum MobileDataState
	{
		UNKNOWN, ENABLING, ENABLED, DISABLING, DISABLED
	}
	
	/////////////////////////////////////////////////////////////
	// - OnCommand_getconnectioninfo()
	// 
	/////////////////////////////////////////////////////////////
	public void OnCommand_getconnectioninfo(ISEvent command, ISEvent response)
	{
		Boolean bMobileConnected = false;

		response.SetCommand("getconnectioninfo");

		NetworkInfo[] ni = UtilityFuncs.GetAllNetworkInfo(m_service);
		for(int n=0;n<ni.length;n++)
		{
			if(ni[n] != null)
			{
				if(!ni[n].isAvailable())
					continue;
			}
			else
			{
				MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "OnCommand_getconnectioninfo() " + "ni[" + n + "] is returning null");
				continue;
			}

			switch(ni[n].getType())
			{
				case ConnectivityManager.TYPE_MOBILE:
					ni[n].getState();
					if(ni[n].getState() == NetworkInfo.State.CONNECTED)
					{
						bMobileConnected = true;
					}
					break;

				case ConnectivityManager.TYPE_MOBILE_MMS:
					ni[n].getState();
					if(ni[n].getState() == NetworkInfo.State.CONNECTED)
					{
						bMobileConnected = true;
					}
					break;
			}
		}
		if(bMobileConnected == true)
		{
			response.SetString("connectionstate", "connected");
		}
		else
		{
			response.SetString("connectionstate", "idle");
		}
	}	
	
	//if mode is set to -1 then set roaming status as card says
	//if mode is set to 0 then set roaming status as not roaming
	//if mode is set to 1 then set roaming status as roaming
	/////////////////////////////////////////////////////////////
	// - OnCommand_roaming_simulation()
	//
	// inputs: 
	//	ISEvent command
	//	ISEvent reponse
	// 
	//////////////////////////////////////////////////////////////
	public void OnCommand_roaming_simulation(ISEvent command, ISEvent response)
	{
		final boolean bTrue = true;
		int nActualRoamingState;
		int nMode = command.GetInt("mode");
		// When the mode is unchanged, the method returns without touching the response.
		if(m_nRoamingSimulationMode == nMode) return;
		Boolean bRoamingStateChanged = false;
		
		if(m_serviceState != null && m_serviceState.getRoaming())
			nActualRoamingState = 1;
		else
			nActualRoamingState = 0;
		
		if(m_ifrPolicyEngine != null)	// may be null
		{
			// The policy engine is told the new mode even when no roaming change is reported.
			m_ifrPolicyEngine.RoamingSimulation(nMode);
		}
		
		// When returning to the real reading, the old simulated value is compared with the actual
		// roaming state. A change is reported only if they differ.
		if(nMode == -1)	//switch back to actual reading
		{
			if(nActualRoamingState != m_nRoamingSimulationMode)
				bRoamingStateChanged = true;
		}
		else
		{
			if(m_nRoamingSimulationMode == -1) //was using actual roaming status
			{
				if(nActualRoamingState != nMode)
				{
					bRoamingStateChanged = true;
				}
			}
			else
			{
				// Switching straight between two simulated modes always counts as a change,
				// because equal modes already returned early.
				bRoamingStateChanged = true;
			}
		}
		
		// The mode is stored before the messages are posted, because handlers that call
		// IsRoaming() must see the new mode.
		m_nRoamingSimulationMode = nMode;

		if(bRoamingStateChanged)
		{
			CSEvent event = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
			event.SetFromJava();
			event.SetModule("smwwan");
			event.SetCommand("SetRoaming");

			if(m_nRoamingSimulationMode != -1)
			{
				event.SetBool("Roaming", (m_nRoamingSimulationMode == 1) ? bTrue : false);
				MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "RSSI_Profile_tracking: " + "'Roaming' set for simulation is " + response.GetBool("Roaming"));
			}
			else
			{
				event.SetBool("Roaming", (nActualRoamingState == 1) ? bTrue : false);
			}

			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Posting ROAMING_STATE_CHANGE_DETECTED");
			m_handler.sendEmptyMessage(17);
			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Posting SEND_NETWORK_INFO as m_nRoamingSimulationMode = " + m_nRoamingSimulationMode);
			m_handler.sendEmptyMessage(8);
			
			event.SetError(0);
			SendEvent(event);
		}
	}

	/////////////////////////////////////////////////////////////
	// - GetMobileDataType()
	// 
	//////////////////////////////////////////////////////////////
	public static synchronized int GetMobileDataType(Context context)
	{
		int nType = m_nMobileDataType;
		if (m_nMobileDataType == -1)	// not yet initialized
		{
			nType = UtilityFuncs.GetPhoneState(context, "getPhoneType");

			if (nType != 0 /*PHONE_TYPE_NONE*/)
			{
				m_nMobileDataType = nType;
			}
			else
			{
				int nNetworkType = UtilityFuncs.GetPhoneState(context, "getNetworkType");
				MNDLog.i("MNDLOG_JAVA_MOBILE", "GetMobileDataType() - tm.getNetworkType returned: " + nNetworkType);
				
				switch (nNetworkType)
				{
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					nType = 0;
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					nType = TelephonyManager.PHONE_TYPE_GSM;
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					nType = TelephonyManager.PHONE_TYPE_CDMA;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					// The context passed in must be an MNDService when the network type is LTE.
					// Any other Context throws ClassCastException here.
					if(((MNDService)context).isCoarseLocationPermissionGranted())
					{
						CellLocation location = UtilityFuncs.GetCellLocation(context);
						// When the cell location is null, nType stays 0 from the failed phone type
						// lookup, so nothing is cached.
						if (location != null)
						{
							if(location instanceof CdmaCellLocation)
								nType = TelephonyManager.PHONE_TYPE_CDMA;
							else if(location instanceof GsmCellLocation)
								nType = TelephonyManager.PHONE_TYPE_GSM;
							else
								nType = 0;
						}
						break;
					}
					else
					{
						nType = TelephonyManager.PHONE_TYPE_GSM;
						break;
					}
				default:
					// any other network type is taken as GSM
					nType = TelephonyManager.PHONE_TYPE_GSM;
				}				
				// The model override applies only when no type could be found, and it is not
				// applied on top of a GSM or CDMA result.
				if(nType == 0 &&
					(Build.MODEL.toLowerCase().equals("sch-i915") ||
					 Build.MODEL.toLowerCase().equals("sch-i925") ||
					 Build.MODEL.toLowerCase().equals("v72c"))) // these models are treated as CDMA
					nType = TelephonyManager.PHONE_TYPE_CDMA;
				 if (nType != 0)
				 {
					 m_nMobileDataType = nType;
				 }
			}
		}
		return nType;
	}

	/**
	 * Any type not listed maps to "Unknown" and is logged.
	 */
	public static String hlpr_NetworkTypeString(int iNetworkType)
	{
		String sNetworkType = "";

		switch(iNetworkType)
		{
			case TelephonyManager.NETWORK_TYPE_1xRTT:	sNetworkType =  "1xRTT"; break;
			case TelephonyManager.NETWORK_TYPE_CDMA:	sNetworkType =  "CDMA"; break;
			case TelephonyManager.NETWORK_TYPE_EDGE:	sNetworkType =  "EDGE"; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:	sNetworkType =  "EVDO rev. 0"; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:	sNetworkType =  "EVDO rev. A"; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:	sNetworkType =  "EVDO rev. B"; break;
			case TelephonyManager.NETWORK_TYPE_GPRS:	sNetworkType =  "GPRS"; break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:	sNetworkType =  "HSDPA"; break;//3.5g
			case TelephonyManager.NETWORK_TYPE_HSPA:	sNetworkType =  "HSPA"; break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:	sNetworkType =  "HSUPA"; break;//3.5g
			case TelephonyManager.NETWORK_TYPE_IDEN:	sNetworkType =  "iDen"; break;
			case TelephonyManager.NETWORK_TYPE_LTE: 	sNetworkType =  "LTE"; break; //LTE
			case TelephonyManager.NETWORK_TYPE_UMTS:	sNetworkType =  "UMTS"; break;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:	sNetworkType =  "Unknown"; break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:	sNetworkType =  "eHRPD"; break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:	sNetworkType =  "HSPA+"; break;
			default: 
				MNDLog.i("MNDLOG_JAVA_MOBILE", "hlpr_NetworkTypeString(): " + "No implementation for iNetworkType == " + iNetworkType + "!");
				sNetworkType =  "Unknown"; break;
		}
		
		return sNetworkType;
	}

	/**
	 * Families are 0, 1 and 2, shown by hlpr_NetworkTypeFamilyString as "2G", "3G" and "LTE". EVDO
	 * and eHRPD count as 3G. Unlisted types fall back to 0, so -1 is never returned.
	 */
	public static int hlpr_NetworkTypeFamily(int iNetworkType)
	{
		int iNetworkTypeFamily = -1;

		switch(iNetworkType)
		{
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:	iNetworkTypeFamily = 0; break;
			case TelephonyManager.NETWORK_TYPE_GPRS:	iNetworkTypeFamily = 0; break;
			case TelephonyManager.NETWORK_TYPE_EDGE:	iNetworkTypeFamily = 0; break;
			case TelephonyManager.NETWORK_TYPE_CDMA:	iNetworkTypeFamily = 0; break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:	iNetworkTypeFamily = 0; break;
			case TelephonyManager.NETWORK_TYPE_IDEN:	iNetworkTypeFamily = 0; break;
			case TelephonyManager.NETWORK_TYPE_UMTS:	iNetworkTypeFamily = 1; break;
			case TelephonyManager.NETWORK_TYPE_HSPA:	iNetworkTypeFamily = 1; break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:	iNetworkTypeFamily = 1; break; 
			case TelephonyManager.NETWORK_TYPE_HSUPA:	iNetworkTypeFamily = 1; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:	iNetworkTypeFamily = 1; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:	iNetworkTypeFamily = 1; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:	iNetworkTypeFamily = 1; break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:   iNetworkTypeFamily = 1; break;
			case TelephonyManager.NETWORK_TYPE_LTE:		iNetworkTypeFamily = 2; break; //LTE
			case TelephonyManager.NETWORK_TYPE_HSPAP:	iNetworkTypeFamily = 1; break;
			default: MNDLog.i("MNDLOG_JAVA_MOBILE", "hlpr_NetworkTypeFamily(): " + "No implementation for iNetworkType == " + iNetworkType + "!");
				iNetworkTypeFamily = 0; break;
		}
				
		return iNetworkTypeFamily;
	}

	public static String hlpr_NetworkTypeFamilyString(int iNetworkTypeFamily)
	{
		String sNetworkTypeFamilyString = "";
		
		switch(iNetworkTypeFamily)
		{
		case 0: sNetworkTypeFamilyString = "2G"; break;
		case 1: sNetworkTypeFamilyString = "3G"; break;
		case 2: sNetworkTypeFamilyString = "LTE"; break;
		default: 
			 MNDLog.i("MNDLOG_JAVA_MOBILE", "hlpr_NetworkTypeFamilyString(): " + "No implementation for iNetworkTypeFamily == " + iNetworkTypeFamily + "!");
													sNetworkTypeFamilyString = "UNKNOWN"; break;
		}
        return sNetworkTypeFamilyString;
	}

	public int Get_Current_hlpr_NetworkTypeFamily()
	{
		return m_nNetworkTypeFamily;
	}

	public int Get_Current_hlpr_NetworkType()
	{
		return m_nNetworkType;
	}

	/**
	 * Returns -1 for a non-numeric string and for Integer.MAX_VALUE. An input of "-1" gives the
	 * same result, so callers cannot tell these cases apart.
	 */
	private int parseLteSignalStrengthParam(String splittedsignalStrengthString)
	{
		int param = -1; /*SIGNALSTRENGTH_NONE_OR_UNKNOWN = -1*/
		try
		{
			param = Integer.parseInt(splittedsignalStrengthString);
			// Integer.MAX_VALUE is treated as unset and mapped to the default value (-1)
			if(param == Integer.MAX_VALUE)
				param = -1;
		}
		catch(NumberFormatException nfe1)
		{
			MNDLog.v( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "[Sprint_NTK] Failed to parse LTE Signal param from the SignalStrength string");
		}

		return param;
	}

	private void SendUpdateRssiEvent(boolean isGsm)
	{
		CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		response.SetFromJava();
		response.SetModule("smwwan");
		response.SetCommand("UpdateRssi");
		response.SetError(0);
		response.SetInt("RssiValue", m_nRSSI);
		response.SetInt("RssiPercent", m_nRssiPercent);
		String currentOperatorName = UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName");
		response.SetString("currentoperatorname", currentOperatorName);
		if(isGsm)
		{
			MNDLog.v( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- onSignalStrengthsChanged(GSM):- RssiValue=" + m_nRSSI + ", RssiPercent=" + m_nRssiPercent + ", IsGsm=true, CurrentOperatorName=" + currentOperatorName);
			response.SetBool("IsGsm", true);
		}
		else
		{
			response.SetBool("IsGsm", false);
			response.SetInt("CdmaRSSI", m_WWANSignalStrengthData.getCdmaRSSI());
			response.SetInt("CdmaECIO", m_WWANSignalStrengthData.getCdmaECIO());
			response.SetInt("EvdoRSSI", m_WWANSignalStrengthData.getEvdoRSSI());
			response.SetInt("EvdoECIO", m_WWANSignalStrengthData.getEvdoECIO());
			response.SetInt("EvdoSNR", m_WWANSignalStrengthData.getEvdoSNR());
			response.SetInt("RSCP", m_WWANSignalStrengthData.getRSCP());
			response.SetInt("SignalStrengthAsASU", m_WWANSignalStrengthData.getSignalStrengthAsASU());
			response.SetInt("SignalStrengthLevel", m_WWANSignalStrengthData.getSignalStrengthAsLevel());
			response.SetInt("LteRSSI", m_WWANSignalStrengthData.getLteRSSI());
			response.SetInt("LteRSRP", m_WWANSignalStrengthData.getLteRSRP());
			response.SetInt("LteRSRQ", m_WWANSignalStrengthData.getLteRSRQ());
			response.SetInt("LteSNR", m_WWANSignalStrengthData.getLteSNR());
			response.SetInt("LteCQI", m_WWANSignalStrengthData.getLteCQI());
			response.SetInt("LteENodeBID", m_WWANSignalStrengthData.getLteENodeBID());
			response.SetInt("RncId", m_WWANSignalStrengthData.getRadioNetworkControllerId());

			MNDLog.v( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- onSignalStrengthsChanged():- " +
					"m_sBaseCellType=" + m_sBaseCellType +
					", RssiValue=" + m_nRSSI +
					", RssiPercent=" + m_nRssiPercent +
					", CdmaRSSI=" + m_WWANSignalStrengthData.getCdmaRSSI() +
					", CdmaECIO=" + m_WWANSignalStrengthData.getCdmaECIO() +
					", EvdoRSSI=" + m_WWANSignalStrengthData.getEvdoRSSI() +
					", EvdoECIO=" + m_WWANSignalStrengthData.getEvdoECIO() +
					", EvdoSNR=" + m_WWANSignalStrengthData.getEvdoSNR() +
					", RSCP=" + m_WWANSignalStrengthData.getRSCP() +
					", SignalStrengthAsAsu=" + m_WWANSignalStrengthData.getSignalStrengthAsASU() +
					", SignalStrengthAsLevel=" + m_WWANSignalStrengthData.getSignalStrengthAsLevel() +
					", LteRSSI=" + m_WWANSignalStrengthData.getLteRSSI() +
					", LteRSRP=" + m_WWANSignalStrengthData.getLteRSRP() +
					", LteRSRQ=" + m_WWANSignalStrengthData.getLteRSRQ() +
					", LteSNR=" + m_WWANSignalStrengthData.getLteSNR() +
					", LteCQI=" + m_WWANSignalStrengthData.getLteCQI() +
					", LteEnodeBID=" + m_WWANSignalStrengthData.getLteENodeBID() +
					", LteRncId=" + m_WWANSignalStrengthData.getRadioNetworkControllerId() +
					", IsGsm=false" +
					", CurrentOperatorName=" + currentOperatorName);
		}

		SendEvent(response);
	}

	/////////////////////////////////////////////////////////////
	// - GetDisconnectedReason()
	// 
	//////////////////////////////////////////////////////////////
	private int GetDisconnectedReason()
	{
		int reason = 0;

		// check if airplane mode is on
		int airplane_mode_enabled = UtilityFuncs.getInstance(m_context).getSystemSettingValue(Settings.System.AIRPLANE_MODE_ON, -1);
		
		// check if mobile data enabled		
		MobileDataState dataState;
		if(m_WWANDataManager.GetRadioState() == true)
		{
			dataState = MobileDataState.ENABLED;
		}
		else
		{
			dataState = MobileDataState.DISABLED;
		}
		
		MNDLog.i( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MND-8039_Tracking:- GetDisconnectedReason() " + "data_enabled=" + dataState.toString() + " airplane_enabled=" + airplane_mode_enabled);
		
		if(airplane_mode_enabled == 1)
		{
			// RED - airplane mode is on
			reason = 601;
		}
		else if(dataState == MobileDataState.DISABLED)
		{
			// RED - mobile data is not enabled
			reason = 600;
		}
		else if(GetMobileDataType(m_service) == TelephonyManager.PHONE_TYPE_GSM && 
				(m_nSIMState == -1 || m_nSIMState != TelephonyManager.SIM_STATE_READY))
		{
			// RED - SIM card required but not ready
			reason = 602;
		}
		else if(m_serviceState != null && m_serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE)
		{
			// RED - Out of coverage
			reason = 603;
		}
		else if(m_serviceState != null && m_serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY)
		{
			// RED - emergency calls only
			reason = 604;
		}
		else
		{
			NetworkInfo wifi_ni = UtilityFuncs.GetNetworkInfo(m_service, ConnectivityManager.TYPE_WIFI);
			if(wifi_ni != null && (wifi_ni.getState() ==  NetworkInfo.State.CONNECTED || wifi_ni.getState() == NetworkInfo.State.CONNECTING))
			{
				// RED - Wifi is connected or connecting to a network
				reason = 605;
			}
		}
		MNDLog.i( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MND-8039_Tracking:- GetDisconnectedReason() returns " + reason);
		return reason;	
	}
	
	/**
	 * Splits the ID into bytes with the least significant byte first. For example, 0x12345678
	 * gives {0x78, 0x56, 0x34, 0x12}. The callers index into this order.
	 */
	private byte[] getByteArray(int nCellID)
	{
		byte[] l_byte_array = new byte[4];
		byte MASK_c = (byte)0xFF;
		for (short index = 0; index <= 3; index++)
		{
			l_byte_array[index] = (byte) ((nCellID >> (index * 8)) & MASK_c);
		}
		return l_byte_array;
	}
	
	/**
	 * Takes bytes 2 and 3 of the cell ID, which is the upper 16 bits. For example, 0x12345678
	 * gives 0x1234. A negative cell ID still gives a value from 0 to 0xFFFF because each byte is
	 * masked.
	 */
	private int getRadioNetworkControllerID(int nCellID)
	{
		byte[] l_byte_array = getByteArray(nCellID);
		int MASK_c = 0xFF;
		
		int l_result = l_byte_array[2] & MASK_c;
		int l_temp = (l_byte_array[3] & MASK_c) << 8;
		l_result = l_result + l_temp;
		
		return l_result;
	}
	
	/**
	 * Builds the eNodeB ID from byte 1, byte 2 and the low nibble of byte 3, which gives bits 8 to
	 * 27 of the cell ID. For example, 0x12345678 gives 0x56 | 0x34 << 8 | 0x2 << 16 = 0x23456.
	 */
	private int getENodeBID(int nCellID)
	{
		int nENodeB = 0; 
	    byte[] l_byte_array = getByteArray(nCellID);
	    int MASK_c = 0xFF;
	    int l_byte = 0;
	    int byte_0 = 0x0F; 

	    l_byte = l_byte_array[1] & MASK_c;
	    nENodeB = l_byte;
	   
	    l_byte = l_byte_array[2] & MASK_c;
	    nENodeB |= ( l_byte << 8);
	   
	    // Only the low four bits of the top byte are used, so the result never exceeds 20 bits.
	    l_byte = l_byte_array[3] & byte_0 & MASK_c;
	    nENodeB |= ( l_byte << 16);

	    return nENodeB;
	}

	/////////////////////////////////////////////////////////////
	// - SimulatedBSID()
	//  Updates the base station ID, network ID and SID 
	// of the connected base station 
	/////////////////////////////////////////////////////////////
	public void SimulatedBSID(int BSID, int SID, int NID)
	{
		if(BSID != -1 && SID != -1 && NID != -1)
		{
			if (m_bBSIDSimulationStarted == false)
			{
				MNDLog.d( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Cell Location Simulation Started");
				m_bBSIDSimulationStarted = true;
			}
			
			Message msg = Message.obtain();
			msg.what = 100;
			Bundle bundle = new Bundle();
			bundle.putInt("CellId", BSID);
			bundle.putInt("lastCellId", -1);
			bundle.putInt("SID", SID);
			bundle.putInt("lastSID", -1);
			bundle.putInt("NID", NID);
			bundle.putInt("lastNID", -1);
			String sBaseCellType;
			if(GetMobileDataType(m_service) == TelephonyManager.PHONE_TYPE_GSM)
			{
				sBaseCellType = "GSM";
			}
			else
			{
				sBaseCellType = "CDMA";
			}
			bundle.putString("baseCellType", sBaseCellType);
			// This compares references. It matches only because sBaseCellType is assigned the same
			// "GSM" literal above.
			bundle.putInt("NetworkType", (sBaseCellType == "GSM" ? TelephonyManager.NETWORK_TYPE_GPRS : TelephonyManager.NETWORK_TYPE_CDMA));
			msg.setData(bundle);
			m_handler.sendMessage(msg);
		}
		else
		{
			MNDLog.d( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Cell Location Simulation Stopped");
			m_bBSIDSimulationStarted = false;
			CellLocation.requestLocationUpdate();
		}
	}
	
	/////////////////////////////////////
	// - UpdateServiceState()
	//
	/////////////////////////////////////
	public void UpdateServiceState(ServiceState serviceState)
	{
		if(m_bStopped)
		{
			MNDLog.i( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- Skipping UpdateServiceState as  m_bStopped is " + m_bStopped);
			return;
		}
		
		// Repeated delivery of the same ServiceState object is ignored. Any new object posts
		// message 8, even if its contents are unchanged.
		if(serviceState == null || m_serviceState == serviceState)
		{
			return;
		}
		
		// post SEND_NETWORK_INFO
		m_handler.sendEmptyMessage(8);

		// The previous roaming state must be read before m_serviceState is replaced, or the change
		// could never be detected.
		boolean bPreviouslyRoaming = IsRoaming();
		m_serviceState = serviceState;

		// While roaming simulation is active, IsRoaming() ignores the service state, so real
		// roaming changes are not broadcast.
		if(IsRoaming() != bPreviouslyRoaming)
		{
			MNDLog.i( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Posting ROAMING_STATE_CHANGE_DETECTED. IsRoaming() ==" + IsRoaming());
			m_handler.sendEmptyMessage(17);

			Intent intent = new Intent("com.dallenia.netwise.SERVICE_STATE_CHANGED");
			intent.putExtra("com.dallenia.netwise.extra.IS_WWAN_ROAMING", IsRoaming() ? 1 : 0);
			UtilityFuncs.SendBroadcast(m_service, intent);
		}
	}
	
	public boolean IsRoaming()
	{
		boolean bRoaming = true;
		
		// A simulation mode of 0 or 1 overrides the real state. With -1 the service state decides,
		// and a null state counts as not roaming.
		if(m_nRoamingSimulationMode != -1)
		{
			if(m_nRoamingSimulationMode == 1)
				bRoaming = true;
			else
				bRoaming = false;
		}
		else
		{
			bRoaming = false;
			if(m_serviceState != null)
				bRoaming = m_serviceState.getRoaming();			
		}
		return bRoaming;
	}	
}
