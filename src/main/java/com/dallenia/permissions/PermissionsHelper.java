/*
 * Reads the dangerous permissions this app requests in its manifest, groups them by permission
 * group, and reports whether each group is fully granted. A lazily created singleton builds that
 * group map once in its constructor and keeps it with the package name and a private preferences
 * file. getPermissionsToRequest checks every group and collects the permissions of groups that are
 * not fully granted, and LaunchPermissionsActivity opens the request screen on API 23 and up. The
 * two broadcast methods share two stored timestamps: while permissions are missing, a warning goes
 * out at most once per configured interval, and a granted broadcast follows once after permissions
 * were seen missing.
 */
package com.dallenia.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.dallenia.mnd.SMSIMNDApplication;
import com.dallenia.mnd.SetupConfigurationsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Helper to determine the runtime permissions specified in the manifest, and work with them.  This will also send permissions notifications when needed.
 * It needs the SetupConfigurationsHelper to be initialized.
 */
public final class PermissionsHelper {

    private static final String LOGTAG = "MNDLOG_JAVA_PERMSSHLPR"; // NON-NLS NON-NLSWNGS

    /**
     * Maps a permission group name to the manifest permissions in that group. It is built once in
     * the constructor and cannot be modified.
     */
    private Map<String, List<String>> m_AllPermissions = null;
    private String m_PackageName = null;
    /**
     * Holds the two timestamps the broadcast methods read and write.
     */
    private SharedPreferences m_SharedPreferences = null;

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static PermissionsHelper s_Instance = null;

    /**
     * Milliseconds when the granted broadcast was last recorded. When it equals the warning time,
     * nothing has changed since that broadcast.
     */
    private static final String PREFS_KEY_GRANTEDPERMISSIONS_NOTIFIED_TIME = ".key_grantedpermissions_notified_time"; // NON-NLS
    /**
     * Milliseconds when the next warning is due. The default 0 means missing permissions have
     * never been recorded.
     */
    private static final String PREFS_KEY_PERMISSIONSWARNING_NOTIFY_TIME = ".key_permissionswarning_notify_time";  // NON-NLS

    /******************************/
    // methods

    private PermissionsHelper()
    {
        // Must be set before getDangerousPermissionsFromAPK runs, because that method looks up
        // this package by name.
        m_PackageName = SMSIMNDApplication.getContext().getPackageName();
        m_AllPermissions = getDangerousPermissionsFromAPK();
        m_SharedPreferences = SMSIMNDApplication.getContext().getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE); // NON-NLS
    }

    /**
     * Returns a map of all the (dangerous) permissions requested in the manifest, grouped into their permission groups.
     */
    @NonNull
    private Map<String, List<String>> getDangerousPermissionsFromAPK()
    {
        Map<String, List<String>> permissionsMap = new HashMap<>();

        PackageManager pm = SMSIMNDApplication.getContext().getPackageManager();
        try
        {
            // GET_PERMISSIONS is needed so that requestedPermissions is filled in.
            PackageInfo packageInfo = pm.getPackageInfo(m_PackageName, PackageManager.GET_PERMISSIONS);
            if (packageInfo != null)
            {
                for (String sPermission : packageInfo.requestedPermissions)
                {
                    if(!TextUtils.isEmpty(sPermission))
                    {
                        // An unknown permission name is logged and skipped, and the scan goes on.
                        PermissionInfo piInfo = null;
                        try
                        {
                            piInfo = pm.getPermissionInfo(sPermission, 0);
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            Log.e(LOGTAG, "populatePermissionsFromAPK(): " + e.getMessage()); // NON-NLS
                        }
                        // isDangerousPermission returns false for a null info or an empty group,
                        // so the group lookups below only run on a found permission that has a
                        // group.
                        if(isDangerousPermission(piInfo))
                        {
                            // Permissions that share a group collect under one key, e.g. two
                            // location permissions give one entry holding a list of both.
                            if(permissionsMap.containsKey(piInfo.group))
                            {
                                permissionsMap.get(piInfo.group).add(sPermission);
                            }
                            else
                            {
                                // Wrapped in an ArrayList because the list from Arrays.asList is
                                // fixed size, and the add above would fail on a later permission
                                // in the same group.
                                permissionsMap.put(piInfo.group, new ArrayList<>(Arrays.asList(sPermission)));
                            }
                        }
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(LOGTAG, "populatePermissionsFromAPK(): " + e.getMessage()); // NON-NLS
        }
        // If the package lookup fails, the map comes back empty and every group check then reports
        // not granted.
        return Collections.unmodifiableMap(permissionsMap);
    }

    /**
     * synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized PermissionsHelper getInstance()
    {
        if(s_Instance == null)
        {
            s_Instance = new PermissionsHelper();
        }
        return s_Instance;
    }

    /**
     * Retrieve the permissions that have not been granted yet.
     */
    @NonNull
    public List<String> getPermissionsToRequest()
    {
        List<String> permissionsToRequest = new ArrayList<>();

        if(m_AllPermissions != null)
        {
            for (String permissionGroup : m_AllPermissions.keySet())
            {
                // A group counts as missing if any one of its permissions is not granted.
                if(!isPermissionGrantedForGroup(permissionGroup))
                {
                    // Adds every permission of a missing group, granted ones included. If group G
                    // lists A (granted) and B (denied), both A and B are returned.
                    permissionsToRequest.addAll(m_AllPermissions.get(permissionGroup));
                }
            }
        }

        Log.d(LOGTAG, "getPermissionsToRequest(): permissionsToRequest = " + permissionsToRequest.toString()); // NON-NLS
        return permissionsToRequest;
    }

    // helper methods to determine if certain permission groups have been granted.

    public boolean isLocationPermissionGranted()
    {
        // Returns false when the manifest lists no permission in this group.
        return isPermissionGrantedForGroup(Manifest.permission_group.LOCATION);
    }

    @TargetApi(23)
    public boolean isPhonePermissionGranted()
    {
        // Below API 23 the phone group is reported granted without checking it.
        return Build.VERSION.SDK_INT < 23 || isPermissionGrantedForGroup(Manifest.permission_group.PHONE);
    }

    public boolean isStoragePermissionGranted()
    {
        return isPermissionGrantedForGroup(Manifest.permission_group.STORAGE);
    }

    @TargetApi(21)
    public boolean isUsageAccessGranted()
    {
        // Stays false below Lollipop, where no check is made.
        boolean isGranted = false;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Log.v(LOGTAG, "isUsageAccessGranted(): SDK Version = " + Build.VERSION.SDK_INT); // NON-NLS
        }
        else
        {
            AppOpsManager appOpsMgr = (AppOpsManager) SMSIMNDApplication.getContext().getSystemService(Context.APP_OPS_SERVICE);
            // -1 matches neither MODE_DEFAULT nor MODE_ALLOWED, so a missing AppOpsManager gives
            // false.
            int mode = -1;
            if (appOpsMgr != null)
            {
                mode = appOpsMgr.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        Process.myUid(), m_PackageName);
                Log.v(LOGTAG, "isUsageAccessGranted(), mode = " + mode); // NON-NLS
            }
            // MODE_DEFAULT defers to the PACKAGE_USAGE_STATS permission; otherwise only MODE_ALLOWED counts.
            isGranted = (mode == AppOpsManager.MODE_DEFAULT)
                    ? SMSIMNDApplication.getContext().checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
                    : mode == AppOpsManager.MODE_ALLOWED;
        }
        return isGranted;
    }

    /**
     * Launches the Activity to request permissions.
     */
    public void LaunchPermissionsActivity()
    {
        // Does nothing below API 23.
        if(Build.VERSION.SDK_INT >= 23)
        {
            Intent intent = new Intent(SMSIMNDApplication.getContext(), PermissionsActivity.class);
            //noinspection WrongConstant
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //noinspection WrongConstant
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // Restricts the intent to this app's own package.
            intent.setPackage(m_PackageName);
            SMSIMNDApplication.getContext().startActivity(intent);
        }
    }

    /**
     * Broadcasts that some permissions are missing.  This is only done once the configured notification interval has passed.
     * @param missingPermissions the permissions that have not been granted
     */
    public void SendMissingPermissionsNotification(List<String> missingPermissions)
    {
        Log.i(LOGTAG, "SendMissingPermissionsNotification(), missingPermissions: " + missingPermissions.toString()); // NON-NLS

        // get the notification interval setting, and set up the next trigger time, then set the shared prefs

        long warningInterval = TimeUnit.MINUTES.toMillis(SetupConfigurationsHelper.GetPermissionMissingNotificationInterval());

        SharedPreferences.Editor editor = m_SharedPreferences.edit();
        long timeToNotifyPermissionsWarning = m_SharedPreferences.getLong(PREFS_KEY_PERMISSIONSWARNING_NOTIFY_TIME, 0);
        Log.i(LOGTAG, "SendMissingPermissionsNotification(), timeToNotifyPermissionsWarning: " + new Date(timeToNotifyPermissionsWarning).toString()); // NON-NLS
        // The first call only arms the timer and sends nothing. Example: called at time T with a
        // 60-minute interval, it stores T+3,600,000. Calls before that time are not due, and the
        // first call after it broadcasts and stores its own time plus the interval.
        if(timeToNotifyPermissionsWarning == 0)
        {
            editor.putLong(PREFS_KEY_PERMISSIONSWARNING_NOTIFY_TIME, System.currentTimeMillis() + warningInterval);
            editor.apply();
            Log.i(LOGTAG,"SendMissingPermissionsNotification(), will not send PERMISSION_WARNING intent as this is the first time encountering missing permissions"); // NON-NLS
        }
        else if(System.currentTimeMillis() > timeToNotifyPermissionsWarning)
        {
            Intent notificationintent = new Intent();
            notificationintent.setAction(this.m_PackageName + ".PERMISSION_WARNING"); // NON-NLS
            // The extra is the list's toString form, e.g. "[android.permission.CAMERA]".
            notificationintent.putExtra("permissions_missing", missingPermissions.toString()); // NON-NLS
            SMSIMNDApplication.getContext().sendBroadcast(notificationintent);

            // Reschedules so that the next warning waits another full interval.
            editor.putLong(PREFS_KEY_PERMISSIONSWARNING_NOTIFY_TIME, System.currentTimeMillis() + warningInterval);
            editor.apply();
            Log.i(LOGTAG, "SendMissingPermissionsNotification(), sending PERMISSION_WARNING"); // NON-NLS
        }
        else
        {
            Log.i(LOGTAG, "SendMissingPermissionsNotification(), not sending PERMISSION_WARNING as it is not yet due"); // NON-NLS
        }
    }

    /**
     * Broadcasts that permissions have been granted.  This is only done after permissions have been missing.
     */
    public void SendPermissionsGrantedNotification()
    {
        SharedPreferences.Editor editor = m_SharedPreferences.edit();
        long timeToNotifyPermissionsWarning = m_SharedPreferences.getLong(PREFS_KEY_PERMISSIONSWARNING_NOTIFY_TIME, 0);
        Log.i(LOGTAG, "SendPermissionsGrantedNotification(), timeToNotifyPermissionsWarning: " + new Date(timeToNotifyPermissionsWarning).toString()); // NON-NLS
        // A value above 0 means a missing-permissions call has stored a time at some point.
        if(timeToNotifyPermissionsWarning > 0)
        {
            long timePermissionsGrantedWasNotified = m_SharedPreferences.getLong(PREFS_KEY_GRANTEDPERMISSIONS_NOTIFIED_TIME, 0);
            Log.i(LOGTAG, "SendPermissionsGrantedNotification(), timePermissionsGrantedNotified: " + new Date(timePermissionsGrantedWasNotified).toString()); // NON-NLS
            // The two values are equal only when this method last stored both. An arming or
            // sending call to SendMissingPermissionsNotification changes the warning time, which
            // lets the next granted broadcast through; a not-due call changes nothing.
            if (timeToNotifyPermissionsWarning != timePermissionsGrantedWasNotified)
            {
                Intent notificationintent = new Intent();
                notificationintent.setAction(this.m_PackageName + ".PERMISSION_GRANTED"); // NON-NLS
                SMSIMNDApplication.getContext().sendBroadcast(notificationintent);

                long currentTime = System.currentTimeMillis();
                // Both keys get the same value so that repeated calls are silenced by the check
                // above. Because the stored warning time is now in the past, the next
                // SendMissingPermissionsNotification call broadcasts at once instead of only
                // arming the timer.
                editor.putLong(PREFS_KEY_PERMISSIONSWARNING_NOTIFY_TIME, currentTime);
                editor.putLong(PREFS_KEY_GRANTEDPERMISSIONS_NOTIFIED_TIME, currentTime);
                editor.apply();
                Log.i(LOGTAG, "SendPermissionsGrantedNotification(), sending PERMISSION_GRANTED"); // NON-NLS
            }
            else
            {
                Log.i(LOGTAG, "SendPermissionsGrantedNotification(), not sending PERMISSION_GRANTED as it was already/meant to be sent and no permissions have been revoked yet."); // NON-NLS
            }
        }
        else
        {
            Log.i(LOGTAG, "SendPermissionsGrantedNotification(), not sending PERMISSION_GRANTED as PERMISSION_WARNING was not sent earlier"); // NON-NLS
            // set the last granted notification time anyway;
            long currentTime = System.currentTimeMillis();
            // Writing both keys here also makes the warning time non-zero. A later
            // SendMissingPermissionsNotification call therefore broadcasts straight away instead
            // of taking the first-time branch.
            editor.putLong(PREFS_KEY_PERMISSIONSWARNING_NOTIFY_TIME, currentTime);
            editor.putLong(PREFS_KEY_GRANTEDPERMISSIONS_NOTIFIED_TIME, currentTime);
            editor.apply();
        }
    }

    // helper methods

    /**
     * Determines if a permission is considered "dangerous"
     */
    private boolean isDangerousPermission(@Nullable PermissionInfo piInfo)
    {
        // Starts true and is cleared if any of the exclusion tests below holds.
        boolean isDangerous = true;
        // Tests the base protection level for PROTECTION_DANGEROUS. Permissions with no group are excluded even if they
        // are dangerous.
        if(piInfo == null || TextUtils.isEmpty(piInfo.group) || (piInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_DANGEROUS)
        {
            isDangerous = false;
        }
        return isDangerous;
    }

    /**
     * Determines if all the manifest permissions in the given group have been granted.
     */
    private boolean isPermissionGrantedForGroup(@Nullable String permissionGroup)
    {
        // An empty or null group yields false.
        boolean permissionGranted = false;

        if(!TextUtils.isEmpty(permissionGroup))
        {
            // A group with no manifest permissions reports not granted, not vacuously granted.
            if(!m_AllPermissions.containsKey(permissionGroup))
            {
                Log.d(LOGTAG, "isPermissionGrantedForGroup(), the manifest does not list any permissions in " + permissionGroup); // NON-NLS
            }
            else
            {
                permissionGranted = true;

                for (String permission : m_AllPermissions.get(permissionGroup))
                {
                    // All permissions in the group are checked, and a single denial makes the
                    // result false.
                    permissionGranted &= ContextCompat.checkSelfPermission(SMSIMNDApplication.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
                }

                Log.d(LOGTAG, "isPermissionGrantedForGroup(" + permissionGroup + "): " + permissionGranted); // NON-NLS
            }
        }
        return permissionGranted;
    }
}
