package com.dallenia.mnd;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class WWANEngine extends ConnectivityEngine implements DataUsagePolicyEngine.ResultHandler {

	int m_PhoneType;
	int m_nNetworkType;
	int m_nNetworkTypeFamily;
	private int m_nSIMState;
	private SignalStrength m_signalStrength;

	int m_nRSSI;

	int m_nRssiPercent;

	private ServiceState m_serviceState;
	
    /**
     * Listener that updates network type, SIM state, RSSI and percentage, and forwards each change
     * to m_handler.
     */
    private class PhoneStateListenerWithoutLTE extends PhoneStateListener
    {
    	
    	private void PopulateWWANSignalData()
    	{
    		m_WWANSignalStrengthData.setCdmaRSSI(m_signalStrength.getCdmaDbm());
    		// CDMA and EvDo Ec/Io are reported in tenths of a dB and are divided down to whole dB.
    		m_WWANSignalStrengthData.setCdmaECIO(m_signalStrength.getCdmaEcio()/10);
    		m_WWANSignalStrengthData.setEvdoRSSI(m_signalStrength.getEvdoDbm());
    		int nEvDoEcio = m_signalStrength.getEvdoEcio()/10;
    		boolean IsGSM = m_signalStrength.isGsm();
    		// On GSM the EvDo Ec/Io is replaced with the default error value.
    		if(IsGSM)
    			nEvDoEcio = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
    		m_WWANSignalStrengthData.setEvdoECIO(nEvDoEcio);
    		m_WWANSignalStrengthData.setEvdoSNR(m_signalStrength.getEvdoSnr());
    		m_WWANSignalStrengthData.setRSCP();

    		// LTE values are parsed from the SignalStrength string representation
    		String[] tokens = m_signalStrength.toString().split(" ");
    		// The LTE fields are read by position from the space-separated toString() output, with
    		// tokens 9 to 12 taken as RSRP, RSRQ, SNR and CQI. Fewer than 13 tokens skips all LTE
    		// and cell data for this update.
    		if ( tokens.length >= 13 )
    		{
    			int nLteRSRP = parseLteSignalStrengthParam( tokens[9] );
    			int nLteRSRQ = parseLteSignalStrengthParam( tokens[10] );
    			int nLteSNR = parseLteSignalStrengthParam( tokens[11] );
    			int nLteCQI = parseLteSignalStrengthParam( tokens[12] );
    			int nRSSI = CalculateLTERssiLevel(m_signalStrength, nLteRSRP, nLteRSRQ);
    			m_WWANSignalStrengthData.setLteRSSI(nRSSI);
    			m_WWANSignalStrengthData.setLteRSRP(nLteRSRP);
    			m_WWANSignalStrengthData.setLteRSRQ(nLteRSRQ);
    			m_WWANSignalStrengthData.setLteSNR(nLteSNR);
    			m_WWANSignalStrengthData.setLteCQI(nLteCQI);
    			m_WWANSignalStrengthData.CheckLteSignal();

    			// Cell info is gathered only when the parsed RSRP is -1 and the API level is at
    			// least 17. Any exception is logged and leaves the neighbor list as it was
    			// cleared.
    			if (nLteRSRP == -1 && Build.VERSION.SDK_INT >= 17)
    			{
    				try
    				{
    					m_WWANSignalStrengthData.clearNeighbors();
    					if (m_service.isCoarseLocationPermissionGranted())
    					{
    						for (CellInfo info : UtilityFuncs.GetAllCellInfo(m_context))
    						{
    							// A registered cell never becomes a neighbor. It only supplies ASU
    							// and level, and only when it is CDMA.
    							if (info.isRegistered())
    							{
    								if (info instanceof CellInfoCdma)
    								{
    									CellSignalStrengthCdma cdma = ((CellInfoCdma) info).getCellSignalStrength();
    									m_WWANSignalStrengthData.setSignalStrengthAsASU(cdma.getAsuLevel());
    									m_WWANSignalStrengthData.setSignalStrengthAsLevel(cdma.getLevel());
    								}
    								continue;
    							}
    							m_WWANSignalStrengthData.addPotentialNeighborCell(info);
    						}

    						List<NeighboringCellInfo> neighborCells = UtilityFuncs.GetNeighboringCellInfo(m_context);
    						if (neighborCells == null)
    						{
    							MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListenerWithLTE::onCellInfoChanged(), getNeighboringSellInfo() returned null");
    						}
    						else
    						{
    							for (NeighboringCellInfo info : neighborCells)
    							{
    								m_WWANSignalStrengthData.addPotentialNeighborCell(info);
    							}
    						}
    					}
    				}
    				catch (Exception e)
    				{
    					MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[Carrier_NTK] telephonyManager.getAllCellInfo() may not be defined.");
    				}
    			}
    		}
    		else
    		{
    			MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[Carrier_NTK] Skip parsing WWAN Signal params because the SiganlStrength.toString() token count was less than 13.");
    		}
    	}

        @Override
        public void onServiceStateChanged (ServiceState serviceState)
        {
        	
        	MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- ServiceState: " + serviceState.toString());
            // Returns early on an unknown network type, so the previously stored type, family and
            // SIM state are kept and no message is sent.
            if (UtilityFuncs.GetPhoneState(m_service,"getNetworkType") == TelephonyManager.NETWORK_TYPE_UNKNOWN)
            {
            	MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"onServiceStateChanged(): Abort as NetworkType == NETWORK_TYPE_UNKNOWN");
                return;
            }

            // Snapshots are taken before the fields are overwritten, so the handler message
            // carries both the old and the new values.
            int lastNetworkType = m_nNetworkType;
            int lastNetworkTypeFamily = m_nNetworkTypeFamily;
            int lastSIMState = m_nSIMState;
            m_nNetworkType =  UtilityFuncs.GetPhoneState(m_service,"getNetworkType");          

            m_nNetworkTypeFamily = hlpr_NetworkTypeFamily(m_nNetworkType);
            m_PhoneType = UtilityFuncs.GetPhoneState(m_service,"getPhoneType");
            // The SIM state is refreshed only for data type 1. Otherwise SIMState and lastSIMState
            // in the bundle are equal.
            if (GetMobileDataType(m_service) == 1)
            {
                m_nSIMState = UtilityFuncs.GetPhoneState(m_service,"getSimState");
            }            
            
            Message msg = Message.obtain();
            msg.what = 101;
            Bundle bundle = new Bundle();
            bundle.putInt("NetworkType",m_nNetworkType);  
            bundle.putInt("lastNetworkType",lastNetworkType); 
            bundle.putInt("NetworkTypeFamily",m_nNetworkTypeFamily);  
            bundle.putInt("lastNetworkTypeFamily",lastNetworkTypeFamily); 
            bundle.putInt("SIMState",m_nSIMState);  
            bundle.putInt("lastSIMState",lastSIMState); 
            bundle.putBoolean("bConnectionStatsStarted", m_bConnectionStatsStarted);  
            
            msg.setData(bundle);
            m_handler.sendMessage(msg);
            
            // If the last service state was not in service and present state is in service, poll connection status
            if ((m_serviceState != null) && (m_serviceState.getState() != ServiceState.STATE_IN_SERVICE) && (serviceState.getState() == ServiceState.STATE_IN_SERVICE) && m_bDeviceSelected)
            {
            	MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:-Posting  CHECK_CONNECTED_STATUS(20000) from onServiceStateChanged callback API");
                // Message 9 is delivered after 20 seconds.
                m_handler.sendEmptyMessageDelayed(9, 20000L);
            }

            // Forward the new service state
	    	UpdateServiceState(serviceState);
            
            int nServiceState = serviceState.getState();
            if (nServiceState == ServiceState.STATE_OUT_OF_SERVICE || nServiceState == ServiceState.STATE_POWER_OFF)
            {
                // A DISCONNECTED notification is sent only while connection stats are running.
                if (m_bConnectionStatsStarted)
                {
                    SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED, 0, "",false);
                }
            }                        
        }
        
		/**
		 * Ignored. All handling happens in onSignalStrengthsChanged(SignalStrength).
		 */
		@Override
		public void onSignalStrengthChanged(int asu) 
		{
			//Dont do thing
		}		     

		  // Uses the parsed LTE RSSI, else falls back to vendor-specific SignalStrength getters via reflection
		  public void SetLTERssi(SignalStrength signalStrengths) 
		  {
			  // MAX_RSSI_DEFINED marks an unusable parsed LTE RSSI. Only in that case are the
			  // reflective getters tried.
			  if(m_WWANSignalStrengthData.getLteRSSI() != MAX_RSSI_DEFINED)
				  m_nRSSI = m_WWANSignalStrengthData.getLteRSSI();
			  else
			  {
	              int getLteDbm_result = -1;
	              int getLteRssi_result = -1;
	              int getLteSignalStrength_result = -1;
	              int getLteRsrp_result = -1;
	              

	              try 
	              {
	            	  // getMethods() lists only the public methods this platform build has, so
	            	  // missing vendor getters are skipped. If invoke throws, none of the results
	            	  // are assigned to m_nRSSI.
	            	  Method[] mthds = SignalStrength.class.getMethods();

	                  for (Method mthd : mthds)
	                  {
	                      if (mthd.getName().equals("getLteDbm")) {
	                          getLteDbm_result = (Integer) mthd.invoke(signalStrengths);
	                          MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE):- getLteDbm_result = " + getLteDbm_result);
	                      }
	                      if (mthd.getName().equals("getLteRssi")) {
	                    	  getLteRssi_result = (Integer) mthd.invoke(signalStrengths);
	                          MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE):- getLteRssi_result = " + getLteRssi_result);
	                      }
	                      if (mthd.getName().equals("getLteSignalStrength")) {
	                    	  getLteSignalStrength_result = (Integer) mthd.invoke(signalStrengths);
	                          MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE):- getLteSignalStrength_result = " + getLteSignalStrength_result);
	                      }
	                      if (mthd.getName().equals("getLteRsrp")) {
	                    	  getLteRsrp_result = (Integer) mthd.invoke(signalStrengths);
	                          MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE):- getLteRsrp_result = " + getLteRsrp_result);
	                      }

	                  }
	                  
	                // The getters are tried in priority order: Dbm, then Rssi, then
	                // SignalStrength, then Rsrp. -1 means the getter is absent or returned -1. If
	                // all are -1, m_nRSSI keeps whatever the caller set.
	                if(getLteDbm_result != -1)
	                	m_nRSSI = getLteDbm_result;
	                else if(getLteRssi_result != -1)
	                	m_nRSSI = getLteRssi_result;
	                else if(getLteSignalStrength_result != -1)
	                	m_nRSSI = getLteSignalStrength_result;
	                else if(getLteRsrp_result != -1)
	                	m_nRSSI = getLteRsrp_result;
	      
	              } 
	              catch (SecurityException e)
	              {
	                  e.printStackTrace();
	              } catch (IllegalArgumentException e) {
	                  e.printStackTrace();
	              } catch (IllegalAccessException e) {
	                  e.printStackTrace();
	              } catch (InvocationTargetException e) {
	                  e.printStackTrace();
	              }
			  }
	        }


		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			// Stored even when the device is not selected, so later reads see the latest sample.
			m_signalStrength = signalStrength;

			if(m_bDeviceSelected)
			{				
				int nCDMADbm = m_signalStrength.getCdmaDbm();
				int nCDMAEcio = m_signalStrength.getCdmaEcio()/10;
			    int nEvDoDbm = m_signalStrength.getEvdoDbm();
			    int nEvDoEcio= m_signalStrength.getEvdoEcio()/10;
			    int nEvDoSNR = m_signalStrength.getEvdoSnr();
			    int nGSMDbm = m_signalStrength.getGsmSignalStrength();
			    boolean IsGSM = m_signalStrength.isGsm();
			    if(IsGSM)
			    	nEvDoEcio = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();//Initialize EvDo Ecio/Ecno to the default error value
			    			    
			    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged: signalStrength = " + signalStrength.toString());
			    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged: nCDMADbm = " + nCDMADbm +",nCDMAEcio = " + nCDMAEcio +  
			    		",nEvDoDbm = " + nEvDoDbm + ",nEvDoEcio = " + nEvDoEcio + ",nGSMDbm = "+ nGSMDbm + ",IsGSM = " + IsGSM +
						",nEvDoSNR = " + nEvDoSNR);
			    
			    // Populate WWAN Signal Data from the Signal strength Object.
			    PopulateWWANSignalData();
			    
			    // Reset the RSSI and its percentage
			    m_nRssiPercent = 0;

			    // Initializing RSSI to -1
			    m_nRSSI = -1;
			    
			    // Data type 2 takes the CDMA path. LTE on other data types is handled in the next
			    // branch, and everything else is treated as GSM.
			    if (GetMobileDataType(m_service) == 2)
			    {
			           if ((m_nNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_0) || (m_nNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_A) || (m_nNetworkType == TelephonyManager.NETWORK_TYPE_EHRPD))
			           {
			               m_nRSSI = nEvDoDbm;

			               // MAX_RSSI_DEFINED acts as a floor here. An EvDo value below it falls
			               // back to the CDMA value, and the result is clamped to the floor.
			               if (MAX_RSSI_DEFINED  > m_nRSSI)
			               {
			                  MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA):- getEvdoDbm Failed. Using getCdmaDbm");
			                  m_nRSSI = nCDMADbm;

			                  if (MAX_RSSI_DEFINED > m_nRSSI)
			                  {
			                      m_nRSSI = MAX_RSSI_DEFINED;
			                  }
			               }
			           }
			           else if(m_nNetworkType == TelephonyManager.NETWORK_TYPE_LTE)
			           {
			        	   SetLTERssi(signalStrength);
			           }
			           else
			           {
			               m_nRSSI = m_signalStrength.getCdmaDbm();
			           }    
			           
			           // -1 means no reading, so the percentage stays 0.
			           if (m_nRSSI != -1 )
			           {
			               // Maps -50 dBm to 100 and -113 dBm to 20. For example, -81 gives 31/63
			               // = 0.49, times 80 is 39, so the result is 61. Readings below -113 fall
			               // under 20, and readings above -50 exceed 100.
			               int nMaxDbm = -50;
			               int nMinDbm = -113;
			               int nDiffDbm = nMaxDbm - m_nRSSI;
			               int nTotalRange = nMaxDbm - nMinDbm; 
			               float nGoodRangePercent = (float)nDiffDbm/(float)nTotalRange;
			               float nPoorRangePercent = 80.0f*nGoodRangePercent;
			               m_nRssiPercent = 100 - (int)nPoorRangePercent;
			           }
			           
			           SendUpdateRssiEvent(false);
			    }
			    else if (m_nNetworkType == TelephonyManager.NETWORK_TYPE_LTE)
			    {
			            SetLTERssi(signalStrength);
			            if (m_nRSSI != -1 )
			            {
			                int nMaxDbm = -50;
			                int nMinDbm = -113;
			                int nDiffDbm = nMaxDbm - m_nRSSI;
			                int nTotalRange = nMaxDbm - nMinDbm; 
			                float nGoodRangePercent = (float)nDiffDbm/(float)nTotalRange;
			                float nPoorRangePercent = 80.0f*nGoodRangePercent;
			                m_nRssiPercent = 100 - (int)nPoorRangePercent;
			            }
			            
			            SendUpdateRssiEvent(false);			            
			    }
			    else
			    {
			        int rssi = 0;
			        int nSignalLevel = m_signalStrength.getGsmSignalStrength();

			        // GSM signal strength 99 is unknown; fall back to the signal bars if available
			         if(nSignalLevel == 99)
			         {
			        	// An unknown GSM level always reports 0 percent, whatever the bar count.
			        	m_nRssiPercent = 0;
			            Integer nSignalBars = -1;
			            Method method = null;
			            try {
			                // getGsmSignalBar is looked up by reflection. If it is absent or
			                // invoke fails, nSignalBars stays -1.
			                method = m_signalStrength.getClass().getMethod("getGsmSignalBar",(Class[]) null);
			            } catch (SecurityException e) {
			                e.printStackTrace();
			            } catch (NoSuchMethodException e) {
			                e.printStackTrace();
			            }
			            if (method != null)
			            {
			                try {
			                    nSignalBars = (Integer) method.invoke(m_signalStrength);
			                    if(null == nSignalBars)
			                    {
			                        nSignalBars = -1;
			                    }
			                }
			                catch (IllegalArgumentException el) {
			                }
			                catch (IllegalAccessException ea) {
			                }
			                catch (InvocationTargetException ei) {
			                }
			            }
			             // Bars 1..5 become levels 1, 2, 4, 8 and 16, which the loop below turns
			             // into -111, -109, -105, -97 and -81 dBm. With no bars, the level stays
			             // 99 and RSSI becomes -120.
			             if(nSignalBars > 0)
			             {
			                 if(nSignalBars == 1)
			                 {
			                	 nSignalLevel = 1;
			                 }
			                 else if(nSignalBars == 2)
			                 {
			                	 nSignalLevel = 2;
			                 }
			                 else if(nSignalBars == 3)
			                 {
			                	 nSignalLevel = 4;
			                 }
			                 else if(nSignalBars == 4)
			                 {
			                	 nSignalLevel = 8;
			                 }
			                 else if(nSignalBars == 5)
			                 {
			                	 nSignalLevel = 16;
			                 }
			             }

			         }
			         else
			         {
			        	 
			             // Uses 30 as full scale, so level 15 gives 50 and level 30 gives 100.
			             int nPercent = (int)(nSignalLevel/30.0f*100);
			             m_nRssiPercent = nPercent;
			         }

			         MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged(GSM):- nSignalLevel = " + nSignalLevel + ",nPercent = " + m_nRssiPercent);
			         
			         // Every branch breaks, so this loop runs exactly once and acts as a lookup.
			         // Level 99 gives -120, level 1 gives -111 and level 0 gives -113.
			         for (;;) 
			         {			 
			             if (nSignalLevel == 99) {
			                 m_nRSSI = -120;
			            	
			                 break;
			             } else if (nSignalLevel == 1) {
			                 m_nRSSI = -111;
			            	 
			                 break;
			             } else if (nSignalLevel == 0) {
			                 m_nRSSI = -113;
			            	
			                 break;
			             } else {
			                 // Levels from 2 upward map linearly onto -109..-53 dBm. For example,
			                 // level 16 gives rssi 14, then 14/28*56 = 28, and 28 - 109 = -81.
			                 rssi = nSignalLevel - 2;
			                 int nRSSIPercent = (int) (rssi / 28.0f * 56);
			                 m_nRSSI = nRSSIPercent - 109;
			                 break;
			             }
			             
			         }   
			         MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged(GSM):- RssiValue = " + m_nRSSI + ",RssiPercent = " + m_nRssiPercent);
			         
			         // Only the GSM path passes true.
			         SendUpdateRssiEvent(true);
	
			    }
			}
		}
    }    
    
    /**
     * Used both as the lowest CDMA RSSI reported and as the marker for an unusable parsed LTE
     * RSSI.
     */
    private final int MAX_RSSI_DEFINED;
    Boolean m_bDeviceSelected;
    
    private WWANSignalStrengthData m_WWANSignalStrengthData;
    
}
