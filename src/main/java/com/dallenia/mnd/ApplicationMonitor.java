/*
 * Tracks which app is in the foreground and broadcasts an intent each time it changes. The
 * constructor builds a static set of installed packages granted INTERNET permission and registers
 * two receivers: package installs and removals rebuild that set, and screen off or on clears or
 * sets a shared flag. start() launches a thread that polls the top running task every pollRate
 * milliseconds; while the screen is off it parks on this instance's monitor until screen-on or
 * stop() wakes it. Static helpers answer one-off questions about home, setup and launcher apps and
 * the foreground package, using "NA" for an unknown package.
 */
package com.dallenia.mnd;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ApplicationMonitor {
    /**
     * Only packages for which PackageManager.checkPermission reports this permission as granted go
     * into appListRequiringPermission.
     */
    private final static String permissionToCheck = "android.permission.INTERNET";

    /**
     * Action of the broadcast the polling thread sends on each foreground change; the three extras
     * below are set on it every time.
     */
    public static final String ACTION_FOREGROUND_STATE_CHANGED = "dallenia.mnd.action.FOREGROUND_STATE_CHANGED";
    public static final String ACTION_EXTRA_PACKAGE_NAME = "com.dallenia.mnd.PACKAGE_NAME";
    public static final String ACTION_EXTRA_PACKAGE_HAS_INTERNET_PERMISSIONS = "com.dallenia.mnd.PACKAGE_HAS_INTERNET_PERMISSIONS";
    public static final String ACTION_EXTRA_IS_LAUNCHER = "com.dallenia.mnd.IS_LAUNCHER";

    /**
     * If any one of these is granted to the foreground package,
     * isForegroundTaskWithMediaRecordingPermission returns true.
     */
    public static final String[] mediaRecordingPermissions = {
        "android.permission.CAMERA",
        "android.permission.RECORD_AUDIO",
        "android.permission.CAPTURE_AUDIO_OUTPUT",
        "android.permission.CAPTURE_SECURE_VIDEO_OUTPUT",
        "android.permission.CAPTURE_VIDEO_OUTPUT",
        "android.permission.READ_FRAME_BUFFER"
    };

    /**
     * Each is filled lazily by the matching is...Running method on first use.
     * homePackageNamesCache is also rebuilt by every getPackageSetWithPermission call, while the
     * other two keep their first value for the life of the process.
     */
    private static volatile List<String> homePackageNamesCache;
    private static volatile List<String> launcherPackageNamesCache;
    private static volatile List<String> setupPackageNamesCache;

    /**
     * Rebuilds the permission set whenever a package is added or removed, so the
     * INTERNET-permission extra also covers apps installed after the monitor was built.
     */
    private class PackageBroadcastReceiver extends BroadcastReceiver {
        IntentFilter intentFilter;

        public PackageBroadcastReceiver() {
            intentFilter = new IntentFilter();
            addFilters();
            // Uses the outer context field, so that field must be assigned before this receiver is
            // created; the receiver stays registered until stop().
            context.registerReceiver(this, intentFilter);
        }

        public void onReceive(Context context, Intent intent) {
            MNDLog.v("NWDLog_JAVA_APPMON", "IFR_Tracking: User has installed/uninstalled new package. Updating Package List.");
            // Replaces the whole set with one volatile write instead of mutating it, so the
            // polling thread's contains call sees either the old set or the new one, never a
            // partly built set.
            appListRequiringPermission = getPackageSetWithPermission(context, permissionToCheck);
        }

        public void addFilters() {
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // These broadcasts carry a package: URI as data, and a filter without this scheme
            // would match none of them.
            intentFilter.addDataScheme("package");
        }

    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        IntentFilter intentFilter;

        public ScreenBroadcastReceiver() {
            intentFilter = new IntentFilter();
            addFilters();
            context.registerReceiver(this, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-off only clears the flag; the thread notices after its current sleep and then
            // waits in LockIfScreenOff. Screen-on must go through UnlockIfScreenOn so that a
            // waiting thread is notified.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                MNDLog.v("NWDLog_JAVA_APPMON", "IFR_Tracking: SCREEN OFF. Suspending AppMonitor.");
                m_bScreenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                MNDLog.v("NWDLog_JAVA_APPMON", "IFR_Tracking: SCREEN ON. Waking AppMonitor.");
                UnlockIfScreenOn();
            }
        }

        public void addFilters() {
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        }
    }


    /**
     * Static and shared by every instance. It is assigned in the constructor and replaced on
     * package changes, so it is non-null whenever m_bStarted is true.
     */
    private static volatile HashSet<String> appListRequiringPermission;
    private Thread appMonThread;
    private final MNDService m_service;
    private final Context context;
    private final int pollRate;
    private final ScreenBroadcastReceiver sr;
    private final PackageBroadcastReceiver pr;
    /**
     * Static, so the state of a running monitor is visible to the static helpers:
     * getCurrentForegroundTaskPackageName and the methods built on it return "NA" while this is
     * false.
     */
    private static volatile boolean m_bStarted = false;
    /**
     * Starts true so the thread polls until start() reads the real screen state.
     */
    private static volatile boolean m_bScreenOn = true;

    public ApplicationMonitor(MNDService service, int pollRate) {
        m_service    = service;
        context       = service.getApplicationContext();
        this.pollRate = pollRate;
        // Built before the receivers so the set exists before a package broadcast can replace it;
        // the call also refreshes homePackageNamesCache.
        appListRequiringPermission = getPackageSetWithPermission(context, permissionToCheck);
        // Each receiver registers itself in its constructor, so both are active from here on, even
        // if start() is never called.
        sr = new ScreenBroadcastReceiver();
        pr = new PackageBroadcastReceiver();
    }

    public void start() {
        MNDLog.v("NWDLog_JAVA_APPMON", "IFR_Tracking: AppMon is starting.");
        // Constructing AppMonThread sets m_bStarted to true on the calling thread before run()
        // begins, so the loop condition already holds when the thread starts; the screen state
        // below is read only after the thread is running.
        appMonThread = new Thread(new AppMonThread());
        appMonThread.start();

        // A null PowerManager leaves m_bScreenOn at its last value, which is true unless a
        // screen-off broadcast has cleared it.
        PowerManager pm = (PowerManager)m_service.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            m_bScreenOn = pm.isScreenOn();
        }
    }

    /**
     * Call at most once per instance: unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered. The thread is neither interrupted nor joined; it exits
     * after finishing its current sleep, or at once if it is waiting for the screen.
     */
    public void stop(){
        MNDLog.v("NWDLog_JAVA_APPMON", "IFR_Tracking: AppMon is stopping.");
        context.unregisterReceiver(sr);
        context.unregisterReceiver(pr);
        m_bStarted = false;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Waits on this instance's monitor until UnlockIfScreenOn sets the flag or stop() runs. The
     * loop rechecks after spurious wakeups, and interrupts are swallowed so it keeps waiting.
     */
    private synchronized void LockIfScreenOff(){
        while (m_bScreenOn == false && m_bStarted) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Synchronized on this instance, the same monitor LockIfScreenOff waits on, so setting the
     * flag and notifying cannot slip between the waiter's check and its wait().
     */
    private synchronized void UnlockIfScreenOn(){
        m_bScreenOn = true;
        notifyAll();
    }


    private class AppMonThread implements Runnable {
        /**
         * One Intent is reused for every broadcast; each putExtra overwrites the same three keys,
         * so no value from an earlier change carries over.
         */
        private final Intent IntentToSend;
        private String currentTask = "";
        /**
         * Field initializers run before the constructor body sets m_bStarted, so on a first start
         * this yields "NA" and the first poll that finds a real package broadcasts at once.
         */
        private String prevTask    = getCurrentForegroundTaskPackageName(context);

        public AppMonThread() {
            m_bStarted = true;
            IntentToSend = new Intent(ApplicationMonitor.ACTION_FOREGROUND_STATE_CHANGED);
        }

        public void run() {
            Thread.currentThread().setName("Application Monitor Thread");
            while(m_bStarted) {
                LockIfScreenOff();
                // stop() wakes LockIfScreenOff with m_bStarted false, and this check exits without
                // one more poll and broadcast.
                if (!m_bStarted) {
                    break;
                }
                currentTask = getCurrentForegroundTaskPackageName(context);
                if (!prevTask.equals(currentTask)) {
                    IntentToSend.putExtra(ApplicationMonitor.ACTION_EXTRA_PACKAGE_NAME, currentTask);
                    // The set is read at each change, so a package installed after start reports
                    // true once the package receiver has rebuilt the set.
                    IntentToSend.putExtra(ApplicationMonitor.ACTION_EXTRA_PACKAGE_HAS_INTERNET_PERMISSIONS, appListRequiringPermission.contains(currentTask));
                    // isHomeRunning queries the activity manager again instead of reusing
                    // currentTask, so it reflects the top task at this moment.
                    IntentToSend.putExtra(ApplicationMonitor.ACTION_EXTRA_IS_LAUNCHER, isHomeRunning(context));
                    UtilityFuncs.SendBroadcast(m_service, IntentToSend);
                    prevTask = currentTask;

                    if (m_service != null) {
                        m_service.ToastMessage(currentTask, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                    }
                }
                try {
                    // An interrupt only ends the sleep early; the loop carries on for as long as
                    // m_bStarted is true.
                    Thread.sleep(pollRate);
                } catch (InterruptedException e) {}
            }
        }

    }


    /**
     * Adds the package of every activity that resolves for ACTION_MAIN with CATEGORY_HOME, in
     * resolver order, so a package with several such activities appears once per activity.
     */
    public static List<String> homePackageName(Context context) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> info = context.getPackageManager().queryIntentActivities(homeIntent, 0);
        List<String> homes = new ArrayList<String>(info.size());
        for(int i = 0; i < info.size(); i++) {
            homes.add(info.get(i).activityInfo.packageName);
        }
        return homes;
    }

    public static boolean isHomeRunning(Context context) {
        if(homePackageNamesCache == null) {
            homePackageNamesCache = homePackageName(context);
        }
        return isHomeRunning(context, homePackageNamesCache);
    }

    private static boolean isHomeRunning(Context context, List<String> homePackages) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // If the top task cannot be read, this is the "NA" sentinel, which does not match a home
        // package name, so the result is false.
        String topPackage = ApplicationMonitor.getForegroundTaskPackageName(am, 1, 0);
        return homePackages.contains(topPackage);
    }

    /**
     * Runs the same home query as homePackageName but keeps only entries with positive resolver
     * priority; launcherPackageName keeps priority exactly 0, so an entry with negative priority
     * is in neither list.
     */
    public static List<String> setupPackageName(Context context) {
        Intent setupIntent = new Intent(Intent.ACTION_MAIN);
        setupIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> info = context.getPackageManager().queryIntentActivities(setupIntent, 0);
        List<String> setups = new ArrayList<String>(info.size());
        for(int i = 0; i < info.size(); i++) {
            if(info.get(i).priority > 0) {
                setups.add(info.get(i).activityInfo.packageName);
            }
        }
        return setups;
    }

    public static boolean isSetupProcessRunning(Context context) {
        if(setupPackageNamesCache == null) {
            setupPackageNamesCache = setupPackageName(context);
        }
        return isSetupProcessRunning(context, setupPackageNamesCache);
    }

    /**
     * Matches running process names, not foreground tasks, against the setup package names, so a
     * setup package counts while its process runs even in the background; a match needs a process
     * name equal to the package name.
     */
    private static boolean isSetupProcessRunning(Context context, List<String> setupPackages) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> info = am.getRunningAppProcesses();
        Boolean bSetupFound = false;
        for (int i = 0; i < info.size(); i++) {
            String process = info.get(i).processName;
            if (setupPackages.contains(process)) {
                bSetupFound = true;
                break;
            }
        }
        return bSetupFound;
    }

    public static List<String> launcherPackageName(Context context) {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> info = context.getPackageManager().queryIntentActivities(launcherIntent, 0);
        List<String> launchers = new ArrayList<String>(info.size());
        for(int i = 0; i < info.size(); i++) {
            if(info.get(i).priority == 0) {
                launchers.add(info.get(i).activityInfo.packageName);
            }
        }
        return launchers;
    }

    public static boolean isLauncherRunning(Context context) {
        if(launcherPackageNamesCache == null) {
            launcherPackageNamesCache = launcherPackageName(context);
        }
        return isLauncherRunning(context, launcherPackageNamesCache);
    }

    private static boolean isLauncherRunning(Context context, List<String> launcherPackages) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans up to 100 running tasks and returns true if the top activity of any task belongs
        // to a launcher package, whether or not that task is in front.
        List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(100);
        Boolean bLauncherFound = false;
        for (int i = 0; i < info.size(); i++) {
            String topPackage = info.get(i).topActivity.getPackageName();
            if(launcherPackages.contains(topPackage)) {
                bLauncherFound = true;
                break;
            }
        }
        return bLauncherFound;
    }

    /**
     * Synchronized on the class, so the constructor and a package broadcast never build the set at
     * the same time. Besides returning the set, it refreshes homePackageNamesCache, so
     * isHomeRunning sees a home app that was added or removed.
     */
    private static synchronized HashSet<String> getPackageSetWithPermission(Context context, String sPermissionToCheck){
        HashSet<String> appSet = new HashSet<String>();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pkgList = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        homePackageNamesCache = homePackageName(context);

        for (PackageInfo pi : pkgList) {
            if (pm.checkPermission(sPermissionToCheck, pi.packageName) == PackageManager.PERMISSION_GRANTED) {
                appSet.add(pi.packageName);
            }
        }
        return appSet;
    }

    /**
     * Returns the task at index nLocation, or null when am is null, the count is not positive, the
     * list is null or empty, or any exception is thrown. The element is read from a second
     * getRunningTasks call, and an index past its end (for example nLocation 1 with a one-task
     * list) is caught and logged and gives null.
     */
    public static ActivityManager.RunningTaskInfo getForegroundTaskInfo(ActivityManager am, int maxNumOfRunningTasksRequired, int nLocation) {
        ActivityManager.RunningTaskInfo foregroundTaskInfo = null;

        if ((am != null) && (maxNumOfRunningTasksRequired > 0)) {
            try {
                List list = am.getRunningTasks(maxNumOfRunningTasksRequired);
                if ( (list != null) && (list.size() > 0) ) {
                    foregroundTaskInfo = am.getRunningTasks(maxNumOfRunningTasksRequired).get(nLocation);
                }
                else {
                    if (list != null) {
                        MNDLog.e("NWDLog_JAVA_APPMON", "getForegroundTaskInfo[0] Size of getRunningTasks is: " + list.size());
                    }
                    if (list == null) {
                        MNDLog.e("NWDLog_JAVA_APPMON", "getForegroundTaskInfo[1] getRunningTasks is: null");
                    }
                }
            }
            catch (IndexOutOfBoundsException e) {
                MNDLog.e("NWDLog_JAVA_APPMON", "getForegroundTaskInfo[2] IndexOutOfBoundsException: " + e.getMessage());
            }
            catch (Exception e) {
                MNDLog.e("NWDLog_JAVA_APPMON", "getForegroundTaskInfo[3] Exception: " + e.getMessage());
            }
        }
        return foregroundTaskInfo;
    }


    public static String getForegroundTaskPackageName(ActivityManager am, int maxNumOfRunningTasksRequired, int nLocation) {
        // Stays "NA" when no task info or no top activity is available.
        String foregroundTaskPackageName = "NA";
        ActivityManager.RunningTaskInfo foregroundTaskInfo = getForegroundTaskInfo(am, maxNumOfRunningTasksRequired, nLocation);

        if(foregroundTaskInfo != null) {
            if(foregroundTaskInfo.topActivity != null) {
                foregroundTaskPackageName  = foregroundTaskInfo.topActivity.getPackageName();
            }
            else {
                MNDLog.v("NWDLog_JAVA_APPMON", "getForegroundTaskPackageName 'foregroundTaskInfo.topActivity' is null");
            }
        }
        else {
            MNDLog.v("NWDLog_JAVA_APPMON", "getForegroundTaskPackageName 'foregroundTaskInfo' is null");
        }

        return foregroundTaskPackageName;
    }


    /**
     * Synchronized on the class, not on an instance, so it never contends with LockIfScreenOff.
     * Returns "NA" unless a monitor thread has been started and not stopped.
     */
    public synchronized static String getCurrentForegroundTaskPackageName(Context context){
        String foregroundTaskPackageName = "NA";
        if (m_bStarted) {
            foregroundTaskPackageName = getForegroundTaskPackageName( (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE), 1, 0);
        }
        return foregroundTaskPackageName;
    }

    /**
     * Unlike getCurrentForegroundTaskPackageName, this ignores m_bStarted, so it works without a
     * running monitor.
     */
    public static String getForegroundTaskPackageName(Context context){
        return getForegroundTaskPackageName( (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE), 1, 0);
    }


    /**
     * Returns the foreground package only when the monitor is running and the package holds
     * INTERNET permission, otherwise "NA". Checking m_bStarted first also guards the static set,
     * which is assigned only once an instance is constructed.
     */
    public synchronized static String getCurrentForegroundTaskPackageNameWithINTERNETPermission(Context context){
        String foregroundTaskPackageName = "NA";

        if (m_bStarted) {
            String currentTask = getCurrentForegroundTaskPackageName( context );
            if (appListRequiringPermission.contains(currentTask)) {
                foregroundTaskPackageName = currentTask;
            }
        }

        return foregroundTaskPackageName;
    }


    /**
     * Maps the foreground package to its user-visible label. While the monitor is stopped the
     * package is "NA", and the result stays "NA" whenever getPackageInfo throws
     * NameNotFoundException.
     */
    public static synchronized String getCurrentTaskName(Context context) {
        String foregroundTaskAppName = "NA";
        String foregroundTaskPackageName = ApplicationMonitor.getCurrentForegroundTaskPackageName(context);
        PackageManager pm = context.getPackageManager();

        if (pm != null){
            PackageInfo foregroundAppPackageInfo = null;
            try {
                foregroundAppPackageInfo = pm.getPackageInfo(foregroundTaskPackageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                foregroundAppPackageInfo = null;
            }
            if (foregroundAppPackageInfo != null) {
                foregroundTaskAppName = foregroundAppPackageInfo.applicationInfo.loadLabel(pm).toString();
            }
        }

        return foregroundTaskAppName;
    }


    public static boolean isNavigationAppActive(Context context) {
        // compareToIgnoreCase returns 0 only for strings that are equal apart from case.
        return (getForegroundTaskPackageName(context).compareToIgnoreCase("com.google.android.apps.maps") == 0 );
    }

    public static boolean isPhoneCallStateBusy(Context context) {
        return UtilityFuncs.GetPhoneState(context, "getCallState") != TelephonyManager.CALL_STATE_IDLE;
    }


    /**
     * Combines just two checks, the call state first and then the maps foreground test, with the
     * second skipped when the first is true.
     */
    public static boolean isActiveWithCameraOrPhoneCallOrGoogleMap(Context context) {
        return (isPhoneCallStateBusy(context) || isNavigationAppActive(context));
    }

    /**
     * Reads the foreground package regardless of m_bStarted and stops at the first media
     * permission that is granted to it.
     */
    public static boolean isForegroundTaskWithMediaRecordingPermission(Context context) {
        boolean bHasPermission = false;
        String currentTask = getForegroundTaskPackageName(context);
        PackageManager pm = context.getPackageManager();

        for (String permission : mediaRecordingPermissions) {
            if (pm.checkPermission(permission, currentTask) == PackageManager.PERMISSION_GRANTED) {
                bHasPermission = true;
                break;
            }
        }
        return bHasPermission;
    }
}
