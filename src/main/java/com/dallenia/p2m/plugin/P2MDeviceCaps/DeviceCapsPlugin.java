/*
 * Publishes one stored, read-only P2M object, ID 11, that describes the device: RAM, data storage
 * size and free space, camera facing, default locale, screen size, and three flags fixed to true.
 * getObjects builds the object lazily on its first call, measures every value once at that moment,
 * creates instance 0 with those values and writes it to storage; later calls return the same
 * object without measuring again. unregister deletes the stored instance and clears the cached
 * object, resources and registry, so the next getObjects call measures afresh. The measuring
 * helpers read /proc/meminfo, StatFs on the data directory, the camera APIs and the window
 * manager.
 */
package com.dallenia.p2m.plugin.P2MDeviceCaps;

import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MImmutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.PluginRegistry;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DeviceCaps
 */
public class DeviceCapsPlugin extends AbstractPlugin {
    private static final String objectName = "DeviceCaps";
    private static final String logTag = "DeviceCaps";

    /**
     * Object ID, paired with instance 0 for the create, the storage write and the delete.
     */
    private static final int objectId = 11;
    private static final int memoryResourceId = 1;
    private static final int storageResourceId = 2;
    private static final int storageFreeResourceId = 3;
    private static final int cameraResourceId = 4;
    private static final int localeResourceId = 5;
    private static final int screenSizeResourceId = 6;
    /**
     * IDs 20 to 22 carry constant true flags rather than measured values.
     */
    private static final int significantChangeResourceId = 20;
    private static final int beaconMonitoringResourceId = 21;
    private static final int beaconMonitoringAltResourceId = 22;

    private IP2MObject object;
    /**
     * Caches the list built by createResources; unregister resets it to null.
     */
    private List<IP2MResource> resources = null;
    /**
     * Created lazily by getRegistry and dropped on unregister.
     */
    private PluginRegistry registry = null;

    @Override
    public List<IP2MObject> getObjects() {
        if (object == null) {
            object = P2MImmutableObjectFactory.createStoredObject(objectId, objectName, createResources(), p2mApi());
            P2MObjInstanceValue objInstanceValue = new P2MObjInstanceValue();
            // Sizes are stored as doubles to match the FLOAT resources declared in
            // createResources.
            objInstanceValue.resources.put(memoryResourceId, new P2MValue(getTotalMemoryMb().doubleValue()));
            objInstanceValue.resources.put(storageResourceId, new P2MValue(getStorageSizeMb().doubleValue()));
            objInstanceValue.resources.put(storageFreeResourceId, new P2MValue(getFreeStorageMb().doubleValue()));
            objInstanceValue.resources.put(cameraResourceId, new P2MValue(getCameraFacing()));
            objInstanceValue.resources.put(localeResourceId, new P2MValue(getLocale()));
            objInstanceValue.resources.put(screenSizeResourceId, new P2MValue(getScreenSize()));
            objInstanceValue.resources.put(significantChangeResourceId, new P2MValue(true));
            objInstanceValue.resources.put(beaconMonitoringResourceId, new P2MValue(true));
            objInstanceValue.resources.put(beaconMonitoringAltResourceId, new P2MValue(true));

            // The instance is created through the object's operations and then written to storage
            // as a separate step; both use instance 0.
            object.getOperations().onCreateInst(new P2MUri(objectId, 0L), objInstanceValue);
            p2mApi().writeToStorage(objectId, 0L, objInstanceValue);
        }
        // The object is cached, so the values reflect the first call, not the current device
        // state.
        return Arrays.asList(object);
    }

    @Override
    public void unregister() {
        super.unregister();
        // The stored instance is removed and the fields are nulled, so the next getObjects
        // rebuilds the object and rewrites storage.
        p2mApi().deleteFromStorage(objectId, 0L);
        this.object = null;
        this.resources = null;
        this.registry = null;
    }

    private List<IP2MResource> createResources() {
        // Builds the list once; every entry is a read-only stored resource backed by p2mApi().
        if (this.resources == null) {
            this.resources = new ArrayList<IP2MResource>();
            this.resources.add(P2MResourceFactory.createReadOnlyStoredResource(memoryResourceId, "Memory", P2MType.FLOAT, p2mApi()));
            this.resources.add(P2MResourceFactory.createReadOnlyStoredResource(storageResourceId, "Storage", P2MType.FLOAT, p2mApi()));
            this.resources.add(P2MResourceFactory.createReadOnlyStoredResource(storageFreeResourceId, "Storage free", P2MType.FLOAT, p2mApi()));
            this.resources.add(P2MResourceFactory.createReadOnlyStoredResource(cameraResourceId, "Camera", P2MType.STRING, p2mApi()));
            this.resources.add(P2MResourceFactory.createReadOnlyStoredResource(localeResourceId, "Locale", P2MType.STRING, p2mApi()));
            this.resources.add(P2MResourceFactory.createReadOnlyStoredResource(screenSizeResourceId, "Screen Size", P2MType.STRING, p2mApi()));
            this.resources.add(P2MResourceFactory.createReadOnlyStoredResource(significantChangeResourceId, "Significiant Change", P2MType.BOOLEAN, p2mApi()));
            this.resources.add(P2MResourceFactory.createReadOnlyStoredResource(beaconMonitoringResourceId, "Beacon Monitoring", P2MType.BOOLEAN, p2mApi()));
            this.resources.add(P2MResourceFactory.createReadOnlyStoredResource(beaconMonitoringAltResourceId, "Beacon Monitoring", P2MType.BOOLEAN, p2mApi()));
        }
        return this.resources;
    }

    @Override
    public PluginRegistry getRegistry() {
        if (registry == null) {
            // Created on first request as an empty registry and reused after that.
            registry = new PluginRegistry();
        }
        return this.registry;
    }

    @Override
    public IGenericActivity<? extends AbstractPlugin> getPluginActivity() {
        // no activity
        return null;
    }

    @Override
    public IGenericReceiver<? extends AbstractPlugin> getPluginReceiver() {
        // no receiver
        return null;
    }

    @Override
    public IGenericService<? extends AbstractPlugin> getPluginService() {
        // no service
        return null;
    }

    @Override
    public int getAPIMajorVersion() {
        return 0;
    }

    @Override
    public int getAPITargetMinorVersion() {
        return 0;
    }

    @Override
    public int getAPIRequiredMinorVersion() {
        return 0;
    }

    @Override
    public String pluginName() {
        return "Device Capabilities";
    }

    @Override
    public String pluginVersion() {
        return "1.1.0";
    }

    /**
     * Gets total amount of RAM in MB
     *
     * @return Total amount of RAM
     */
    private Double getTotalMemoryMb() {

        RandomAccessFile reader;
        String load = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line of the file is read and parsed.
            load = reader.readLine();
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Get digit characters from string line that represents total memory.
        Matcher m = Pattern.compile("\\d+").matcher(load);
        Integer firstMatch;
        // The loop returns on its first pass, so only the first run of digits counts. That number
        // is divided by 1024, e.g. 2048000 gives 2000.0. If no digits are found, 0 is returned.
        while (m.find()) {
            firstMatch = Integer.valueOf(m.group());
            return Double.valueOf(firstMatch / Double.valueOf(1024));
        }

        // In case of error
        return Double.valueOf(0);
    }

    /**
     * Gets data storage size in MB
     *
     * @return Data storage size
     */
    private Double getStorageSizeMb() {

        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        // Bytes are total blocks times block size, then divided by 1024 twice with integer
        // division, so the result is whole megabytes rounded down. For example, 1,000,000 blocks
        // of 4096 bytes give 4,000,000 KB and then 3906 MB.
        long KB = totalBlocks * blockSize / 1024;
        long MB = KB / 1024;
        return (double) MB;
    }

    /**
     * Gets free space in data storage
     *
     * @return Empty data storage size in MB
     */
    private Double getFreeStorageMb() {

        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        // Same arithmetic as getStorageSizeMb, but over the available blocks instead of the total
        // count.
        long availableBlocks = stat.getAvailableBlocks();
        long KB = availableBlocks * blockSize / 1024;
        long MB = KB / 1024;
        return (double) MB;
    }

    /**
     * @return front and back if the front camera has index 1, else only back
     */
    private String getCameraFacing() {
        final int frontCameraIndex = getFrontCameraIndex();
        // Only index 1 counts. A front camera found at any other index, or none at all (-1), gives
        // "back".
        return frontCameraIndex == 1 ? "front/back" : "back";
    }

    private String getLocale() {
        // Uses the default Locale's toString form, such as "en_US", taken once when the object is
        // created.
        return Locale.getDefault().toString();
    }

    /**
     * Gets front camera index
     * 
     * @return Front camera index, or -1 if camera not found.
     */
    int getFrontCameraIndex() {
        // The camera service is looked up for both branches but used only on the camera2 path.
        CameraManager cameraManager = (CameraManager) p2mApi().getContext().getSystemService(p2mApi().getContext().CAMERA_SERVICE);

        // Below API 22 the older Camera API is scanned by index. From API 22 on, the camera2 IDs
        // are scanned, and the position in getCameraIdList is returned, not the ID string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return i;
                }
            }
        } else {
            try {
                for (int i = 0; i < cameraManager.getCameraIdList().length; i++) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraManager.getCameraIdList()[i]);
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)
                        return i;
                }
            } catch (CameraAccessException ex) {
                // An access failure is logged and falls through to -1, the same result as having
                // no front camera.
                pluginLog().e(logTag, ex.toString());
            }
        }
        return -1;
    }

    private String getScreenSize() {
        WindowManager wm = (WindowManager) p2mApi().getContext().getSystemService(p2mApi().getContext().WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Height comes first, e.g. heightPixels 1920 and widthPixels 1080 give "1920x1080".
        return (height + "x" + width);
    }

}
