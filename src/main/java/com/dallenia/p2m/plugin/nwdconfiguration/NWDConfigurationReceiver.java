/*
 * Drives a policy update through broadcasts: a start action asks the plugin to download, a
 * download report checks the file and copies it into place, and timed update reports poll stored
 * version values until the apply succeeds, fails or runs out of time. The plugin's policy status
 * is the shared state that gates each step, moving from downloading to applying and then to a
 * success or failure status. applyPolicy records a start time and arms an alarm whose broadcast
 * comes back into checkApplyPolicy, which re-arms itself every 60 seconds until there is a result
 * or five minutes have passed.
 */
package com.dallenia.p2m.plugin.nwdconfiguration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.plugin.framework.AbstractGenericReceiver;
import com.dallenia.p2m.plugin.nwdconfiguration.NWDConfigurationPlugin.PolicyStatus;
import com.dallenia.p2m.util.FileUtils;
import com.dallenia.p2m.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class NWDConfigurationReceiver extends AbstractGenericReceiver<NWDConfigurationPlugin> {

    private static final String LOG_TAG = "P2M_NWDCONFIGURATIONPluginReceiver";

    public static final String INTENT_ACTION_DOWNLOAD_REPORT = "com.dallenia.p2m.plugin.NWDCONFIGURATION.intent.action.INTENT_ACTION_DOWNLOAD_REPORT";
    public static final String INTENT_ACTION_POLICY_UPDATE_REPORT = "com.dallenia.p2m.plugin.NWDCONFIGURATION.intent.action.INTENT_ACTION_POLICY_UPDATE_REPORT";
    public static final String INTENT_ACTION_START_DOWNLOAD = "com.dallenia.p2m.plugin.NWDCONFIGURATION.intent.action.START_DOWNLOAD";

    /**
     * Keys read from the extras of a download report: the result status and the path of the
     * downloaded file.
     */
    private static final String REPORT_STATUS_KEY = "reportStatus";
    private static final String FILE_PATH_KEY = "filePath";

    public NWDConfigurationReceiver(NWDConfigurationPlugin plugin) {
        super(plugin);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        pluginLog().d(LOG_TAG, "onReceive, action: " + intent.getAction());

        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        // Actions not listed here fall through with no effect, since there is no default branch.
        switch (action) {
            case INTENT_ACTION_START_DOWNLOAD:
                getPlugin().doPolicyDownload();
                break;

            case INTENT_ACTION_DOWNLOAD_REPORT:
                // A download report without extras is ignored and leaves the status unchanged, so
                // it stays DOWNLOADING_POLICY.
                if (extras != null) {
                    String reportStatus = extras.getString(REPORT_STATUS_KEY);
                    String filePath = extras.getString(FILE_PATH_KEY);

                    pluginLog().d(LOG_TAG, "File downloaded ");
                    pluginLog().d(LOG_TAG, "reportStatus: " + reportStatus);
                    pluginLog().d(LOG_TAG, "filePath: " + filePath);

                    File file = FileUtils.createFile(filePath, null);

                    // Only a report that arrives while downloading is acted on; any other report
                    // is treated as stale, and its file is removed only if it lies inside the
                    // download folder.
                    if (getPlugin().getPolicyStatus() == PolicyStatus.DOWNLOADING_POLICY) {
                            // Status is compared as text; anything other than "200", including a
                            // missing value, marks the download failed.
                            if ("200".equals(reportStatus)) {
                                // The folder check runs before the existence check, so a path that
                                // resolves outside the download folder (for example through "..")
                                // is rejected without being read.
                                if (!isInDownloadFolder(context, file)) {
                                    Logger.w(LOG_TAG, "Downloaded file is outside the download folder: " + filePath);
                                    getPlugin().setPolicyStatus(PolicyStatus.POLICY_DOWNLOAD_FAILED);
                                } else if (file.exists()) {
                                    applyPolicy(context, filePath);
                                } else {
                                    Logger.w(LOG_TAG, "Downloaded file is missing: " + filePath);
                                    getPlugin().setPolicyStatus(PolicyStatus.POLICY_DOWNLOAD_FAILED);
                                }
                            } else {
                                Logger.e(LOG_TAG, "File downloaded failed, returned status: " + reportStatus);
                                getPlugin().setPolicyStatus(PolicyStatus.POLICY_DOWNLOAD_FAILED);
                            }
                    } else {
                            // The null check keeps a missing path away from the folder test; files
                            // outside the folder are never deleted.
                            if (filePath != null && isInDownloadFolder(context, file)) {
                                file.delete();
                            }
                    }
                }
                break;

            case INTENT_ACTION_POLICY_UPDATE_REPORT:
                checkApplyPolicy(context, extras);
                break;
        }

    }

    /**
     * Decides the outcome of an apply in progress by comparing version values read from storage,
     * and only logs unless the status is APPLYING_POLICY. It reports success when current equals
     * expected and failure when a last version is stored and current differs from it; otherwise it
     * waits or times out.
     */
    void checkApplyPolicy(Context context, Bundle extras) {
        final PolicyStatus policyStatus = getPlugin().getPolicyStatus();

        if (policyStatus == PolicyStatus.APPLYING_POLICY) {
            String curPolicy = p2mApi().readFromStorage(401, 0L, NWDConfigurationPlugin.ID_CURRENT_POLICY_VERSION.intValue()).asString();
            String expectedPolicy = p2mApi().readFromStorage(401, 0L, NWDConfigurationPlugin.ID_AVAILABLE_POLICY_VERSION.intValue()).getOrElse((String) null);
            String lastPolicy = p2mApi().readFromStorage(401, "LAST_POLICY_VER", P2MValueType.forSingle(P2MType.STRING)).getOrElse((String) null);
            
            pluginLog().d(LOG_TAG, "checkApplyPolicy: currentVersion=" + curPolicy+", lastVersion="+lastPolicy+", excpectedVersion="+expectedPolicy);

            // Example: current "7" and expected "7" give success; current "8", expected "9" and
            // last "7" give failure, because the version moved off the last one without matching
            // the expected one.
            if (expectedPolicy != null && curPolicy.equals(expectedPolicy)) {
                getPlugin().setPolicyStatus(PolicyStatus.POLICY_APPLY_SUCCESS);
                // Both outcome branches clear the stored "taskdate" entry, send a broadcast with
                // register=false to an explicit component in this app's package, and remove the
                // downloaded policy.
                p2mApi().deleteFromStorage(401, "taskdate", false);
                Intent i = new Intent("REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS");
                i.setComponent(new ComponentName(p2mApi().getContext().getPackageName(), "com.dallenia.mnd.ServiceManager"));
                i.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
                i.putExtra("register", false);
                p2mApi().getContext().sendBroadcast(i);
                NWDConfigurationPlugin.deleteDownloadedPolicy(context);
            } 
            else if (lastPolicy != null && !curPolicy.equals(lastPolicy)){
            	getPlugin().setPolicyStatus(PolicyStatus.POLICY_APPLY_FAILED);
                p2mApi().deleteFromStorage(401, "taskdate", false);
                Intent i = new Intent("REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS");
                i.setComponent(new ComponentName(p2mApi().getContext().getPackageName(), "com.dallenia.mnd.ServiceManager"));
                i.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
                i.putExtra("register", false);
                p2mApi().getContext().sendBroadcast(i);
                NWDConfigurationPlugin.deleteDownloadedPolicy(context);
            } else {
                // With no outcome yet, timing is measured from the start that applyPolicy stored;
                // if no start is stored, startTime stays 0, the limit is already past and the
                // apply fails at once.
                Date applyPolicyStart = p2mApi().readFromStorage(401, "APPLY_POLICY_START", P2MValueType.forSingle(P2MType.TIME)).getOrElse((Date) null);
                long startTime=0;
                
                if(applyPolicyStart!=null)
                	startTime=applyPolicyStart.getTime();
                
                long limitTime=5*60000;//5 min
                
                //check if 5 min more
                if(System.currentTimeMillis()>startTime+limitTime){
                	getPlugin().setPolicyStatus(PolicyStatus.POLICY_APPLY_FAILED);
                	NWDConfigurationPlugin.deleteDownloadedPolicy(context);
                }else{
                	//come back after 60 sec
                	scheduleReportAlarm(context, 60);
                }
            }
        } else {
            pluginLog().d(LOG_TAG, "checkApplyPolicy: status = " + policyStatus);
        }
    }

    /**
     * Marks the apply as started and copies the downloaded file into the app's data directory as
     * files/policy.mnd. Status, start time and the 120-second alarm are set before copying, so
     * checkApplyPolicy has a deadline even if the copy stalls. On an IOException the status
     * becomes POLICY_APPLY_FAILED, and the pending alarm then only logs because the status is no
     * longer APPLYING_POLICY.
     */
    private void applyPolicy(Context context, String policyFilePath) {
        pluginLog().d(LOG_TAG, "appPolicy: policyFilePath = " + policyFilePath);

        getPlugin().setPolicyStatus(PolicyStatus.APPLYING_POLICY);
        p2mApi().writeToStorage(401, "APPLY_POLICY_START", new P2MValue(new Date(System.currentTimeMillis() )));
        scheduleReportAlarm(context , 2*60);
        
      InputStream input = null;
      byte[] buffer = new byte[ 1024 ];
      if ( null == buffer ) {
         pluginLog().d( LOG_TAG, "Policy file update error 1." );
         getPlugin().setPolicyStatus( PolicyStatus.POLICY_APPLY_FAILED );
      } else {
          OutputStream output = null;
          try {
             File policyFile = FileUtils.createFile( policyFilePath, null);
             // Opening by canonical path resolves links and ".." segments before the file is read.
             String umndPolicyFilePath = policyFile.getCanonicalPath();

             input = new FileInputStream( umndPolicyFilePath );

             String newPath = p2mApi().getContext().getApplicationInfo().dataDir + "/files/policy.mnd";
             // FileOutputStream truncates any existing policy.mnd, so the copy replaces the
             // previous file instead of appending to it.
             output = new FileOutputStream( p2mApi().getContext().getApplicationInfo().dataDir + "/files/policy.mnd" );

             // read bytes
             int nbRead;
             // Copies in chunks of up to 1024 bytes until read returns -1 at end of file.
             while ( (nbRead = input.read(buffer, 0, buffer.length)) > 0 ) {
                output.write(buffer, 0, nbRead);
             }
             // Closing here and again in finally does no harm, because closing a stream that is
             // already closed has no effect.
             input.close();
             output.close();
             pluginLog().d( LOG_TAG, "Policy file :-write new policy file. Path == " + newPath );

    
          } catch ( IOException e ) {
             pluginLog().e( LOG_TAG, "Policy file update error 3." );
             getPlugin().setPolicyStatus( PolicyStatus.POLICY_APPLY_FAILED );
          } finally {
        	 // input may be null if opening failed
        	if(input!=null){
        		try {
        			input.close();
        		} catch (IOException e) {
					e.printStackTrace();
				}
        	}
             
        	// output may be null if opening failed
        	if(output!=null){
        		 try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
          }
      }
    }
    
    /**
     * Returns true only when the file's canonical path lies under the canonical download folder;
     * it returns false for null or when either path cannot be resolved.
     */
    private static boolean isInDownloadFolder(Context context, File file) {
        if (file == null) {
            return false;
        }
        try {
            String base = new File(NWDConfigurationPlugin.getDownloadFolder(context)).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Adding the separator keeps sibling folders that share the prefix from matching: base
            // /data/dl accepts /data/dl/p.xml but rejects /data/dl2/p.xml. The folder itself also
            // fails, because its own path lacks the trailing separator.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * time is in seconds from now. Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier
     * pending report intent, so only the latest report alarm stays armed. RTC does not wake the
     * device, so the check may run later than the set time while the device sleeps.
     */
    private void scheduleReportAlarm(Context context, int time) {
        Logger.d(LOG_TAG, "Registering alarm for NWDConfigurationReport");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, time);
        long triggerTime = calendar.getTimeInMillis();

        PendingIntent reportIntent = PendingIntent.getBroadcast(context, 0,
                p2mApi().getPluginBroadcastIntent(INTENT_ACTION_POLICY_UPDATE_REPORT), PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, triggerTime, reportIntent);
    }
}
