package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISMEventEngine;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Shared base for connectivity engines. It tracks byte counts and peak data rates per engine type,
 * posts events to m_handler, and looks up interface addresses. Once m_bStopped is set, events are
 * dropped and status reports stop.
 */
public abstract class ConnectivityEngine extends ISMEventEngine
{
    protected Context m_context;
    protected MNDService m_service;
    protected MessageHandler m_handler = null;
    protected int m_ConnectivityEngineType;
    protected String m_ConnectivityEngineTypeDesc;
    protected GetExternalIpAddrTask m_ExternalIpAddrTask = null;
    
    //accumulated values
    long m_lCurrentRXByteCount = 0;
    long m_lCurrentTXByteCount = 0;
    long m_lInitialRxTxDataRXByteCount = 0;
    long m_lInitialRxTxDataTXByteCount = 0;

    //byte counts at the last connection-status report
    private long m_lLastReportedAppUsageRX = 0;
    private long m_lLastReportedAppUsageTX = 0;

    protected long m_MeasuredMaxRXDataRate = 0;
    protected long m_MeasuredMaxTXDataRate = 0;
    protected String m_InterfaceName;

    protected ArrayList<Long> m_LinkSpeedDataSet = new ArrayList<Long>();
    protected ArrayList<Double> m_UplinkThroughputDataSet = new ArrayList<Double>();
    protected ArrayList<Double> m_DownlinkThroughputDataSet = new ArrayList<Double>();

    Boolean m_bConnectionStatsStarted = false;
    Boolean m_bStopped = false;
    protected PolicySettingsEngine m_policySettingsEngine = null;
    private String LOGTG = "";
    
    /** Analytics variables: upper bounds of what is technically possible */
    protected final long m_TheoreticalMax_RX_DataRate;
    protected final long m_TheoreticalMax_TX_DataRate;

    /** We use the below values when there is no record of previously measured values.
     */
    protected final long m_RealWorldMax_RX_DataRate;
    protected final long m_RealWorldMax_TX_DataRate;

    public enum BYTE_COUNTER {RX, TX}; 
    
    /** Calculates the highest recorded data rate for the given connectivity engine type, given
     * the counter type.
     * @param type - The counter type 
     * @return the value of the max expected data rate for that counter type
     */
    private long GetMaxExpectedDataRate(BYTE_COUNTER type)
    {
        // A value of 0 means "not known" at every level. A measured rate is cached here, but the
        // real-world default is not, so preferences are read again on every call until a real rate
        // is recorded.
        MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, Enter GetMaxExpectedDataRate() " +  type);
        long lReturn = 0;
        // Check if we already have a value
        if ((type == BYTE_COUNTER.RX) && (m_MeasuredMaxRXDataRate > 0))
        {
            MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, GetMaxExpectedDataRate() returning m_MeasuredMaxRXDataRate : " + m_MeasuredMaxRXDataRate);
            lReturn =  m_MeasuredMaxRXDataRate;
        }
        else if ((type != BYTE_COUNTER.RX) && (m_MeasuredMaxTXDataRate > 0))
        {
            MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, GetMaxExpectedDataRate() returning m_MeasuredMaxTXDataRate : " + m_MeasuredMaxTXDataRate);
            lReturn =  m_MeasuredMaxTXDataRate;
        }
        else
        {
            // No values in memory, try and find some in the shared preferences
            String strKey = "MaxRecorded" + (type == BYTE_COUNTER.RX ? "RX":"TX") + "DataRate_" + m_ConnectivityEngineTypeDesc;
            
            SharedPreferences p = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            lReturn = p.getLong(strKey, 0);
            if (lReturn == 0)
            {
                // Still no value, fall back to the real-world default
                if (type == BYTE_COUNTER.RX)
                    lReturn = m_RealWorldMax_RX_DataRate;
                else
                    lReturn = m_RealWorldMax_TX_DataRate;
                
                MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, GetMaxExpectedDataRate() returning default data rate: " + lReturn);
            }
            else
            {
                MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, GetMaxExpectedDataRate() returning stored value : " + lReturn);
                // We found the value in the shared preferences, save it our local value
                if (type == BYTE_COUNTER.RX)
                    m_MeasuredMaxRXDataRate = lReturn;
                else
                    m_MeasuredMaxTXDataRate = lReturn;
            }
        }
        return lReturn;
    }
    
    /**
     * Sends analytics datapoints to fabric to report data rates.
     * 
     * @param rateLabel - label used for the data-rate attribute
     * @param rate      - measured datarate
     * @param bytes     - current byte count of the measurement
     * @param lastBytes - last measurement size of bytes
     * @param duration  - duration of measurement
     */
    private void sendDataRateToFabric(final String rateLabel, final long rate, final long bytes, 
                                      final long lastBytes, final long duration)
    {
        String sMake = Build.MANUFACTURER;
        String sModel = Build.MODEL;
        String sRelease = Build.VERSION.RELEASE;
        String sSDKVersion = Integer.toString(Build.VERSION.SDK_INT);
        String sIncremental = Build.VERSION.INCREMENTAL;
        String sSecurityPatch = "UNKNOWN";

        // SECURITY_PATCH exists only from API 23 (M). Older devices, and an empty value, report
        // "UNKNOWN".
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            sSecurityPatch = Build.VERSION.SECURITY_PATCH;
            if ( TextUtils.isEmpty(sSecurityPatch) )
                sSecurityPatch = "UNKNOWN";
        }

        CustomEvent event = new CustomEvent("LargeDataRate");
        event.putCustomAttribute("make", sMake);
        event.putCustomAttribute("model", sModel);
        event.putCustomAttribute("sdkVersion", sSDKVersion);
        event.putCustomAttribute("release", sRelease);
        event.putCustomAttribute("incremental", sIncremental);
        event.putCustomAttribute("security", sSecurityPatch);
        // Rate and duration are sent as numeric attributes, while byte counts are sent as strings.
        event.putCustomAttribute(rateLabel, Long.valueOf(rate));
        event.putCustomAttribute("bytes", Long.toString(bytes));
        event.putCustomAttribute("lastBytes", Long.toString(lastBytes));
        event.putCustomAttribute("duration", Long.valueOf(duration));
        MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "sendDataRateToFabric("+event.toString()+")");
        Answers.getInstance().logCustom(event);
    }

    /**
     * Algorithm to determine if the current data rate is highest so far and if so, record it
     * Check if the passed in data rate is higher than the current max measured rate.  If it is, then save it.
     * We save it locally as well as in the shared preferences
     * @param type
     * @param lData
     * @param lLastData
     * @param lDuration
     */
    private void CheckandUpdateMaxRecordedDataRate(final BYTE_COUNTER type, final long lData, 
            final long lLastData, final long lDuration)
    {
        // Integer division, so lDuration must be nonzero or this throws ArithmeticException.
        // Example: lData 5,000,000, lLastData 1,000,000, lDuration 4 gives 1,000,000. If lData is
        // below lLastData the rate is negative, never beats a maximum that starts at 0, and
        // changes nothing.
        final long lRate = (lData - lLastData) / lDuration;
        MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, Enter CheckAndUpdateMaxRecordedDataRate() "  + type + " " + lRate);
        if (type == BYTE_COUNTER.RX)
        {
            if (lRate > m_MeasuredMaxRXDataRate)
            {
                // A rate above the theoretical cap is reported to Answers but not kept. Execution
                // still reaches the store below, which then rewrites the previous maximum.
                if (lRate > m_TheoreticalMax_RX_DataRate)
                {
                    MNDLog.w("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, CheckAndUpdateMaxRecordedDataRate() - Problem: in_rate is greater than what is theoretically possible.  No change to measured rate");
                    sendDataRateToFabric("RxRate",lRate,lData,lLastData,lDuration);
                }
                else
                {
                    m_MeasuredMaxRXDataRate = lRate;
                }
            }
            else
            {
                MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, Exit CheckAndUpdateMaxRecordedDataRate() - No Change");
                return;
            }
        }
        else
        {
            if (lRate > m_MeasuredMaxTXDataRate)
            {
                if (lRate > m_TheoreticalMax_TX_DataRate)
                {
                    MNDLog.w("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, CheckAndUpdateMaxRecordedDataRate() - Problem: in_rate is greater than what is theoretically possible.  No change to measured rate");
                    sendDataRateToFabric("TxRate",lRate,lData,lLastData,lDuration);
                }
                else
                {
                    m_MeasuredMaxTXDataRate = lRate;
                }
            }
            else
            {
                MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, Exit CheckAndUpdateMaxRecordedDataRate() - No Change");
                return;
            }
        }
        
        // Save our new measured value to the shared preferences
        SharedPreferences p = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor e = p.edit();
        String strKey = "MaxRecorded" + (type == BYTE_COUNTER.RX ? "RX":"TX") + "DataRate_" + m_ConnectivityEngineTypeDesc;
        long lStore = (type == BYTE_COUNTER.RX ? m_MeasuredMaxRXDataRate : m_MeasuredMaxTXDataRate);
        MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, CheckAndUpdateMaxRecordedDataRate(), Updating Key:" + strKey + " : " + lStore);
        e.putLong(strKey, lStore);
        e.commit();
    }

    void _SendConnectionStatusNotification()
    {        
        // Reports go out only between start and stop. The data sets below are cleared on every
        // call, reported or not.
        if( m_bConnectionStatsStarted && (!m_bStopped) )
        {
            m_service.CacheDataUsageForApps();

            SendConnectionStatusNotification();

            // On the first report the baseline is the initial counters, so the broadcast carries
            // usage since start. A last-reported value that really is 0 also resets the baseline
            // to the initial counters.
            if(m_lLastReportedAppUsageRX==0) {
                m_lLastReportedAppUsageRX = m_lInitialRxTxDataRXByteCount;
                m_lLastReportedAppUsageTX = m_lInitialRxTxDataTXByteCount;
            }
            
            Intent mIntent;
            mIntent = new Intent();
            mIntent.setAction(SMSIMNDApplication.getContext().getPackageName() + ".NOTIFY_RXTX_ACCUMULATED");
            // These are deltas since the previous report. Example: initial RX 1,000 and current
            // 5,000 give 4,000. A later current value of 7,000 then gives 2,000.
            mIntent.putExtra("rx_bytes", m_lCurrentRXByteCount - m_lLastReportedAppUsageRX);
            mIntent.putExtra("tx_bytes", m_lCurrentTXByteCount - m_lLastReportedAppUsageTX);
            mIntent.putExtra("techtype", m_ConnectivityEngineType);            
            UtilityFuncs.SendBroadcast(m_service, mIntent);                
            
            /* since the delta size will be measured from the last reported size */            
            m_lLastReportedAppUsageRX = m_lCurrentRXByteCount;
            m_lLastReportedAppUsageTX = m_lCurrentTXByteCount;            
        }
        MNDLog.d(LOGTG, "[NWD_2187][SendConnectionStatusNotification] Clearing LinkSpeedDataSet ... Size = " + m_LinkSpeedDataSet.size());
        m_LinkSpeedDataSet.clear();
        m_UplinkThroughputDataSet.clear();
        m_DownlinkThroughputDataSet.clear();
    }

    /**
     * The state is checked only after HandlePostSendEvent, so that hook can still mark the event
     * "IGNORE". Accepted events are posted to m_handler as message 7, carrying the event in obj.
     */
    public void SendEvent(CSEvent msg) 
    {
        if( !m_bStopped )
        {
            /* perform additional inspection or processing*/
            HandlePostSendEvent(msg);
            
            /* this could be necessary if coming from async context */ 
            if( msg.GetString("state").contentEquals("IGNORE") )
                MNDLog.w("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MND_7507][SendEvent] Ignoring current event!");
            else
            {
                if (msg.GetCommand().equalsIgnoreCase("powernotify"))
                {
                    MNDLog.w("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD_3511][SendEvent] executing sendMessage for powernotify");
                }
                
                Message hmsg = m_handler.obtainMessage(7);
                hmsg.obj = msg;
                
                boolean bSendStatus;
                bSendStatus = m_handler.sendMessage(hmsg);
                
                if( !bSendStatus )
                {
                    MNDLog.w("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD_3511][SendEvent] sendMessage fails");
                }
                
            }
        }
    }

    /**
     * Same filtering as SendEvent, but posted after nDelay milliseconds. The send result is not
     * checked.
     */
    public void SendEventDelayed(CSEvent msg, int nDelay) 
    {
        if( !m_bStopped )
        {
            /* perform additional inspection or processing*/
            HandlePostSendEvent(msg);
             
            /* this could be necessary if coming from async context */
            if( msg.GetString("state").contentEquals("IGNORE") )
                MNDLog.w("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MND_7507][SendEvent] Ignoring current event!");
            else
            {
                Message hmsg = m_handler.obtainMessage(7);
                hmsg.obj = msg;
                m_handler.sendMessageDelayed(hmsg, nDelay);
            }
        }
    }

    /**
     * Returns the first non-loopback IPv4 address on an interface whose name is contained in
     * m_InterfaceName. Returns "" rather than null when none is found or listing fails.
     */
    public String getLocalIpAddress() {
        String ipaddress;
        boolean bDoneLoop = true;
        int iLoop = 0;

        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "getLocalIpAddress ENTER ");
        // only a failure while listing the interfaces is retried
        while (bDoneLoop == true) {
            iLoop++;
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                bDoneLoop = false;

                if (en != null) {
                    while (en.hasMoreElements() ) {
                        NetworkInterface intf = en.nextElement();
                        // The match direction is that the configured name contains the system
                        // name. GetInterfaceStatus matches the other way round.
                        if (m_InterfaceName.contains(intf.getName())) {
                            Enumeration<InetAddress> enumIpAddr = intf
                                    .getInetAddresses();
                            while (enumIpAddr.hasMoreElements()) {
                                InetAddress inetAddress = enumIpAddr
                                        .nextElement();

                                if (inetAddress.isLoopbackAddress() == false && inetAddress instanceof Inet4Address) {
                                    ipaddress = inetAddress.getHostAddress().toString();
                                    if (ipaddress != null) {
                                        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "getLocalIpAddress EXIT (0) :- ipaddress = " + ipaddress);
                                    } else {
                                        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "getLocalIpAddress EXIT (0):- ipaddress = NULL");
                                    }
                                    return ipaddress;
                                }
                            }
                        }
                    }
                } else {
                    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "NetworkInterface.getNetworkInterfaces() == NULL");
                }
            } catch (NullPointerException e) {
                MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, e.toString());
                e.printStackTrace();
                if (iLoop < 5) {
                    try {
                       MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Retry after sleep 200ms!!");
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                       MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "sleep is interrupted!!");
                    }
                } else {
                    bDoneLoop = false;
                }

            } catch (SocketException ex) {
                MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, MNDLog.GetExceptionMessage(ex));
                bDoneLoop = false;
            }
        }

        ipaddress = "";
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "getLocalIpAddress EXIT (1):- ipaddress == NULL");
        return ipaddress;
    }
    
    public void fetchExternalIpAddr() {
    	// Does nothing when no policy engine is set or the external-IP feature is off.
    	if ((m_policySettingsEngine == null) || !m_policySettingsEngine.m_bExternalIpEnabled) {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] fetchExternalIpAddr: DISABLED");
            return;
    	}
        
        // Only one fetch runs at a time. This method never clears m_ExternalIpAddrTask, so a new
        // fetch can start only after something else sets it back to null.
        if (m_ExternalIpAddrTask != null) {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] fetchExternalIpAddr: Already running");
            return;
        }
        
        m_ExternalIpAddrTask = new GetExternalIpAddrTask();
        m_ExternalIpAddrTask.execute();
    }
    
    public void cancelExternalIpAddrTask() {
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] cancelExternalIpAddrTask");
        // Cancelling leaves the field set, so fetchExternalIpAddr keeps reporting "Already
        // running" until the field is cleared.
        if (m_ExternalIpAddrTask != null) {
            m_ExternalIpAddrTask.cancel(true);
        }
        else {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] ExternalIpAddrTask already canceled");
        }
    }

    /**
     * Returns "UP" if any interface whose name contains ifName has a non-loopback address, of
     * either IPv4 or IPv6. Otherwise, or when listing fails, it returns "DOWN". An empty ifName
     * matches every such interface. The method is synchronized and can hold the lock through up to
     * four 200 ms retry sleeps, about 800 ms.
     */
    public synchronized String GetInterfaceStatus(String ifName) {
        // Given a interface name, see if we can return a status for it.
        // Right now we'll just check for UP, DOWN
        String ContextStatus = "valid";
        if ( m_context == null )
            ContextStatus = "null";
        
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceStatus ENTER :- Searching for Interface name: " + ifName + " m_context:" + ContextStatus);
        
        String sReturn = "DOWN";
        
        boolean bContinue = true;
        int iLoop = 0;
        while (bContinue ) {

            iLoop++;
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                // Cleared before iterating, so an exception thrown during the scan is retried only
                // if it is a NullPointerException.
                bContinue = false;

                if (en != null) {
                    while (en.hasMoreElements() ) {
                        NetworkInterface intf = en.nextElement();
                        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceStatus - Found Interface: " + intf.getName());
                        
                        Enumeration<InetAddress> enumIPAddr = intf
                                .getInetAddresses();
                        
                        while (enumIPAddr.hasMoreElements()) {
                            InetAddress iNetAddress = enumIPAddr
                                    .nextElement();

                            if (iNetAddress.isLoopbackAddress() == false) {
                                String sInterfaceName = intf.getName();

                                // This is a substring match, so "wlan" also matches "wlan0".
                                // Scanning does not stop at the first hit.
                                if (sInterfaceName.contains(ifName))
                                    sReturn = "UP";
                            }
                        }
                    }
                } else {
                    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "NetworkInterface.getNetworkInterfaces() == NULL");
                }

            } catch (NullPointerException e) {
                MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceStatus Exception: " + e.toString());

                if (iLoop < 5) {
                    try {
                        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Retry after sleep 200ms!!");
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "sleep is interrupted!!");
                    }
                } else {
                    bContinue = false;
                }
            } catch (SocketException ex) {
                MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceStatus Exception: " + ex.toString());
                bContinue = false;
            }
        }
        
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceStatus EXIT :- sReturn is  = " + sReturn);
        return sReturn; 
    }
}
