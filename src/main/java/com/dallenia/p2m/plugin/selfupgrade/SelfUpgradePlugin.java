package com.dallenia.p2m.plugin.selfupgrade;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;
import com.dallenia.p2m.core.factory.P2MImmutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.plugin.selfupgrade.api.SelfUpgradePluginAPI;
import com.dallenia.p2m.util.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 Self upgrade plugin interface, allows users to set plugin to auto-upgrade itself

 The implemented logic:
 a. set url of plugin self update, this is the location of the apk-file which contains the new plugin self
 b. execute the download and install resource. The URL set will be downloaded to the device, and when the download
 finishes, the upgrade is issued.
 c. the upgrade begins. The just downloaded file is fed to the system which launches the package install. The
 application may be restarted while being upgraded.
 d. the restarted plugin should understand it is being upgraded. This is why the plugin has a state-machine, and
 reads/writes its status to the storage for persistence. On plugin start, the plugin checks the status from storage,
 and if it is UPGRADING, it checks whether the self upgrade did succeed or not. The check is also scheduled to the
 future with an alarm. When it succeeds, the state is set to DONE and the plugin cleans up the downloaded file. If the
 version has not changed within a day of the upgrade start, the state is set to UPGRADE_FAILED.
 */
public class SelfUpgradePlugin extends AbstractPlugin implements SelfUpgradePluginAPI {

    /** Log-tag used for logging */
    final static String LOG_TAG = "P2M_SELFUPGRADE";

    /** The object id of this plugin */
    final static int OBJECT_ID = 121;

    /** The object name of this plugin */
    final static String OBJECT_NAME = "SelfUpgrade";

    /** The status resource id of this plugin */
    final static int STATUS_RESOURCE_ID = 0;

    /** The url resource id of this plugin */
    final static int URL_RESOURCE_ID = 1;

    /** The download and install resource of this plugin */
    final static int DOWNLOAD_RESOURCE_ID = 2;

    /** Storage key used for holding version info* */
    final static String LAST_VERSION_KEY = "LAST_VER";

    /** Storage key used for holding upgrade state*/
    final static String UPGRADE_START_KEY = "UPGRADE_START";

    /** The common download file name */
    final static String UPGRADE_FILE_NAME = "upgrade.apk";

    /** One day in milliseconds */
    final static long ONE_DAY_MILLIS = 1000L * 60 * 60 * 24;

    /**
     * PluginRegistry used for registering the receivers, service and activity.
     */
    private PluginRegistry mRegistry = null;

    /** The receiver declared in the plugin */
    private SelfUpgradeReceiver receiver = new SelfUpgradeReceiver(this);

    /** The object for this plugin */
    private IP2MObject pluginObject = null;

    /** The resources for this plugin */
    private List<IP2MResource> resources = null;

    private
    P2MDefaultResourceOperations resourceOperations = new P2MDefaultResourceOperations()
    {
        @Override
        public
        P2MError onExec(P2MUri pUri, P2MValue pValue)
        {
            P2MError result;

            if (pUri.getResourceId() == SelfUpgradePlugin.DOWNLOAD_RESOURCE_ID)
            {
                if(getStatus() == SelfUpgradePlugin.Status.DOWNLOAD_PENDING) {
                    p2mApi().deleteFromStorage(OBJECT_ID, "taskdate", false);
                    Intent intent = new Intent("REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS");
                    intent.setComponent(new ComponentName(p2mApi().getContext().getPackageName(), "com.dallenia.mnd.ServiceManager"));
                    intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
                    intent.putExtra("register", false);
                    p2mApi().getContext().sendBroadcast(intent);
                }
                Date startDate = p2mApi().readFromStorage(OBJECT_ID, "taskdate", P2MValueType.forSingle(P2MType.TIME)).getOrElse((Date) null);
                if(startDate == null)
                {
                    startDate = new Date(System.currentTimeMillis());
                    p2mApi().writeToStorage(OBJECT_ID, "taskdate", new P2MValue(startDate));
                }
                Intent intent = new Intent("REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS");
                intent.setComponent(new ComponentName(p2mApi().getContext().getPackageName(), "com.dallenia.mnd.ServiceManager"));
                intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
                intent.putExtra("register", true);
                intent.putExtra("timestamp", startDate.getTime());
                p2mApi().getContext().sendBroadcast(intent);
                setStatus(Status.DOWNLOAD_PENDING);
                result = P2MError.P2M_204_CHANGED;
            }
            else
            {
                result = P2MError.P2M_405_METHOD_NOT_ALLOWED;
            }

            return result;
        }
    };

    @Override
    public
    void onRegisterPluginAPI(IPluginAPIRegistry pPluginAPIRegistry)
    {
        pPluginAPIRegistry.registerPluginAPI(SelfUpgradePluginAPI.class, this);
    }

    @Override
    public
    List<IP2MObject> getObjects()
    {
        if (pluginObject == null)
        {
            pluginObject = P2MImmutableObjectFactory.createStoredObject(OBJECT_ID, OBJECT_NAME, buildResources(), p2mApi());
        }

        return Collections.singletonList(pluginObject);
    }

    private
    List<IP2MResource> buildResources()
    {
        if (resources == null)
        {
            resources = Arrays.asList(new IP2MResource[]{
                    P2MResourceFactory.createReadWriteStoredResource( URL_RESOURCE_ID, "URL", P2MType.STRING, p2mApi()),
                    P2MResourceFactory.createReadOnlyStoredResource( STATUS_RESOURCE_ID, "Status", P2MType.INTEGER, p2mApi()),
                    P2MResourceFactory.createExecutableResource(
                            DOWNLOAD_RESOURCE_ID, "DownloadAndInstall", P2MType.NONE, resourceOperations)
            });
        }

        return resources;
    }


    @Override
    public PluginRegistry getRegistry()
    {
        if(null == mRegistry)
        {
            // Initialize the plugin registry
            mRegistry = new PluginRegistry();

            // Add receiver to get notified when download is ready
            mRegistry.receiverActions.add(SelfUpgradeReceiver.INTENT_ACTION_DOWNLOAD_REPORT);
            mRegistry.receiverActions.add(SelfUpgradeReceiver.INTENT_ACTION_UPGRADE_REPORT);
        }

        return mRegistry;
    }

    @Override
    public IGenericActivity<? extends AbstractPlugin> getPluginActivity()
    {
        // This plugin has no Activity
        return null;
    }

    @Override
    public IGenericReceiver<? extends AbstractPlugin> getPluginReceiver()
    {
        return receiver;
    }

    @Override
    public IGenericService<? extends AbstractPlugin> getPluginService()
    {
        // This plugin has no Service
        return null;
    }

    @Override
    public int getAPIMajorVersion()
    {
        return 1;
    }

    @Override
    public int getAPITargetMinorVersion()
    {
        return 1;
    }

    @Override
    public int getAPIRequiredMinorVersion()
    {
        return 0;
    }

    @Override
    public String pluginName()
    {
        return "Self Upgrade";
    }

    @Override
    public String pluginVersion()
    {
        return "1.0.2";
    }

    @Override
    public void onInitFinished(boolean firstRun)
    {
        super.onInitFinished(firstRun);

        if(p2mApi().readFromStorage(OBJECT_ID, 0L, STATUS_RESOURCE_ID).isEmpty())
        {
            p2mApi().writeToStorage(OBJECT_ID, 0L, STATUS_RESOURCE_ID, new P2MValue(Status.IDLE.value));
            p2mApi().writeToStorage(OBJECT_ID, 0L, URL_RESOURCE_ID, new P2MValue(""));
            this.updateCanDownload(false);
        }

        if(receiver != null)
        {
            receiver.checkUpgrade(p2mApi().getContext(), null);
        }
    }

    private
    P2MError startDownload()
    {
        P2MError result;
        String url = p2mApi().readFromStorage(OBJECT_ID, 0L, URL_RESOURCE_ID).getOrElse( (String) null);

        if(url == null || url.length() == 0)
        {
            result = P2MError.P2M_400_BAD_REQUEST;
        }
        else
        {
            if(getStatus().isWorkingState())
            {
                result = P2MError.P2M_503_SERVICE_UNAVAILABLE;
            }
            else
            {
                // Create the folder if needed
                String folderName = getDownloadFolder(p2mApi().getContext());
                new File(folderName).mkdirs();

                String filePath = folderName + UPGRADE_FILE_NAME;
                p2mApi().getUtils().downloadPackage(p2mApi().getContext(), url, filePath, SelfUpgradeReceiver.INTENT_ACTION_DOWNLOAD_REPORT, 0L );
                setStatus(Status.DOWNLOADING);
                result = P2MError.P2M_204_CHANGED;
            }
        }

        return result;
    }

    public
    void setStatus(Status pStatus)
    {
        int result = pStatus.value;
        if(!p2mApi().writeToStorage(OBJECT_ID, 0L, STATUS_RESOURCE_ID, new P2MValue(result)))
        {
            Logger.e(LOG_TAG, "Failed to save new status");
        }
        p2mApi().getObjectCore().asyncResourceChange(OBJECT_ID, 0L, STATUS_RESOURCE_ID);
    }

    public
    Status getStatus()
    {
        int result = p2mApi().readFromStorage(OBJECT_ID, 0L, STATUS_RESOURCE_ID).getOrElse(Status.IDLE.value );
        return Status.intToStatus(result);
    }

    /**
     * Gets the download folder to use for this device.
     * @return
     */
    public
    static String getDownloadFolder(Context pContext)
    {
        // Get the cache folder (which is private to this app)
        File cacheDir = pContext.getCacheDir();

        String result = cacheDir.getAbsolutePath();

        // Be sure that the folder contains a '/' at the end
        if(!result.endsWith(File.separator))
        {
            result = result + File.separator;
        }

        return result;
    }

    /** Deletes the downloaded apk, if it exists */
    public static
    void deleteDownloadedApk(Context pContext)
    {
        String folderPath = getDownloadFolder(pContext);
        File currentFile = new File(folderPath + UPGRADE_FILE_NAME);
        currentFile.delete();

        File folder = new File(folderPath);
        String[] files = folder.list();
        if((files == null) || (files.length == 0))
        {
            folder.delete();
        }
    }

    public enum Status
    {
        IDLE(0x00),
        DOWNLOADING(0x01),
        UPGRADING(0x02),
        DOWNLOAD_PENDING(0x03),
        DOWNLOAD_FAILED(0x14),
        UPGRADE_FAILED(0x15),
        UPGRADE_DONE(0x0A),
        ;

        // Numeric code stored in the storage for this status
        private int value;

        public
        boolean isWorkingState()
        {
            // The idle and FINAL states are not working states, all others are
            return ((this == DOWNLOADING) || (this == UPGRADING));
        }

        public
        boolean isFinalState()
        {
            return !isWorkingState();
        }

        Status(int pValue)
        {
            value = pValue;
        }

        public static
        SparseArray< Status > buildMapping()
        {
            SparseArray< Status > result = new SparseArray< Status >();
            for(Status status : Status.values() )
            {
                result.put( status.value, status );
            }
            return result;
        }

        static SparseArray< Status > valuesByCode = null;
        public static
        Status intToStatus(int pValue)
        {
            if(valuesByCode == null)
            {
                valuesByCode = buildMapping();
            }
            return valuesByCode.get(pValue);
        }

    }

    @Override
    public
    boolean updateCanDownload(boolean bCanDownload)
    {
        boolean result = p2mApi().writeToStorage(pluginObject.getId(), "candownload", new P2MValue(bCanDownload));
        if(bCanDownload && getStatus() == Status.DOWNLOAD_PENDING)
        {
            startDownload();
        }

        return result;
    }
}
