package com.dallenia.mnd;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import com.dallenia.analytics.ApplicationAnalytics;
import com.dallenia.mobility.MobilityManager;
import com.dallenia.nwd.db.MNDDBDataUsage;
import com.dallenia.nwd.db.MNDDBNetworks;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.SMEventJNIManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Owns the policy engines, managers and databases of the local MND instance; stop() tears them
 * down in a fixed order.
 */
public class MNDProxy {
    public static final String LOGTAG = "MNDLOG_JAVA_" + MNDProxy.class.getSimpleName();

    private boolean m_bPolicyApplied;
    private Context m_context;
    private MNDDBNetworks m_DBNetworks;
    private MNDDBDataUsage m_DBDataUsage;

	SMSIMNDDebug m_SMSIMNDDebug;
	RadioPolicyEngine m_radioPolicyEngine;
	WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine;
	DataDownloadPolicyEngine m_dataDownloadPolicyEngine;
	DataUsagePolicyEngine m_datausagePolicyEngine;
	IFRPolicyEngine m_ifrPolicyEngine;
	WiFiProximityManager m_wifiProximityManager;
    private LocationMobilityManager m_locationMobilityManager;
    private ApplicationAnalytics m_ApplicationAnalytics;
    private MobilityManager m_MobilityManager;
	protected MessageHandler m_handler;		// incoming message handler for MNDProxy

    /**
     * stop() -- stops the local MND instance (JNI wrapper) and its engines
     */
    public Boolean stop()
    {
        m_bPolicyApplied = false;

        // execute a simple check, basic assertion
        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing JNI mngr.GetLinkedOK() from stop()");
        SMEventJNIManager mngr = SMEventJNIManager.getInstance("MNDProxy");
        // A Java assert runs only when assertions are enabled, so GetLinkedOK() may not be called
        // at all and stop() goes on either way.
        assert(mngr.GetLinkedOK());

        // Stop the ApplicationAnalytics
        if (m_ApplicationAnalytics != null)
        {
            m_ApplicationAnalytics.Stop();
        }

        // Stop listening for Location Change events, and Stop the LocationMobilityManager
        if (m_locationMobilityManager != null)
        {
            m_locationMobilityManager.StopListeningForLocationChange();
            m_locationMobilityManager.Stop();
        }

        // Stop the MobilityManager
        if (m_MobilityManager != null)
        {
            m_MobilityManager.Stop();
        }

        // The handler is unregistered only when both it and the SystemActionListener singleton
        // exist; otherwise stop() logs and continues.
        if(m_handler != null && SystemActionListener.getInstance() != null)
            SystemActionListener.getInstance().unregisterHandler(m_handler);
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as m_handler is null... ");

        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing StopMND() from stop()");

        // The native MND is stopped before the named native engines, and those before the Java
        // policy engines.
        StopMND(); // stopping MND jni

        // Every call on mngr is guarded, so a null manager skips all StopEngine calls but not the
        // Java engine shutdowns.
        if (mngr != null)
        {
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(MNDUIMonitor) from stop()");
            mngr.StopEngine("MNDUIMonitor");
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(smwimax) from stop()");
            mngr.StopEngine("smwimax");
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(smwifi) from stop()");
            mngr.StopEngine("smwifi");
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(smwwan) from stop()");
            mngr.StopEngine("smwwan");
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(blacklistengine) from stop()");
            mngr.StopEngine("blacklistengine");
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(smqosmetric) from stop()");
            mngr.StopEngine("smqosmetric");
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(titanengine) from stop()");
            mngr.StopEngine("titanengine");
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as mngr is null...");

        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing RadioPolicyEngine Stop()");
        if(m_radioPolicyEngine !=null)
        {
            m_radioPolicyEngine.Stop();
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as m_radioPolicyEngine is null...");

        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing WiFiPromotionPolicyEngine Stop()");
        if(m_wifiPromotionPolicyEngine !=null)
        {
            m_wifiPromotionPolicyEngine.Stop();
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as m_wifiPromotionPolicyEngine is null...");

        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing DataDownloadPolicyEngine Stop()");
        if(m_dataDownloadPolicyEngine !=null)
        {
            m_dataDownloadPolicyEngine.Stop();
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as m_dataDownloadPolicyEngine is null...");

        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing DataUsagePolicyEngine Stop()");
        if(m_datausagePolicyEngine !=null)
        {
            m_datausagePolicyEngine.Stop();
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as m_datausagePolicyEngine is null...");

        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing WiFiProximityManager Stop()");
        if(m_wifiProximityManager !=null)
        {
            m_wifiProximityManager.Stop();
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as m_wifiProximityManager is null...");

        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing IFRPolicyEngine Stop()");
        if(m_ifrPolicyEngine !=null)
        {
            m_ifrPolicyEngine.Stop();
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as m_ifrPolicyEngine is null...");

        // smpolicysettingseng is stopped only after every Java policy engine, and stopManager() is
        // always the last call made on mngr.
        if (mngr != null)
        {
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(smpolicysettingseng) from stop()");
            mngr.StopEngine("smpolicysettingseng");

            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing JNI mngr.stopManager() from stop()");
            mngr.stopManager();

            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNI mngr Stopped");
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as mngr is null...");

        if(m_DBNetworks != null){
            m_DBNetworks.closeDatabase();
            m_DBDataUsage.ResetDBInstance();
        }
        if(isSMSIDebugCapabilityEnabled())
        {
            m_SMSIMNDDebug.PollMemoryUsage();
            m_SMSIMNDDebug.StopPeriodicMemoryUsagePolling();
        }


        return true;
    }

    public Boolean isSMSIDebugCapabilityEnabled(){
        return false;
    }

    public Boolean isDebugBuild(){
        return false;
    }

    private boolean containsRootBuildTags()
    {
        String cBuildTags = Build.TAGS;
        // Build.TAGS can be null, which counts as not rooted; any tag string containing test-keys
        // counts as rooted.
        boolean retsel = (cBuildTags != null && cBuildTags.contains("test-keys"));
        MNDLog.d(LOGTAG, "containsRootBuildTags(): contains 'test-keys' = " + retsel);
        return retsel;
    }

    /**
     *       containsRootPackages()
     *
     *       Description:
     *          looks for (known) packages signifying the device is rooted
     *
     *       Parameters:
     *          void
     *
     *       Return Values:
     *          boolean - boolean flag indicating if it found any known root packages
     **/
    private boolean containsRootPackages()
    {
        boolean retval = false;

        // List of known package names
        List<String> knownRootAppsPackages = new ArrayList<String>(
                Arrays.asList(
                        "com.noshufou.android.su",
                        "com.noshufou.android.su.elite",
                        "eu.chainfire.supersu",
                        "com.koushikdutta.superuser",
                        "com.thirdparty.superuser",
                        "com.yellowes.su",
                        "com.koushikdutta.rommanager",
                        "com.koushikdutta.rommanager.license",
                        "com.dimonvideo.luckypatcher",
                        "com.chelpus.lackypatch",
                        "com.ramdroid.appquarantine",
                        "com.ramdroid.appquarantinepro"
                ));

        PackageManager pm = m_context.getPackageManager();
        // Flag 0 asks for no extra PackageInfo detail; only packageName is read.
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);

        // Looping through already installed packages looking for known package names
        for (PackageInfo pi : packageInfoList) {
            if (knownRootAppsPackages.contains(pi.packageName)) {
                retval = true;
                MNDLog.d(LOGTAG, "containsRootPackages(): Found " + pi.packageName + " root package");
                // The first match is enough, so the scan stops there.
                break;
            }
        }
        MNDLog.d(LOGTAG, "containsRootPackages(): Found root package = " + retval);
        return retval;
    }

    private boolean containsDangerousProperty()
    {
        // Stays false unless a property matches, including when reflection fails before either
        // read.
        boolean retval = false;
        try {
            // 'ro.debuggable' containing 1 or 'ro.secure' containing 0 marks the device as dangerous
            Class<?> classSystemProperties = Class.forName("android.os.SystemProperties");
            Method methodGet = classSystemProperties.getMethod("get", new Class[] { String.class });
            // get is static, so the receiver passed to invoke is ignored; the class object here
            // only fills that slot.
            String property = (String) methodGet.invoke(classSystemProperties, new Object[] { "ro.debuggable" });
            // This is a substring test, not equality, so any value containing a 1 counts as
            // debuggable.
            if(property.contains("1"))
            {
                MNDLog.d(LOGTAG, "containsDangerousProperty(): Found ro.debuggable = " + property );
                retval = true;
            }
            property = (String)methodGet.invoke(classSystemProperties, new Object[]{ "ro.secure" });
            // Likewise any ro.secure value containing a 0 counts, and either property alone is
            // enough to return true.
            if(property.contains("0"))
            {
                MNDLog.d(LOGTAG, "containsDangerousProperty(): Found ro.secure = " + property );
                retval = true;
            }

        } catch (Exception e) {
            MNDLog.e(LOGTAG, "containsDangerousProperty(): Exception calling SystemProperties: " + e.getMessage() );
        }

        MNDLog.d(LOGTAG, "containsDangerousProperty(): Found dangerous property = " + retval );
        return retval;
    }

    /**
     * Determine if the device is rooted or not via its Java layer properties
     *
     * @return true if this device is likely rooted; otherwise returns false
     */
    private boolean isRootedJava()
    {
        // The checks short-circuit: once the build tags match, the package scan and property reads
        // are skipped, and so are their log lines.
        return (containsRootBuildTags() || containsRootPackages() || containsDangerousProperty());
    }
}
