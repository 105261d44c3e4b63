package com.dallenia.mnd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthLte;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class WWANEngine
    extends ConnectivityEngine implements
    DataUsagePolicyEngine.ResultHandler {

  private int			m_nCellIDLTE;
  private int			m_nSIDLTE;
  private int			m_nNIDLTE;
  int			m_nNetworkType;
  private String		m_sBaseCellType;
  private int                   m_CellInfoPollingIntervalInMinutes;

  private WWANSignalStrengthData m_WWANSignalStrengthData;

  private IFRPolicyEngine m_ifrPolicyEngine;
  private Boolean m_bBSIDSimulationStarted;

  private PhoneStateListener mPhoneListener;

  public static boolean IsMobileConnected(Boolean bOrConnecting, Context context)
  {
    boolean bMobileConnected = false;
    
    NetworkInfo[] ni = UtilityFuncs.GetAllNetworkInfo(context);
    if (ni != null)
    {
        for(int i = 0; i < ni.length; i++)
        {
            // Only available MMS, default mobile and HIPRI networks are considered. Other types
            // never set the result.
            if (ni[i] != null && ni[i].isAvailable()) {
                switch (ni[i].getType()) {
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                        {
                            State mobileMMS = ni[i].getState();
                            // When bOrConnecting is true, CONNECTING counts as connected;
                            // otherwise only CONNECTED does.
                            if ((bOrConnecting ? ((mobileMMS == State.CONNECTED) || (mobileMMS == State.CONNECTING)) : (mobileMMS == State.CONNECTED))) 
                            {
                                bMobileConnected = true;
                                MNDLog.d("MNDLOG_JAVA_MOBILE", "Executed Mobile MMS 'WwanEngine." + (bOrConnecting ? "isConnectedOrConnecting()' and bMobileConnected == " : "isConnected()' and bMobileConnected == ") + bMobileConnected);
                            }
                        }
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        {
                            State mobileState = ni[i].getState(); 
                            if ((bOrConnecting ? ((mobileState == State.CONNECTED) || (mobileState == State.CONNECTING)) : (mobileState == State.CONNECTED))) 
                            {
                                bMobileConnected = true;
                                MNDLog.d("MNDLOG_JAVA_MOBILE", "Executed Mobile 'WwanEngine." + (bOrConnecting ? "isConnectedOrConnecting()' and bMobileConnected == " : "isConnected()' and bMobileConnected == ") + bMobileConnected);
                            }
                        }
                        break;
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        {
                            State mobileHIPRI = ni[i].getState();
                            if ((bOrConnecting ? ((mobileHIPRI == State.CONNECTED) || (mobileHIPRI == State.CONNECTING)) : (mobileHIPRI == State.CONNECTED))) 
                            {
                                bMobileConnected = true;
                                MNDLog.d("MNDLOG_JAVA_MOBILE", "Executed HIPRI 'WwanEngine." + (bOrConnecting ? "isConnectedOrConnecting()' and bMobileConnected == " : "isConnected()' and bMobileConnected == ") + bMobileConnected);
                            }
                        }
                        break;
                }
            } else if (ni[i] == null) {
                MNDLog.e("MNDLOG_JAVA__MOBILE", "IsMobileConnected() ni[" + i + "] is returning null");
            }

            // Stop at the first matching network.
            if (bMobileConnected){
                break;
            }
        }
    }
    else 
    {
        // A null array yields false.
        MNDLog.d("MNDLOG_JAVA__MOBILE", "IsMobileConnected() UtilityFuncs.GetAllNetworkInfo() returned null");
    }
    
    return bMobileConnected;
  }

  @Override
  protected int ParseMacAddressAndGetByteVal() {
    return 45;
  }
  
  @Override
  protected void ProcessPreConnectDHCPResponse() {
  }
   
  @Override
  protected QoSItem SetQosItem(Bundle anOldStateBundle, QoSItem qoSItem) {
    return qoSItem;
  }
  
  @Override
  protected QoSItem SetQosItem(QoSItem qoSItem) {
    return qoSItem;
  }

  @Override
  protected void ProcessPostConnectDNSResponse(QoSItem qosItem, int result) {
  }
  
  public static boolean IsNetworkConnected(Context context) {
    // Connecting networks do not count here.
    return IsMobileConnected(false, context);
  }
  
  public static QoSItem.CONNECTED_STATE GetNetworkConnectionState(Context context) {
  return IsMobileConnected(false, context) ? QoSItem.CONNECTED_STATE.NETWORK_CONNECTED : 
        QoSItem.CONNECTED_STATE.NETWORK_DISCONNECTED;
  }

  // Initiates calls that need to be made after the parsing of policy engine 
  // settings is completed.
  public void PolicyEngineSettingsReady() {
    // The handler is registered only after the policy settings are parsed.
    SystemActionListener.getInstance().registerHandler(m_handler, 0);
  }

  @Override
  protected void checkForThroughputSamplesEvent() {
    MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-1133] checkForThroughputSamplesEvent not implemented for WWAN");
  }

  @Override
  public boolean CanStartRxTxPolling() {
    return true;
  }

  /**
   * Phone state listener base class; computes an LTE RSSI from
   * the RSRP and RSRQ values reported by SignalStrength.
   */
  private class PhoneStateListenerWithoutLTE extends PhoneStateListener {
    /*
     * Reads RSRP and RSRQ from SignalStrength through reflection and derives
     * an RSSI value from them. Returns the default error RSSI when either
     * value is unavailable or the reflection call fails.
     */
     private int CalculateLTERssiLevel(SignalStrength signalStrength, int nLteRSRP, int nLteRSRQ){
      int getLteRsrp_result = -1; 
      int getLteRsrq_result = -1;
      Boolean bLogException = false;
      String sExceptionString = "";
      int RSSIVal = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
      try {
        Method[] methods = SignalStrength.class.getMethods();
        // The methods are looked up by name at run time, so a platform without getLteRsrp or
        // getLteRsrq simply leaves the -1 sentinels in place.
        for(Method mthd:methods){
          if(mthd.getName().equals("getLteRsrp")){
            getLteRsrp_result = (Integer) mthd.invoke(signalStrength);
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD_2696] PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE):- getLteRsrp_result = " + getLteRsrp_result + ",nLteRSRP = " + nLteRSRP);
          }
          if(mthd.getName().equals("getLteRsrq")){
            getLteRsrq_result = (Integer) mthd.invoke(signalStrength);
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD_2696] PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE):- getLteRsrq_result = " + getLteRsrq_result + ",nLteRSRQ = " + nLteRSRQ);
          }
        }
        // -1 means the method was never found on this SignalStrength, and Integer.MAX_VALUE means
        // the value is unavailable. Either one, for either value, leaves the default error RSSI.
        if(getLteRsrp_result != -1 && getLteRsrp_result != Integer.MAX_VALUE && getLteRsrq_result != -1 && getLteRsrq_result != Integer.MAX_VALUE){
          int RSSI_CONSTANT = 17;
          // RSSI is RSRP + 17 - RSRQ. For example, RSRP -100 and RSRQ -10 give -10 - 17 + 100 =
          // 73, which is negated to -73.
          RSSIVal = getLteRsrq_result - RSSI_CONSTANT - getLteRsrp_result;
          RSSIVal = RSSIVal * (-1);
          MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE)[NWD_2696]:- " +
              "new RSSI to be calculated using 'rsrq = " + RSSI_CONSTANT + " + (rsrp + x)' == " + RSSIVal);
        }
      } catch (SecurityException e){
        sExceptionString = e.getMessage();
        bLogException = true;
        e.printStackTrace();
      } catch (IllegalArgumentException e){
        sExceptionString = e.getMessage();
        bLogException = true;
        e.printStackTrace();
      } catch (IllegalAccessException e){
        sExceptionString = e.getMessage();
        bLogException = true;
        e.printStackTrace();
      } catch (InvocationTargetException e){
        sExceptionString = e.getMessage();
        bLogException = true;
        e.printStackTrace();
      }
      // A failure while looking up or invoking the methods is only logged; the caller still gets
      // the default error RSSI.
      if(bLogException){
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE)[NWD_2696]:- sExceptionString is " + sExceptionString);
      }
      return RSSIVal;
    }
  }

  /**
   * Listener for LTE-specific phone state changes.
   * For now, it listens for CellInfo change.
   */
  @SuppressLint("NewApi")
  private class PhoneStateListenerWithLTE extends PhoneStateListenerWithoutLTE {

    private PhoneStateListenerWithLTE() {
      super();
    }
    
    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
      // A null list means the platform gave no data, so it is fetched directly. The polling timer
      // is also armed so that fetching repeats.
      if (cellInfo == null) {
        String sTelephonyService = Context.TELEPHONY_SERVICE;
        TelephonyManager m_telephonyManager = (TelephonyManager) m_service.getApplicationContext().
                                          getSystemService(sTelephonyService);
        if (m_telephonyManager != null) {
          cellInfo = m_telephonyManager.getAllCellInfo();
          MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-3010] PhoneStateListenerWithLTE::onCellInfoChanged()." +
         " called getAllCellInfo()");
        }
        // A zero or negative interval turns polling off.
        if(m_CellInfoPollingIntervalInMinutes > 0) {
          // 106: cell info polling timer message
          if (!m_handler.hasMessages(106)) {
	    // Minutes are converted to milliseconds. For example, 5 minutes is 300000 ms.
	    m_handler.sendEmptyMessageDelayed(106, (m_CellInfoPollingIntervalInMinutes * 60 * 1000));
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-3010] PhoneStateListenerWithLTE::onCellInfoChanged()." +
                  " starting CELL_INFO_TIMER...interval = "+m_CellInfoPollingIntervalInMinutes);
          }
        }
        // Still null after the direct fetch, so there is nothing to process.
        if (cellInfo == null) {
          MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-3010] PhoneStateListenerWithLTE::onCellInfoChanged()." +
         " List<CellInfo> is null");
          return;
        }
      }
     
      // An empty list changes nothing, not even the neighbor list.
      if (!cellInfo.isEmpty()) {
          boolean isCellIdentityLteDataFound = false;
          // Take a snapshot of the previous identity before scanning, so the change check and the
          // "last" bundle entries see the old values.
          int	nLastCellIDLTE = m_nCellIDLTE;
          int   nLastSIDLTE = m_nSIDLTE;
          int 	nLastNIDLTE = m_nNIDLTE;
          // Neighbors are rebuilt on every non-empty update: unregistered cells first, then the
          // legacy neighboring-cell list.
          m_WWANSignalStrengthData.clearNeighbors();

          for (CellInfo cellInfoItem : cellInfo) {
            // Unregistered cells are neighbors only and never count as the serving cell.
            if (!cellInfoItem.isRegistered()) {
                m_WWANSignalStrengthData.addPotentialNeighborCell(cellInfoItem);
                continue;
            }
            if (cellInfoItem instanceof CellInfoLte) {
              int nMCC, nMNC, nCellIDLTE, nSIDLTE;

              CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfoItem).getCellIdentity();
              nMCC = cellIdentityLte.getMcc();

              // Integer.MAX_VALUE marks an unknown field. A cell missing MCC, MNC or CI is skipped
              // and the scan moves on.
              if (nMCC == Integer.MAX_VALUE) {
                continue;
              }

              nMNC = cellIdentityLte.getMnc();

              if (nMNC == Integer.MAX_VALUE) {
                continue;
              }

              nCellIDLTE = cellIdentityLte.getCi();

              if (nCellIDLTE == Integer.MAX_VALUE) {
                continue;
              }
              
              nSIDLTE = cellIdentityLte.getTac();
              
              // An unknown TAC does not disqualify the cell; it is stored as -1 instead.
              if(nSIDLTE == Integer.MAX_VALUE) {
            	  nSIDLTE = -1;
              }
              m_nNetworkType = UtilityFuncs.GetPhoneState(m_service, "getNetworkType");
              m_sBaseCellType = "LTE";
              int nRNC = 0;
              int nENodeB = 0;

              // NID packs MCC and MNC into one int. For example, MCC 310 and MNC 260 give 310 *
              // 1000 + 260 = 310260.
              int nNIDLTE = nMCC * 1000 + nMNC;
              nRNC = getRadioNetworkControllerID(nCellIDLTE);
              nENodeB = getENodeBID(nCellIDLTE);

              CellSignalStrengthLte cellSignalStrength = ((CellInfoLte) cellInfoItem).getCellSignalStrength();

              // Level, ASU, RNC and eNodeB are updated only when dBm is known. Otherwise the
              // previous values are kept.
              if (cellSignalStrength.getDbm() != Integer.MAX_VALUE) {
                m_WWANSignalStrengthData.setSignalStrengthAsLevel(cellSignalStrength.getLevel());
                m_WWANSignalStrengthData.setSignalStrengthAsASU(cellSignalStrength.getAsuLevel());
                m_WWANSignalStrengthData.setRadioNetworkControllerId(nRNC);
                m_WWANSignalStrengthData.setLteENodeBID(nENodeB);
              }

              boolean bRaiseEvent = false;

              // The stored identity changes only when the cell ID, TAC or NID differs, so repeated
              // callbacks for the same cell raise no event.
              if ((nCellIDLTE != nLastCellIDLTE) || (nSIDLTE != nLastSIDLTE) || (nNIDLTE != nLastNIDLTE)) {
                bRaiseEvent = true;
                m_nCellIDLTE = nCellIDLTE;
                m_nSIDLTE = nSIDLTE;
                m_nNIDLTE = nNIDLTE;
              }

              // While BSID simulation runs, the stored identity is still updated, but the policy
              // engine is not told and no message is posted.
              if (!m_bBSIDSimulationStarted && bRaiseEvent) {
                m_ifrPolicyEngine.onCellInfoChanged(cellInfoItem);

                Message msg = Message.obtain();
                // 100: cell location changed message
                msg.what = 100;
                Bundle b = new Bundle();
                b.putInt("CellId", m_nCellIDLTE);
                b.putInt("lastCellId", nLastCellIDLTE);
                b.putInt("SID", m_nSIDLTE);
                b.putInt("lastSID", nLastSIDLTE);
                b.putInt("NID", m_nNIDLTE);
                b.putInt("lastNID", nLastNIDLTE);
                b.putString("baseCellType", m_sBaseCellType);
                b.putInt("NetworkType", m_nNetworkType);
                b.putBoolean("bConnectionStatsStarted", m_bConnectionStatsStarted);
                b.putString("sourceclass", "WWANEngine");
                msg.setData(b);

                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PhoneStateListenerWithLTE::onCellInfoChanged() - eCSFB_tracking:" +
                  " Posting CELL_LOCATION_CHANGED msg, m_sBaseCellType: " + m_sBaseCellType + ", LTE CID (getCi): " + 
                  m_nCellIDLTE + ", LTE SID (getPci): " + m_nSIDLTE + ", LTE NID (getMcc, getMnc): " + m_nNIDLTE);
                m_handler.sendMessage(msg);
              }

              // Only the first registered LTE cell with a known MCC, MNC and CI is used. Later
              // registered cells are ignored.
              isCellIdentityLteDataFound = true;
              break;
            }
          }
          // If this returns null, the method exits with only the unregistered CellInfo entries as
          // neighbors.
          List<NeighboringCellInfo> neighborCells = UtilityFuncs.GetNeighboringCellInfo(m_service);
          if (neighborCells == null) {
            MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PhoneStateListenerWithLTE::onCellInfoChanged(), " +
                "getNeighboringSellInfo() returned null");
            return;
          }
          for (NeighboringCellInfo cellItem : neighborCells) {
            m_WWANSignalStrengthData.addPotentialNeighborCell(cellItem);
          }
        }
    }
  }
  
  /**
   * MobileDataEnabledSettingsObserver used to listen for changes to the mobile data
   * enable property.
   */
  private class MobileDataEnabledSettingsObserver extends ContentObserver {
    private final String TAG = MobileDataEnabledSettingsObserver.class.getSimpleName();

    public MobileDataEnabledSettingsObserver(Handler handler) {
        super(handler);
    }

    /**
     * Changes made by this process also trigger onChange.
     */
    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        // The single-argument form is forwarded so that both overloads behave the same.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The observer may fire before the phone listener exists.
        if(mPhoneListener != null) {
            MNDLog.i("MNDLOG_JAVA_" + TAG, "Mobile data setting change detected.");
            // A settings change is routed through the listener's data-connection path, with -1
            // passed for both arguments instead of a real state.
            mPhoneListener.onDataConnectionStateChanged(-1, -1);
        } else {
            MNDLog.e("MNDLOG_JAVA_" + TAG, "No phone listener instantiated");
        }
    }
  }  // End MobileDataEnabledSettingsObserver subclass
}
