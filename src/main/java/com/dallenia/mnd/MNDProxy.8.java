package com.dallenia.mnd;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import com.dallenia.analytics.ApplicationAnalytics;
import com.dallenia.nwd.log.MNDLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class MNDProxy
{
    public static final String LOGTAG = "MNDLOG_JAVA_" + MNDProxy.class.getSimpleName();

    public String PackageName;
    private Context m_context;

    private MNDService m_service;

    private int m_iLastPowerConnectedState;

    private TitanEngine m_titanEngine;
    RadioPolicyEngine m_radioPolicyEngine;
    private LocationMobilityManager m_locationMobilityManager;
    private LocationEventManager m_locationEventManager;

    private ApplicationAnalytics m_ApplicationAnalytics;

    public LocationMobilityManager getLocationMobilityMgr()
    {
        return this.m_locationMobilityManager;
    }

    public LocationEventManager getLocationEventManager()
    {
        return this.m_locationEventManager;
    }

    //static fields
    static String sPolicyVersion = "";

    native private String StartMND(final String location,
                                   final String locationLog,
                                   final String policyFile,
                                   final String defaultPolicyFile,
                                   final String clientID,
                                   final String deviceID,
                                   final String md5gid,
                                   final String imsi,
                                   final boolean debug,
                                   final boolean enableVerboseLog,
                                   final boolean enableTestMode,
                                   final String locale,
                                   final String osVersionName,
                                   final String deviceName,
                                   final PolicyOverrides policyOverrides,
                                   final String log4cppProperties,
                                   final String apiVersion,
                                   final String pluginName,
                                   final int nMaxIncompleteMsgs,
                                   final String newServiceQuery,
                                   final String eventsQuery,
                                   final int GCMSubscribeType,
                                   final double featureValueChange,
                                   final long totalMemory,
                                   final long timeLastStarted,
                                   final boolean bConnectedPower,
                                   final boolean bScreenOn,
                                   final String appOversBuild,
                                   final String privateDataPath);

    native private void StopMND();

    public static String GetRadioMgtSessionID(int techtype)
    {
        // Any tech type other than 1 or 3 leaves the name empty, so the path names the data
        // directory itself.
        String fileName = "";
        switch (techtype)
        {
            case 1:
                fileName = "wlanRadioMgtSessionID.mnd";
                break;
            case 3:
                fileName = "wimaxRadioMgtSessionID.mnd";
                break;
        }

        MNDLog.d("MNDLOG_JAVA_MNDPROXY_GetRadioMgtSessionID", "fileName = " + fileName);

        String fileFullPath = SMSIMNDApplication.getContext().getApplicationInfo().dataDir + File.separator + fileName;
        String isrc = "";
        try {
            MNDLog.d("MNDLOG_JAVA_MNDPROXY_GetRadioMgtSessionID", "fileFullPath = " + fileFullPath);
            File fl = new File(fileFullPath);
            if(fl.exists()) {
                FileInputStream fin = new FileInputStream(fl);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
                boolean bFound = false;
                String line = reader.readLine();
                while (line != null) {
                    Log.d(LOGTAG, fileFullPath + ": " + line);
                    // Only the first line containing the key is used. The replace removes every
                    // occurrence of the key and keeps the rest of the line, e.g.
                    // "radiomgtsessionid=abc" gives "abc".
                    if(line.contains("radiomgtsessionid=")) {
                       line = line.replace("radiomgtsessionid=","");
                       bFound = true;
                       break;
                    }
                    line = reader.readLine();
                }
                reader.close();
                fin.close();
                if(!bFound)
                {
                    Log.d(LOGTAG, "Did not find sessionID in file. Setting to empty string");
                    line = "";
                }
                MNDLog.d("MNDLOG_JAVA_MNDPROXY_GetRadioMgtSessionID", fileFullPath + ": File 1st line content = "+ line);
                isrc = line;
            } else{
                MNDLog.d("MNDLOG_JAVA_MNDPROXY_GetRadioMgtSessionID", fileFullPath + ":  does not exist, returning empty string");
                isrc = "";
            }
        }catch (Exception ex) {
            MNDLog.d("MNDLOG_JAVA_MNDPROXY_GetRadioMgtSessionID", "Exception thrown");
            MNDLog.d("MNDLOG_JAVA_MNDPROXY_GetRadioMgtSessionID", ex.getMessage());
            isrc = "";
        }
        MNDLog.d("MNDLOG_JAVA_MNDPROXY_GetRadioMgtSessionID", fileFullPath + ": File content = "+ isrc);
        return isrc;
    }

    private int getLastServiceUptime()
    {
        long nLastUptime = -1;
        // MODE_MULTI_PROCESS lets this read see values written by other processes of the app.
        SharedPreferences sp = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        if (sp != null) {
            long nStart = sp.getLong("ServiceStartTime", 0);
            long nStopped = sp.getLong("ServiceStopTime", 0);
            long nHeartBeatTime = sp.getLong("HeartbeatTime", 0);

            //this test is a special condition check in case the service has crashed
            //and the stop time is older than the start (invalid) and use the heartbeat time
            Log.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1639] Policypush_Tracking:MNDProxy:getLastServiceUptime calculated" +
                    " serviceStopTime: " + nStopped +
                    " serviceStartTime: " + nStart +
                    " heartbeatTime: " + nHeartBeatTime);
            // Zero means the preference was never written. A stop time is used only if it is later
            // than a recorded start. Otherwise the heartbeat time is used, and if neither fits the
            // result stays -1.
            if (nStopped > nStart && nStopped != 0 && nStart != 0) {
                nLastUptime = nStopped - nStart;
            } else if (nHeartBeatTime > nStart && nHeartBeatTime != 0 && nStart != 0) {
                nLastUptime = nHeartBeatTime - nStart;
            }
        }

        //Convert millisecond to second
        if( nLastUptime > -1 )
        {
            nLastUptime /= 1000;
        }

        Log.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1639] Policypush_Tracking:MNDProxy:getLastServiceUptime calculated lastServiceUptime: " + nLastUptime + " seconds");
        // Called on every path, after the stored times have been read.
        m_service.setHeartbeatTicking(true);
        // In seconds, the value fits in an int for any uptime under about 68 years.
        return (int)nLastUptime;
    }

    private double getCpuUsageInPercentage()
    {
        MNDLog.d(LOGTAG, "[NWD-1760] getCpuUsageInPercentage() ENTER");
        double CpuUsageInPercentage = 0.0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            MNDLog.d(LOGTAG, "[NWD-1760] First aggregate /proc/stat measurement: '" + load + "'");
            if (load.contains("cpu")) {
                String[] toks = load.split("\\s+");
                // The first /proc/stat line holds the "cpu" totals: toks[1..3] are user, nice and
                // system time, and toks[4..8] are idle, iowait, irq, softirq and steal. Only the
                // first three count as busy time.
                long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]);
                long total1 = Long.parseLong(toks[4]) + cpu1
                        + Long.parseLong(toks[5]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                        + Long.parseLong(toks[8]);

                while ((load = reader.readLine()) != null)
                {
                    if (load.contains("cpu")) {
                        MNDLog.d(LOGTAG, "[NWD-1760] " + load);
                    }
                }

                try {
                    // Two samples one second apart are needed because the counters are cumulative
                    // since boot. The caller blocks for at least this second.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.getMessage();
                }
                // Rewind so the next read gets the aggregate line again, now with the later
                // counters.
                reader.seek(0);
                load = reader.readLine();
                MNDLog.d(LOGTAG, "[NWD-1760] Second aggregate /proc/stat measurement: '" + load + "'");
                if (load.contains("cpu")) {
                    String[] toks2 = load.split("\\s+");
                    long cpu2 = Long.parseLong(toks2[1]) + Long.parseLong(toks2[2]) + Long.parseLong(toks2[3]);
                    long total2 = Long.parseLong(toks2[4]) + cpu2
                            + Long.parseLong(toks2[5]) + Long.parseLong(toks2[6]) + Long.parseLong(toks2[7])
                            + Long.parseLong(toks2[8]);

                    while ((load = reader.readLine()) != null)
                    {
                        if (load.contains("cpu"))
                        {
                            MNDLog.d(LOGTAG, "[NWD-1760] " + load);
                        }
                    }

                    // A zero total delta would divide by zero, so any non-positive delta keeps the
                    // result at 0.
                    if ((total2 - total1) <= 0)
                    {
                        MNDLog.e(LOGTAG, "[NWD-1760] Negative value computed: return 0");
                    }
                    else
                    {
                        // Busy share of the one-second window. For example, a busy delta of 30
                        // ticks over a total delta of 400 gives 7.5.
                        CpuUsageInPercentage = 100.0 * (cpu2 - cpu1) / (total2 - total1);
                    }
                } else {
                    MNDLog.e(LOGTAG, "[NWD-1760] Could not find second aggregate CPU measurement");
                }
                reader.close();
            }
            else
            {
                MNDLog.e(LOGTAG, "[NWD-1760] Could not find first aggregate CPU measurement");
                reader.close();
            }
        }
        catch (IOException ex)
        {
            MNDLog.e(LOGTAG, "[NWD-3971] Android O: Could not access /proc/stat file: " + ex.getMessage());
            CpuUsageInPercentage = -2.0; //[NWD-3971] Android O: a value < 0 marks that /proc/stat could not be read
        }

        // Truncate to two decimal places
        if (CpuUsageInPercentage >= 1.0){
            // Truncates rather than rounds, e.g. 12.3456 becomes 12.34. Values below 1.0,
            // including the -2.0 marker, are returned as is.
            CpuUsageInPercentage = (int)(100*CpuUsageInPercentage)/100.0;
        }

        MNDLog.v(LOGTAG, "getCpuUsageInPercentage, returning CpuUsageInPercentage: " + CpuUsageInPercentage);
        return CpuUsageInPercentage;
    }

    /**
     * Both sizes are in kB on every path and stay 0 if they cannot be read.
     */
    private static class MemorySize
    {
        public long totalMemory;
        public long availableMemory;

        public MemorySize()
        {
            totalMemory = 0;
            availableMemory = 0;
        }
    }


    private MemorySize getMemorySize()
    {
        MemorySize memSize = new MemorySize();
        // ActivityManager.MemoryInfo.totalMem exists only from Jelly Bean on. Older devices read
        // the total from /proc/meminfo instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Get memory info from Android API, default to org techniques if not available
            ActivityManager actManager = (ActivityManager)m_context.getSystemService(Context.ACTIVITY_SERVICE);

            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            memSize.totalMemory = memInfo.totalMem;
            memSize.availableMemory = memInfo.availMem;

            // Bytes to kB, e.g. 2147483648 becomes 2097152. The log lines print the raw byte
            // counts.
            memSize.availableMemory /= 1024;
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "getMemorySize Android API, availableMemory: " + memInfo.availMem);
            memSize.totalMemory /= 1024;
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "getMemorySize Android API, totalMemory: " + memInfo.totalMem);
        }
        else {
            try {
                RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                // Get the Number value from the first line
                memSize.totalMemory = Long.parseLong(reader.readLine().split("[ :]+")[1]);
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "getMemorySize, totalMemory: " + memSize.totalMemory);

                // Get available memory too
                {
                    ActivityManager actManager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);

                    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                    actManager.getMemoryInfo(memInfo);

                    memSize.availableMemory = memInfo.availMem;

                    memSize.availableMemory /= 1024;
                    MNDLog.v("MNDLOG_JAVA_MNDPROXY", "getMemorySize Android API, availableMemory: " + memInfo.availMem);
                }

                reader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return memSize;
    }


    public void setPowerConnected(boolean isConnected)
    {
        int iFilter = (isConnected) ? 1:0;
        // ignore update if status is same as last saved status
        if (iFilter != m_iLastPowerConnectedState)
        {
            m_iLastPowerConnectedState = iFilter;     // save new status
            // The new state is saved even when the engine is null, so a later identical update
            // will not reach an engine created afterwards.
            if (null != m_radioPolicyEngine)
            {
                m_radioPolicyEngine.setPowerConnnected(isConnected);
            }
        }
    }

    public String getForegroundApp()
    {
        return m_ApplicationAnalytics.GetForegroundApp();
    }

    public TitanEngine getTitanEngine(){ return this.m_titanEngine;}

    public static String getPolicyVersion()
    {
        return sPolicyVersion;
    }

    public static void setPolicyVersion(String policyID)
    {
        sPolicyVersion = policyID;
    }

    private void restartForSimInterted()
    {
        // A send failure is only logged, and the restart steps below still run.
        Message msg = Message.obtain(null, 5, 0, 0);
        try {
            m_service.mMessenger.send(msg);
        } catch (RemoteException e) {
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "restartForSimInterted: Exception caught executing m_service.mMessenger.send()");
        }

        SharedPreferences prefsPriv = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefsPriv.edit();
        editor.putString("AppLastRestartSource", this.PackageName);
        editor.putString("AppLastRestartReason", "SIM_INSERTED");
        // commit() writes synchronously, so the restart source and reason are stored before the
        // service is stopped.
        editor.commit();

        // The pending restart is flagged before stopService so the flag is already set when the
        // service shuts down.
        m_service.SetPendingServiceRestart();

        Intent serviceStopIntent = new Intent();
        serviceStopIntent.setComponent(new ComponentName(m_service.getPackageName(), "com.dallenia.mnd.MNDService"));
        serviceStopIntent.setAction("com.dallenia.mnd.MNDService");
        m_service.stopService(serviceStopIntent);
    }

    void PollDataUsageForApps()
    {
        if (m_ApplicationAnalytics == null)
            MNDLog.e(LOGTAG, "PollDataUsageForApps(), m_ApplicationAnalytics is null");
        else
            m_ApplicationAnalytics.PollAppInfoData();
    }

    void CacheDataUsageForApps()
    {
        if (m_ApplicationAnalytics == null)
            MNDLog.e(LOGTAG, "CacheDataUsageForApps(), m_ApplicationAnalytics is null");
        else
            m_ApplicationAnalytics.CacheAppInfoData();
    }
}
