/*
 * Drives the second half of the self-upgrade state machine by reacting to two broadcasts: the
 * download report, which vets the file and starts installation, and the upgrade report alarm,
 * which decides whether installation took effect. A good download moves the plugin to UPGRADING,
 * records the start time, stores the running version name and arms an alarm, then tries a silent
 * install and falls back to the system package installer. Each check compares the stored version
 * name with the running one. A difference means UPGRADE_DONE and cleanup; an equal name re-arms
 * the alarm every ten minutes until a day has passed, then gives UPGRADE_FAILED. Status and times
 * live in plugin storage, and the plugin also calls checkUpgrade at start with null extras, so
 * checks still run after a restart.
 */
package com.dallenia.p2m.plugin.selfupgrade;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.plugin.framework.AbstractGenericReceiver;
import com.dallenia.p2m.util.FileUtils;
import com.dallenia.p2m.util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;

/**
 * Receiver of the self upgrade plugin. Handles the download report and the scheduled upgrade check.
 */
public class SelfUpgradeReceiver extends AbstractGenericReceiver< SelfUpgradePlugin>
{

    /**
     * Action of the download result broadcast; its extras give a status string, where only "200"
     * counts as success, and the saved file path.
     */
    public static final String INTENT_ACTION_DOWNLOAD_REPORT =
            "com.dallenia.p2m.plugin.SELFUPGRADE.intent.action.INTENT_ACTION_DOWNLOAD_REPORT";
    /**
     * Action of the alarm broadcast that triggers checkUpgrade; its extras carry the version name
     * saved when the alarm was set.
     */
    public static final String INTENT_ACTION_UPGRADE_REPORT =
            "com.dallenia.p2m.plugin.SELFUPGRADE.intent.action.INTENT_ACTION_UPGRADE_REPORT";


    private static final String EXTRA_REPORT_STATUS = "reportStatus";
    private static final String EXTRA_FILE_PATH = "filePath";

    /**
     * The tag used to identify the logging data
     */
    private static final String LOG_TAG = "P2M_SELFUPGRADEPluginReceiver";

    /**
     * Hands the owning plugin to the base receiver; getPlugin() later reads and writes its status
     * through it.
     */
    public
    SelfUpgradeReceiver( SelfUpgradePlugin pPlugin )
    {
        super( pPlugin );
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        pluginLog().d(LOG_TAG, "onReceive, action: " + intent.getAction());

        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        // Any other action matches no case and is ignored.
        switch(action)
        {
            case INTENT_ACTION_DOWNLOAD_REPORT:
                // A download report without extras is dropped, and the status stays as it is.
                if (extras != null)
                {
                    String reportStatus = extras.getString(EXTRA_REPORT_STATUS);
                    String filePath = extras.getString(EXTRA_FILE_PATH);

                    pluginLog().d(LOG_TAG, "File downloaded ");
                    pluginLog().d(LOG_TAG, "reportStatus: " + reportStatus);
                    pluginLog().d(LOG_TAG, "filePath: " + filePath);

                    File downloadedApk = FileUtils.createFile(filePath, null);
                    // Checks run in this order. A report that arrives while no download is in
                    // progress only deletes the file, and only when it lies inside the download
                    // folder, so files elsewhere are never removed; the status is left untouched.
                    if(getPlugin().getStatus() != SelfUpgradePlugin.Status.DOWNLOADING)
                    {
                        // Delete the downloaded file, we are not interested
                        if(isInDownloadFolder(context, filePath))
                        {
                            downloadedApk.delete();
                        }
                    }
                    else if(!"200".equals(reportStatus) )
                    {
                        // Any status other than "200", including a missing one, fails the
                        // download.
                        pluginLog().e(LOG_TAG, "File downloaded failed, returned status: " + reportStatus);
                        // Failed to download the package
                        getPlugin().setStatus(SelfUpgradePlugin.Status.DOWNLOAD_FAILED);
                    }
                    else if(!isInDownloadFolder(context, filePath))
                    {
                        // Rejects paths that resolve outside the cache download folder, for
                        // example through ".." segments or symbolic links.
                        pluginLog().w(LOG_TAG, "Downloaded file is outside the download folder: " + filePath);
                        getPlugin().setStatus(SelfUpgradePlugin.Status.DOWNLOAD_FAILED);
                    }
                    else if(!downloadedApk.exists())
                    {
                        // A success report whose file is not on disk also fails the download.
                        pluginLog().w(LOG_TAG, "Downloaded file is missing: " + filePath);
                        // Failed to download the file
                        getPlugin().setStatus(SelfUpgradePlugin.Status.DOWNLOAD_FAILED);
                    }
                    else
                    {

                        // Set the downloaded file world readable
                        if(!downloadedApk.setReadable(true, false))
                        {
                            // The file is made readable by all so the package installer, another
                            // app, can open it from the private cache; if that fails it is only
                            // logged and installation still goes ahead.
                            pluginLog().w(LOG_TAG, "Failed to set file to world readable!");
                        }
                        // installApk sets UPGRADING before installing, because the process may be
                        // killed while the install runs.
                        installApk(context, filePath);

                    }
                }
                break;
            case INTENT_ACTION_UPGRADE_REPORT:
                // Fired by the alarm from scheduleUpgradeCheck; the extras supply the last version
                // name when storage has none.
                checkUpgrade(context, extras);
                break;
        }
    }

    /**
     * Gone through install (in one way or the other), the status can be determined with the use of current version and
     * stored version
     * @param pContext the context (android)
     */
    void
    checkUpgrade(Context pContext, Bundle pExtras)
    {
        // Only the UPGRADING state is acted on; with any other status the check does nothing, so
        // stale alarms and the start-up call have no effect.
        SelfUpgradePlugin.Status currentStatus = this.getPlugin().getStatus();
        Logger.d(LOG_TAG, "checkUpgrade called, status: "+currentStatus);

        if(currentStatus == SelfUpgradePlugin.Status.UPGRADING)
        {
            // Machting version means that either no upgrade, or faield upgrade
            // Differing version means that there was a successful upgrade
            String currentVersion = getCurrentVersion(pContext);
            // The version name that scheduleUpgradeCheck stored before the install is preferred
            // over the alarm extra.
            String lastVersion = p2mApi().readFromStorage(SelfUpgradePlugin.OBJECT_ID,
                    SelfUpgradePlugin.LAST_VERSION_KEY,
                    P2MValueType.forSingle(P2MType.STRING)
            ).getOrElse((String)null);
            if(lastVersion == null)
            {
                // The bundle is null when called on plugin start
                if(pExtras != null)
                {
                    // If storage lost the value across a restart, the alarm extra written at the
                    // same moment supplies it.
                    lastVersion = pExtras.getString(SelfUpgradePlugin.LAST_VERSION_KEY);
                }
            }
            Logger.d(LOG_TAG, "current version: '"+currentVersion+"', last version: '"+lastVersion+"'");
            // A changed name means the new package is running, for example "1.0" stored and "1.1"
            // now; an equal name means the install has not taken effect yet.
            if (!currentVersion.equals(lastVersion))
            {
                // On success the stored task date is cleared and an unregister broadcast is sent
                // before the apk is removed.
                this.getPlugin().setStatus(SelfUpgradePlugin.Status.UPGRADE_DONE);
                p2mApi().deleteFromStorage(SelfUpgradePlugin.OBJECT_ID, "taskdate", false);
                Intent intent = new Intent("REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS");
                intent.setComponent(new ComponentName(p2mApi().getContext().getPackageName(), "com.dallenia.mnd.ServiceManager"));
                intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
                intent.putExtra("register", false);
                p2mApi().getContext().sendBroadcast(intent);

                // Removes upgrade.apk, and the cache folder too if it is then empty.
                SelfUpgradePlugin.deleteDownloadedApk(pContext);
            }
            else
            {
                // Matching versions: ONLY re-schedule if now is not yet more than a day from start time
                Date startDate = p2mApi().readFromStorage(SelfUpgradePlugin.OBJECT_ID,
                        SelfUpgradePlugin.UPGRADE_START_KEY, P2MValueType.forSingle(P2MType.TIME)
                ).getOrElse((Date)null);
                // Without a stored start time the count starts at the epoch, so the day has long
                // passed and the upgrade is marked failed.
                long startTime = startDate != null ? startDate.getTime() : 0L;
                // Example: with a start at 10:00, checks up to 10:00 the next day re-arm, and the
                // first check after that fails the upgrade.
                if(System.currentTimeMillis() > startTime + SelfUpgradePlugin.ONE_DAY_MILLIS)
                {
                    this.getPlugin().setStatus(SelfUpgradePlugin.Status.UPGRADE_FAILED);
                    SelfUpgradePlugin.deleteDownloadedApk(pContext);
                }
                else
                {
                    // Re-arms the check ten minutes ahead; this also rewrites the stored last
                    // version with the same name.
                    scheduleUpgradeCheck(pContext, 600);
                }
            }
        }
    }

    /**
     * Tells whether a path lies in the cache download folder once ".." and symbolic links are
     * resolved; a null path or an I/O error gives false.
     */
    private static
    boolean isInDownloadFolder(Context pContext, String pFilePath)
    {
        if(pFilePath == null)
        {
            return false;
        }
        try
        {
            // The trailing separator stops a sibling folder from matching, for example
            // ".../cache2/upgrade.apk" against a base of ".../cache/".
            String base = new File(SelfUpgradePlugin.getDownloadFolder(pContext)).getCanonicalPath() + File.separator;
            String path = new File(pFilePath).getCanonicalPath();
            return path.startsWith(base);
        }
        catch(IOException ex)
        {
            return false;
        }
    }

    /**
     * Sets UPGRADING and schedules the first check before installing, since a successful install
     * may restart the app and code after it may never run.
     */
    private
    void installApk(Context pContext, String pFilePath)
    {
        // send application version to check how installation went
        getPlugin().setStatus(SelfUpgradePlugin.Status.UPGRADING);
        // Start time that checkUpgrade measures the one-day limit against.
        p2mApi().writeToStorage(SelfUpgradePlugin.OBJECT_ID, SelfUpgradePlugin.UPGRADE_START_KEY,
                new P2MValue(new Date(System.currentTimeMillis()))
        );
        // Register alarm, time out with 120s
        scheduleUpgradeCheck(pContext, 120);
        // Here the app will be re-spawned -> the whole plugin machinery may be rebooted
        boolean success = false;
        // Tries a silent install first; an InvocationTargetException is unwrapped so that its
        // target exception is logged.
        try
        {
            ApplicationManager appManager = new ApplicationManager(pContext);
            appManager.installPackage(pFilePath);
            // Here the plugin may already have been killed. Cannot proceed with installer
            success = true;
        }
        catch(InvocationTargetException ex)
        {
            Logger.w(LOG_TAG, "Silent install failed with InvocationTargetException, target exception: " + Log.getStackTraceString(ex.getTargetException() ));
        }
        catch(Exception ex)
        {
            Logger.w(LOG_TAG, "Silent install failed: " + Log.getStackTraceString(ex));
        }
        // If the silent install threw, falls back to the interactive installer with an ACTION_VIEW
        // intent on the apk. The status stays UPGRADING and the scheduled check decides the
        // outcome.
        if(!success)
        {
            // In case of exception, revert to default install
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File file = FileUtils.createFile(pFilePath, null);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                // NEW_TASK is needed because this context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Start the install
                pContext.startActivity(intent);
            }
            catch(Exception ex)
            {
                // Just to be on the safe side, log here too
                Logger.e(LOG_TAG, ex );
            }
        }
    }

    /**
     * Arms a one-shot RTC alarm pSeconds ahead that broadcasts INTENT_ACTION_UPGRADE_REPORT, after
     * saving the running version name.
     */
    private
    void scheduleUpgradeCheck(Context pContext, int pSeconds)
    {
        Logger.d(LOG_TAG, "Registering alarm for SelfUpgradeReport");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, pSeconds);
        long millis = cal.getTimeInMillis();
        // write last version to storage, in case message intent gets lost when reboot
        String currentVersion = getCurrentVersion(pContext);
        // Stored as well as put in the intent, so the check still has the name if the intent is
        // lost across a reboot.
        p2mApi().writeToStorage(SelfUpgradePlugin.OBJECT_ID,
                SelfUpgradePlugin.LAST_VERSION_KEY,
                new P2MValue(currentVersion)
        );
        Intent intent = p2mApi().getPluginBroadcastIntent(SelfUpgradeReceiver.INTENT_ACTION_UPGRADE_REPORT);
        intent.putExtra(SelfUpgradePlugin.LAST_VERSION_KEY, currentVersion);
        // A fixed request code with FLAG_CANCEL_CURRENT replaces any earlier pending check, so
        // only the latest alarm fires.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(pContext, 0 /*requestID*/, intent, PendingIntent.FLAG_CANCEL_CURRENT );
        AlarmManager alarmMgr = (AlarmManager)pContext.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so the check runs when the alarm is next delivered.
        alarmMgr.set(AlarmManager.RTC, millis, pendingIntent);
    }

    /**
     * Returns the installed package's versionName, or an empty string when the package lookup
     * fails.
     */
    static
    String getCurrentVersion(Context pContext)
    {
        String result = "";
        try
        {
            result = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.e(LOG_TAG, "Failed to get current App version", e);
        }
        return result;
    }

}
