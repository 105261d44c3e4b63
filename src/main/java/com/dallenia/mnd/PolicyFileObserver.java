/*
 * Watches a policy drop folder for a written policy.mnd and checks that it is a zip archive that
 * holds policy.mndx, radiopolicy.db and Rules_mnd.clp. If it passes, the file is copied into the
 * app data directory as policy.mnd.new, the dropped file is deleted, the copy is renamed to
 * policy.mnd, and the proxy is told. When the watched path is the package's /data/local/tmp
 * folder, a Handler polls every few seconds until the folder exists and polls again after the
 * folder is deleted. For that folder, the dropped file's last-modified time is kept in shared
 * preferences so the same file is not processed twice. The constructor calls onEvent once itself
 * to pick up a file dropped earlier; m_bFirstCheck is still true during that call, so it neither
 * stops watching nor notifies the proxy.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;

import com.dallenia.nwd.log.MNDLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class PolicyFileObserver extends FileObserver {

    private MNDProxy m_proxy      = null;
    private MNDService m_service;
    /**
     * True only until the constructor's own pass ends, or until polling first finds the tmp
     * folder. While it is true, onEvent skips the zero-length check, the stopWatching call and the
     * PolicyFileUpdated notification.
     */
    private Boolean m_bFirstCheck = true;
    private Boolean m_bIsPublicFolder = false;
    /**
     * Serializes the policy.mnd handling in onEvent between the constructor's direct call and
     * callbacks from the observer thread.
     */
    Object m_OnEventLock    = new Object();

    /**
     * Set once the tmp folder has been seen on disk, and cleared on DELETE_SELF. While it is set,
     * IsDataLocalTmpMndDirectoryAvailable returns true without checking the disk again.
     */
    private Boolean m_bPolicyDataLocalTmpMndExists = false;
    /**
     * Assigned only when the watched path is the package's /data/local/tmp folder. The checks that
     * compare it with m_path pick out that case for timestamp tracking and DELETE_SELF polling.
     */
    private String m_PolicyDataLocalTmpMndDirectory = "";
    /**
     * Delay in milliseconds for every poll post; the log lines divide it by 1000, so 5000 shows as
     * 5 seconds.
     */
    private int m_nPolicyDataLocalTmpMndPollTime = 5000;	// poll: 5 seconds

    /**
     * Handles only the directory-check message. It runs on the thread whose Looper was current
     * when the no-argument Handler was built in the constructor.
     */
    class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case CHECK_DATA_LOCAL_TMP_MND_DIRECTORY_EXISTS:
                    // DELETE_SELF and failed checks can each post this message, so pending copies
                    // are dropped before checking. This keeps a single poll chain; the check
                    // re-posts the message itself if the folder is still missing.
                    m_handler.removeMessages(CHECK_DATA_LOCAL_TMP_MND_DIRECTORY_EXISTS);
                    IsDataLocalTmpMndDirectoryAvailable(false);
                    break;
            }
        }
    }

    protected MessageHandler m_handler = null;

    public static final int CHECK_DATA_LOCAL_TMP_MND_DIRECTORY_EXISTS = 100;

    /**
     * All three names must appear as entry base names, in any folder of the archive, for a dropped
     * policy.mnd to be accepted.
     */
    private final String POLICY_MNDX_NAME = "policy.mndx";
    private final String RADIO_POLICY_DB_NAME = "radiopolicy.db";
    private final String RULES_MND_CLP_NAME = "Rules_mnd.clp";

    /**
     * Polling for the tmp folder posts messages at once, so m_path and m_handler must be set
     * before the directory check. The constructor does not call startWatching itself.
     */
    public PolicyFileObserver(String path, int mask, MNDProxy proxy, MNDService service, Boolean bIsPublicFolder) {
        super(path, mask);
        m_proxy = proxy;
        m_service = service;
        m_path = path;

        m_bIsPublicFolder = bIsPublicFolder;
        m_handler = new MessageHandler();

        // The package name is appended to /data/local/tmp/; only a watched path equal to this
        // string gets polling and timestamp tracking.
        String policyDropDirectory = "/data/local/tmp/" + m_service.getPackageName();

        if (path.equals(policyDropDirectory))
        {
            m_PolicyDataLocalTmpMndDirectory = path;
            m_bPolicyDataLocalTmpMndExists = false;

            // Passing true means that if the folder exists it is only flagged and watching is not
            // started. If it is missing, the first poll is posted and false is returned.
            if (false == IsDataLocalTmpMndDirectoryAvailable(true))
            {
                MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "[NWD_2529][IsDataLocalTmpMndDirectoryAvailable] The " + m_PolicyDataLocalTmpMndDirectory + " folder does not exist, start polling to detect when it gets created (poll_time=" + (m_nPolicyDataLocalTmpMndPollTime/1000) + "seconds)");
                // Returning here skips the initial scan and leaves m_bFirstCheck true. The polling
                // path clears it once it finds the folder and starts watching.
                return;
            }
        }

        // Let's trigger the onEvent right now in case we missed the opportunity prior
        File policy_file_drop = new File(m_path + "/policy.mnd");
        // A zero-length or absent file is not scanned. Only a non-empty policy.mnd already in the
        // folder triggers the synthesized CLOSE_WRITE below.
        if (policy_file_drop.exists() && policy_file_drop.length() > 0)
        {
            onEvent(FileObserver.CLOSE_WRITE, "policy.mnd");
        }
        else
        {
            MNDLog.d("MNDLOG_JAVA_POLICYCHANGE", "Policypush_Tracking:PolicyFileObserver:CTR- Skipping onEvent as policy_file_drop.exists():"+policy_file_drop.exists()+",policy_file_drop.length():"+policy_file_drop.length());
        }

        // From here on, CLOSE_WRITE events run the full path: the zero-length check, stopWatching,
        // and notifying the proxy.
        m_bFirstCheck = false;

    }

    String m_path;

    /**
     * Only two events are acted on: CLOSE_WRITE for policy.mnd and DELETE_SELF for the watched
     * folder. Any other event, or any other file name, falls through with no effect.
     */
    @Override
    public void onEvent(int event, String path) {
        synchronized(m_OnEventLock)
        {
            // Events that concern the watched folder itself arrive with a null path and are
            // skipped here.
            if(event == FileObserver.CLOSE_WRITE && path != null)
            {
                // Only policy.mnd is handled here
                if(path.contentEquals("policy.mnd"))
                {
                    // Records whether this is the tmp folder, so the stored timestamp is removed
                    // after a successful delete only in that case.
                    boolean bIsDataLocalTmpMndDirectory = true;

                    if( m_path.equals(m_PolicyDataLocalTmpMndDirectory))
                    {
                        //check if need to be processed
                        long policyLastModifiedSharedPrefs = GetPolicyLastModifiedSharedPrefs();

                        File fileTemp = new File(m_path + "/" + path);
                        if (fileTemp.exists())
                        {
                            long newFileLastModified = fileTemp.lastModified();
                            MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "[NWD_2529] policy.mnd --> newFileLastModified=" + newFileLastModified);

                            // An absent key reads as -1, which differs from any real file time, so
                            // a first drop proceeds. An equal value means this exact file was
                            // handled before. The new time is stored before the archive is
                            // checked, so it remains stored if later steps reject the file.
                            if (policyLastModifiedSharedPrefs == newFileLastModified)
                            {
                                //the file was already processed
                                MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "[NWD_2529] This file was already processed, skipping PolicyFileObserver onEvent()");
                                return;
                            }
                            else
                            {
                                //update cache value with new file time stamp
                                UpdatePolicyLastModifiedSharedPrefs(newFileLastModified);
                            }
                        }
                        else
                        {
                            // Processing continues. Opening the archive below then throws, so the
                            // file is treated as invalid.
                            MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "[NWD_2529] File does not exist");
                        }
                    }
                    else
                    {
                        MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "[NWD_2529] m_path=" + m_path + " does not equal " + m_PolicyDataLocalTmpMndDirectory);
                        bIsDataLocalTmpMndDirectory = false;
                    }

                    // After construction, an empty written file is ignored. Watching then stops so
                    // the delete and rename below raise no events mid-processing; the rejection
                    // and copy-error paths below restart it.
                    if( ! m_bFirstCheck )
                    {
                        String filepath = m_path + "/" + "policy.mnd";
                        File policy_file_drop = new File(m_path + "/" + "policy.mnd");

                        if (policy_file_drop.length() == 0)
                        {
                            MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "Policypush_Tracking:PolicyFileObserver:onEvent- m_bFirstCheck == false and policy_file_drop.length() == 0");
                            return;
                        }
                        MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "Policypush_Tracking:PolicyFileObserver:onEvent-filepath:"+filepath);

                        MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "Policypush_Tracking:PolicyFileObserver:onEvent- Executing stopWatching()");
                        stopWatching();
                    }

                    MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "Policypush_Tracking:PolicyFileObserver:onEvent- Policy file changed");

                    InputStream in = null;
                    OutputStream out = null;

                    // Reused as the copy buffer once the archive has been accepted.
                    byte[] buffer = new byte[1024];
                    boolean bValid = true;

                    if (buffer == null)
                    {
                        MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "Policypush_Tracking:PolicyFileObserver:onEvent- Policy file update error 1. Returning without starting the File watch");
                        bValid = false;
                    }


                    if (bValid)
                    {
                        // Need to verify that we are copying an actual archive from the drop folder to our startup folder...
                        MNDLog.d("MNDLOG_JAVA_POLICYCHANGE", "[NWD_3696] Policy.mnd: Starting the process of verification.");

                        // Each flag is set when an entry with that base name is seen; duplicates
                        // simply set it again.
                        boolean foundPolicyMNDX = false;
                        boolean foundRadioPolicyDB = false;
                        boolean foundRulesMNDclp = false;

                        ZipFile zipFile = null;
                        ZipInputStream zin = null;

                        try {
                            // ZipFile parses the archive's central directory and throws when the
                            // file is not a zip, which rejects non-archives. ZipInputStream then
                            // walks the entries one at a time.
                            zipFile = new ZipFile(new File(m_path + "/" + path));
                            zin = new ZipInputStream(new FileInputStream(new File(m_path + "/" + path)));


                            // A null first entry means the stream holds no entries, so the archive
                            // counts as empty and is rejected.
                            ZipEntry entryFile = zin.getNextEntry();

                            // Checks if policy.mnd is an empty archive
                            if (entryFile == null) {
                                MNDLog.e("MNDLOG_JAVA_POLICYCHANGE", "[NWD_3696] Policy.mnd: passed is an empty archive.");
                                // Not restarting service or loading this file.
                                MNDLog.e("MNDLOG_JAVA_POLICYCHANGE", "[NWD_3696] Policy.mnd: Not restarting service or loading this file.");
                                bValid = false;
                            }
                            while(entryFile != null) {
                                long crc32 = entryFile.getCrc();
                                long compressedSize = entryFile.getCompressedSize();

                                // Wrapping the entry name in File and taking getName drops any
                                // folder part, so "dir/policy.mndx" becomes "policy.mndx". The
                                // match is case-sensitive.
                                File file = new File(entryFile.getName());

                                //When policy.mnd file has path, extract file name
                                String tempFilName = file.getName();

                                // Checks a few files just to make sure it's a valid policy.mnd archive/not a corrupt archive
                                if (tempFilName.equals(POLICY_MNDX_NAME))
                                {
                                    foundPolicyMNDX = true;
                                    MNDLog.d("MNDLOG_JAVA_POLICYCHANGE", "[NWD_3696] found policy.mndx");
                                } else if (tempFilName.equals(RADIO_POLICY_DB_NAME))
                                {
                                    foundRadioPolicyDB = true;
                                    MNDLog.d("MNDLOG_JAVA_POLICYCHANGE", "[NWD_3696] found radiopolicy.db");
                                } else if (tempFilName.equals(RULES_MND_CLP_NAME))
                                {
                                    foundRulesMNDclp = true;
                                    MNDLog.d("MNDLOG_JAVA_POLICYCHANGE", "[NWD_3696] found Rules_mnd.clp");
                                }

                                entryFile = zin.getNextEntry();
                            }
                        } catch (Exception ex){
                            bValid = false;

                            MNDLog.e("MNDLOG_JAVA_POLICYCHANGE", "[NWD_3696] Policy.mnd: Passed is NOT an archive OR is a CORRUPT archive... " + ex.getMessage());
                            // Not restarting service or loading this file.
                            MNDLog.e("MNDLOG_JAVA_POLICYCHANGE", "[NWD_3696] Policy.mnd: Not restarting service or loading this file.");

                            ex.printStackTrace();
                        } finally {
                            // Both readers are closed whether or not reading succeeded, and a
                            // failed close is only logged.
                            if (zin != null)
                            {
                                try {
                                    zin.close();
                                } catch (IOException e) {
                                    MNDLog.d("MNDLOG_JAVA_POLICYCHANGE", "[NWD_3696] Error closing ZipInputStream... " + e.getMessage());
                                }
                            }
                            if (zipFile != null)
                            {
                                try {
                                    zipFile.close();
                                } catch (IOException e) {
                                    MNDLog.d("MNDLOG_JAVA_POLICYCHANGE", "[NWD_3696] Error closing ZipEntry... " + e.getMessage());
                                }
                            }

                            // The three-file check applies only if reading the archive succeeded.
                            // For example, an archive holding policy.mndx and radiopolicy.db but
                            // not Rules_mnd.clp is rejected here.
                            if (bValid)
                            {
                                if ((foundPolicyMNDX) && (foundRadioPolicyDB) && (foundRulesMNDclp))
                                {
                                    // This is a valid archive and has some vital files, Let's rename this file and store it in data so we can start MND service from here.
                                    MNDLog.d("MNDLOG_JAVA_POLICYCHANGE", "[NWD_3696] Policy.mnd is an archive, is not corrupt, and contains policy.mndx, radiopolicy.db, Rules_mnd.clp...");
                                }
                                else
                                {
                                    bValid = false;

                                    MNDLog.d("MNDLOG_JAVA_POLICYCHANGE", "[NWD_3696] Policy.mnd is an archive, not corrupt, but is missing vital files.  .. Not restarting service or loading this file.");
                                    MNDLog.e("MNDLOG_JAVA_POLICYCHANGE", "[NWD_3696] foundPolicyMNDX: " + foundPolicyMNDX + " ... foundRadioPolicyDB: " + foundRadioPolicyDB + " ... foundRulesMNDclp: " + foundRulesMNDclp);
                                }
                            }

                            // A rejected file is left in the drop folder. Watching resumes so the
                            // next write of policy.mnd is seen.
                            if (!bValid)
                            {
                                startWatching();
                            }
                        }

                    }

                    if (bValid)
                    {
                        try {
                            int ret = 0;

                            in = new FileInputStream(m_path + "/" + path);
                            // The copy goes to a temporary name in the app data directory. The
                            // live policy.mnd is then replaced by a rename rather than being
                            // written in place.
                            out = new FileOutputStream(SMSIMNDApplication.getContext().getApplicationInfo().dataDir + "/" + "policy.mnd.new");
                            // read returns -1 at end of file, which ends the loop; each pass
                            // writes only the ret bytes actually read.
                            while ((ret = in.read(buffer, 0, buffer.length)) > 0) {
                                out.write(buffer, 0, ret);
                            }
                            // Both streams are set to null after closing, so the finally block
                            // does not close them a second time.
                            in.close();
                            in = null;
                            out.close();
                            out = null;
                            MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "Policypush_Tracking:PolicyFileObserver:onEvent- Policy file :-write new policy file. Path == " + m_path + "/" + path);
                        } catch (IOException ioE) {
                            MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "Policypush_Tracking:PolicyFileObserver:onEvent- Policy file update error 3. Restarting the File watch and returning");
                            startWatching();
                            return;
                        } catch (SecurityException sE) {
                            MNDLog.e("MNDLOG_JAVA_POLICYCHANGE", "Policypush_Tracking:PolicyFileObserver:onEvent- Policy file update error SecurityException thrown. Restarting the File watch and returning " + sE.getMessage());
                            sE.printStackTrace();
                            startWatching();
                            return;
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException ioE) {
                                    ioE.printStackTrace();
                                }
                            }
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException ioE) {
                                    ioE.printStackTrace();
                                }
                            }
                        }

                        // file1 is the live policy, file2 the fresh copy, and file3 the dropped
                        // original.
                        File file1 = new File(SMSIMNDApplication.getContext().getApplicationInfo().dataDir + "/" + "policy.mnd");
                        File file2 = new File(SMSIMNDApplication.getContext().getApplicationInfo().dataDir + "/" + "policy.mnd.new");

                        File file3 = new File(m_path + "/" + path);

                        MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "Policypush_Tracking:PolicyFileObserver:onEvent- Executing policy_file_drop.delete(). Path ==  " + m_path + "/" + path);
                        // If the delete fails, the stored timestamp stays, so later events for the
                        // same unchanged file in the tmp folder are skipped.
                        if(!file3.delete()) {
                            MNDLog.e("MNDLOG_JAVA_POLICYCHANGE", "Policypush_Tracking:PolicyFileObserver:onEvent- Failed to delete dropped policy file!");
                        } else {
                            //the file was deleted from the drop folder, remove value from SharedPrefs

                            if (bIsDataLocalTmpMndDirectory)
                            {
                                // Clearing the key after the file is gone lets the next dropped
                                // file be processed even if its modified time matches the old one.
                                RemovePolicyLastModifiedSharedPrefs();
                            }
                        }

                        // If the rename fails, policy.mnd.new is left behind and the proxy is not
                        // told.
                        if (file2.renameTo(file1) == true) {

                            // Notify caller that the policy file has been updated
                            if (!m_bFirstCheck) {
                                MNDLog.v("MNDLOG_JAVA_POLICYCHANGE_OP", "Policypush_Tracking:PolicyFileObserver:onEvent- Executing m_proxy.PolicyFileUpdated()");
                                m_proxy.PolicyFileUpdated();
                            }
                        }
                    }
                }
            }
        }
        // Checked outside the lock. The event fires when the watched folder itself is removed, and
        // only the tmp folder reacts to it.
        if(event == FileObserver.DELETE_SELF)
        {
            if( m_path.equals(m_PolicyDataLocalTmpMndDirectory) )
            {
                String message = "[NWD_2529][FileObserver.DELETE_SELF] The " + m_PolicyDataLocalTmpMndDirectory + " directory was removed, start polling to detect when it gets created (poll_time=" + (m_nPolicyDataLocalTmpMndPollTime/1000) + "seconds)";

                MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", message);
                m_bPolicyDataLocalTmpMndExists = false;
                // Watching stops until polling sees the folder again;
                // IsDataLocalTmpMndDirectoryAvailable(false) then calls startWatching.
                stopWatching();

                m_handler.sendEmptyMessageDelayed(CHECK_DATA_LOCAL_TMP_MND_DIRECTORY_EXISTS, m_nPolicyDataLocalTmpMndPollTime);
            }
        }
    }

    /**
     * Returns true once the tmp folder is known to exist, otherwise it posts the next poll and
     * returns false. The constructor passes true, and the handler passes false.
     */
    public boolean IsDataLocalTmpMndDirectoryAvailable(boolean bStartupCheck) {

        // Until the drop folder is available, poll every 5 seconds
        if (!m_bPolicyDataLocalTmpMndExists)
        {
            File policyDataLocalTmpMndDirectoryFile = new File(m_PolicyDataLocalTmpMndDirectory);

            if (!policyDataLocalTmpMndDirectoryFile.exists()) {
                // Each missing check posts exactly one follow-up, so polling continues every poll
                // interval until the folder appears.
                m_handler.sendEmptyMessageDelayed(CHECK_DATA_LOCAL_TMP_MND_DIRECTORY_EXISTS, m_nPolicyDataLocalTmpMndPollTime);
                return false;
            }

            //the folder exists, now let's start watching it
            m_bPolicyDataLocalTmpMndExists = true;

            // On the handler path, watching starts and m_bFirstCheck is cleared, so later events
            // run in full. On the constructor path, watching is not started here.
            if(!bStartupCheck)
            {
                startWatching();
                m_bFirstCheck = false;
            }

            MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "[NWD_2529][IsDataLocalTmpMndDirectoryAvailable] The " + m_PolicyDataLocalTmpMndDirectory + " folder was created, re-starting the observer!");
        }

        return true;
    }

    /**
     * Returns -1 when the key is absent. MODE_MULTI_PROCESS makes the preferences file be reloaded
     * from disk on this call.
     */
    private long GetPolicyLastModifiedSharedPrefs() {

        //check policyLastModified in the shared preferences
        SharedPreferences sharedPrefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        String KEY_POLICY_LAST_MODIFIED           = "policyLastModified";
        long policyLastModifiedSharedPrefs = sharedPrefs.getLong(KEY_POLICY_LAST_MODIFIED, -1);
        MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "[NWD_2529][GetPolicyLastModifiedSharedPrefs] GetPolicyLastModifiedSharedPrefs policyLastModifiedSharedPrefs=" + policyLastModifiedSharedPrefs);
        return policyLastModifiedSharedPrefs;
    }

    private void UpdatePolicyLastModifiedSharedPrefs(long newFileLastModified) {

        //save policyLastModified shared preferences
        SharedPreferences sharedPrefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        String KEY_POLICY_LAST_MODIFIED           = "policyLastModified";
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(KEY_POLICY_LAST_MODIFIED, newFileLastModified);
        // commit writes synchronously, so the stored time is on disk before the archive is
        // checked.
        editor.commit();

        MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "[NWD_2529][UpdatePolicyLastModifiedSharedPrefs] UpdatePolicyLastModifiedSharedPrefs newFileLastModified=" + newFileLastModified);
    }

    private void RemovePolicyLastModifiedSharedPrefs() {

        //remove policyLastModified from shared preferences
        SharedPreferences sharedPrefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        String KEY_POLICY_LAST_MODIFIED           = "policyLastModified";
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Only the timestamp key is removed; any other entries in these preferences are left
        // untouched.
        editor.remove(KEY_POLICY_LAST_MODIFIED);
        editor.commit();

        MNDLog.v("MNDLOG_JAVA_POLICYCHANGE", "[NWD_2529][RemovePolicyLastModifiedSharedPrefs] RemovePolicyLastModifiedSharedPrefs, since the file was successfully deleted.");
    }
}
