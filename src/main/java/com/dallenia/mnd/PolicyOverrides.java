/*
 * Keeps user override settings in the shared preferences file named netwise_preferences:
 * analytics, QoS, log trace level, CM and RM suspension, a high-data-rate flag and a BSSID
 * connectivity check. A single instance is created on the first GetInstance call and reused after
 * that. Its onReset, run from the constructor and as the ManagedSingleton override, reopens the
 * file and records the stored CM and RM suspension values. Each setter writes one key and commits
 * at once, and each getter reads the file on every call, so nothing is cached apart from those two
 * snapshots.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallenia.nwd.log.MNDLog;

public class PolicyOverrides extends ManagedSingleton
{
    private static PolicyOverrides instancePolicyOverrides = null;
    SharedPreferences prefs;

    private static final String LogTraceLevel = "LogTraceLevel";
    private static final String ANALYTICS = "UserOverrideAnalytics";
    private static final String CMSuspended = "UserOverrideCMSuspended";
    private static final String RMSuspended = "UserOverrideRMSuspended";
    private static final String QOS = "UserOverrideQoS";
    public static final String HIGHDATARate = "highdataratestate";
    public static final String BSSIDConnectivitySuspended = "bssid_capability";
    Boolean bOriginalCMSuspendedState;
    Boolean bOriginalRMSuspendedState;
    public static PolicyOverrides GetInstance()
    {
        if(instancePolicyOverrides == null)
        {
            instancePolicyOverrides = new PolicyOverrides();
        }

        return instancePolicyOverrides;
    }

    private PolicyOverrides()
    {
        onReset();
    }

    @Override
    public void onReset()
    {
        // MODE_MULTI_PROCESS makes Android reread the file when it is obtained, so values
        // committed by another process of the app are seen.
        prefs = SMSIMNDApplication.getContext().getSharedPreferences("netwise_preferences",Context.MODE_MULTI_PROCESS);
        // A snapshot taken at reset time: later setCMSuspended or setRMSuspended calls change the
        // stored value but not these fields until onReset runs again.
        bOriginalCMSuspendedState = prefs.getBoolean(CMSuspended, false);
        bOriginalRMSuspendedState = prefs.getBoolean(RMSuspended, false);
    }

    public void setAnalytics(boolean val)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ANALYTICS, val);
        editor.commit();
    }

    public boolean getAnalytics()
    {
        // Analytics and QoS default to true when the key was never written, while the suspension
        // flags default to false.
        return prefs.getBoolean(ANALYTICS, true);
    }

    public void setQoS(boolean val)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(QOS, val);
        editor.commit();
    }

    public boolean getQoS()
    {
        return prefs.getBoolean(QOS, true);
    }

    public void setLogTraceLevel(int val)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LogTraceLevel, val);
        editor.commit();
    }
    public int getLogTraceLevel()
    {
        // Returns -1 when no level has been stored.
        return prefs.getInt(LogTraceLevel, -1);
    }
    public void setCMSuspended(boolean val)
    {
        MNDLog.d("MNDLOG_JAVA_POLICYOVERRIDES","setCMSuspended(" + val + ")");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(CMSuspended, val);
        editor.commit();
    }

    public boolean getCMSuspended()
    {

      return prefs.getBoolean(CMSuspended, false);
    }

    public void setRMSuspended(boolean val)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(RMSuspended, val);
        editor.commit();
    }

    public boolean getRMSuspended()
    {
        return prefs.getBoolean(RMSuspended, false);
    }

    public void setHIGHDATARate(boolean val)
    {
       // Obtains the preferences file again instead of using the prefs field; both name the same
       // file, so getHIGHDATARate reads what is written here.
       SharedPreferences prefs = SMSIMNDApplication.getContext().getSharedPreferences("netwise_preferences",Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HIGHDATARate, val);
        editor.commit();
    }

    public boolean  getHIGHDATARate()
    {
        boolean bValDataRate=false;

        SharedPreferences prefs = SMSIMNDApplication.getContext().getSharedPreferences("netwise_preferences",Context.MODE_MULTI_PROCESS);

      // A missing key is logged and treated as false, so callers cannot tell never-set from set to
      // false.
      if ( !(prefs.contains(HIGHDATARate)))
        {

            MNDLog.d("MNDLOG_JAVA_WIFI", "ENTER getHIGHDATARate. Key:" + HIGHDATARate + ",Val: Not Yet Calculated and updated shared prference. bValDataRate Set to " + bValDataRate);
        }
        else
        {
            prefs.edit();
            bValDataRate = prefs.getBoolean(HIGHDATARate, false);
            MNDLog.d("MNDLOG_JAVA_PolicyOverride", "ENTER getHIGHDATARate. bValDataRate Set to " + bValDataRate);

        }
        return bValDataRate;
    }
    public boolean  getBSSIDConnectivitySuspended()
    {
       boolean bValSuspended = false;
       SharedPreferences prefs = SMSIMNDApplication.getContext().getSharedPreferences("netwise_preferences",Context.MODE_MULTI_PROCESS);
        // The stored key only gates the check; its value is never read. When the key exists, the
        // result is the inverse of WiFiEngine.GetBSSIDCapability, so a capability of false reports
        // suspended as true. When the key is absent, the result is false and WiFiEngine is not
        // called.
        if ( !(prefs.contains(BSSIDConnectivitySuspended)) )
       {
            MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_8499] ENTER getBSSIDConnectivitySuspended. Key:" + BSSIDConnectivitySuspended+ ",Val: Not Yet Calculated and updated shared prference.");
        }
       else
        {
            boolean bVal =  WiFiEngine.GetBSSIDCapability(SMSIMNDApplication.getContext());
            MNDLog.d("MNDLOG_JAVA_PolicyOverride", "[MND_8499] ENTER getBSSIDConnectivitySuspended. Executed  WiFiEngine.GetBSSIDCapability(). ,Val: " + bVal);
            if (!bVal)
            {

               bValSuspended = true;
                MNDLog.d("MNDLOG_JAVA_PolicyOverride", "[MND_8499] ENTER getBSSIDConnectivitySuspended. bValSuspended Set to " + bValSuspended);

            }


         }
        return bValSuspended;

    }




}
