/*
 * Starts the plugin set once per process. It builds the default plugins plus the additional ones
 * that are allowed, opens shared storage, records the app version, and then initializes and
 * registers each plugin with the core. Per-plugin first-run flags and stored plugin versions are
 * kept in storage under keys built from the plugin's simple class name, so an app update that
 * changes a plugin's version reports that plugin's objects as updated. The init, uninit and
 * clearData methods synchronize on the class and share the static plugin set; clearData relies on
 * storage that an earlier init assigned.
 */
package com.dallenia.p2m.sdk.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.config.ConfigPlugin;
import com.dallenia.p2m.sdk.plugin.framework.PluginLog;
import com.dallenia.p2m.sdk.plugin.framework.PluginManager;
import com.dallenia.p2m.sdk.plugin.framework.db.ClientApiDbImpl;
import com.dallenia.p2m.sdk.plugin.logging.LoggingMOPlugin;
import com.dallenia.p2m.sdk.plugin.security.SecurityPlugin;
import com.dallenia.p2m.sdk.task.core.TaskBaseDataHolder;
import com.dallenia.p2m.sdk.transport.TransportUtil;
import com.dallenia.p2m.util.Logger;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Plugin initializer
 */
public final class StaticPluginInit {

    private static final String TAG = "P2M_StaticPluginInit";

    /**
     * Volatile so that isInitialized, which is not synchronized, sees the value written at the end
     * of init or in uninit.
     */
    private static volatile boolean initialized = false;

    private static final String APP_VERSION_KEY = "SPI_APP_VERSION";

    private static Set<AbstractPlugin> plugins = new HashSet<>();

    private static IP2MApi storage = null;

    /** Initializes plugins. */
    public static synchronized void init(final Context ctx, P2MCore core,
                                         final List<? extends AbstractPlugin> additionalPlugins,
                                         final boolean doRebootstrap) {
        // A repeat call after a successful init does nothing, even with other plugins or another
        // doRebootstrap value, until uninit runs.
        if (initialized) {
            return;
        }
        // default plugins
        plugins.clear();
        plugins.add(new SecurityPlugin());
        plugins.add(new ConfigPlugin());
        plugins.add(new LoggingMOPlugin());

        for(AbstractPlugin plugin : additionalPlugins) {
            // A plugin is kept when its maxAndroidVersion is at least the running SDK level. For
            // example, a max of 30 is kept on SDK 30, while a max of 28 on SDK 30 is skipped with
            // a warning.
            if(plugin.maxAndroidVersion() >= Build.VERSION.SDK_INT)
                plugins.add(plugin);
            else
                Logger.w(TAG, "Plugin: "+plugin.pluginName()+" is not supported on Android ver: "
                        +Build.VERSION.SDK_INT+". Max supported version is: "
                        +plugin.maxAndroidVersion());
        }

        storage = ClientApiDbImpl.getInstance(ctx, core);

        boolean appUpdated = false;
        boolean appFirstRun = false;
        int ver = getApplicationVersionFromPM(ctx);
        // -1 when no version has been stored yet.
        int storedVer = storage.readFromStorage(-1, APP_VERSION_KEY, P2MValueType.forSingle(P2MType.INTEGER))
                .getOrElse(-1);
        // Only a newer app version sets a flag. A stored value above 0 means an update (stored 11,
        // current 12 overwrites the key). Otherwise it counts as a first run (stored -1, current
        // 12 creates the key). An equal or lower version leaves both flags false and skips the
        // version checks below.
        if (ver > storedVer) {
            if (storedVer > 0) {
                appUpdated = true;
                Logger.d(TAG, String.format(Locale.US, "Application updated from v%d to v%d, checking plugins", storedVer, ver));
                storage.writeToStorage(-1, APP_VERSION_KEY, new P2MValue(ver));
            } else {
                appFirstRun = true;
                storage.createInStorage(-1, APP_VERSION_KEY, new P2MValue(ver));
            }
        }

        PluginLog pluginLog = PluginLog.getInstance(storage);
        Logger.setPluginLog(pluginLog);

        // Every plugin registers its API with the core before any plugin's init runs.
        for (AbstractPlugin plugin : plugins)
            plugin.onRegisterPluginAPI(core);

        // plugins initialization
        Map<AbstractPlugin, Boolean> firstRunPerPlugin = new IdentityHashMap<>();

        for (AbstractPlugin plugin : plugins) {
            // A plugin counts as first run when its key is absent. The key includes the plugin
            // version, so a new plugin version also reports first run.
            boolean firstRun = storage.readFromStorage(-1, firstRunKey(plugin), P2MValueType.forSingle(P2MType.BOOLEAN)).isEmpty();
            firstRunPerPlugin.put(plugin, firstRun);
            plugin.init(storage, pluginLog, firstRun, doRebootstrap);
            // The flag is written only after init returns, so an init that throws leaves the
            // plugin marked first run for the next start.
            if (firstRun)
                storage.writeToStorage(-1, firstRunKey(plugin), new P2MValue(false));
            registerPlugin(core, plugin);
            // check for application/plugin version and notify COs about update
            if (appUpdated || appFirstRun) {
                String storedPluginVersion = null;
                String pluginVersion = pluginVersionOrDefault(plugin, "0.0");
                if (appUpdated) {
                    storedPluginVersion = storage.readFromStorage(-1, versionStorageKey(plugin), P2MValueType.forSingle(P2MType.STRING)).getOrElse((String) null);
                }
                // On a first app run, a missing stored version is simply recorded, and continue
                // skips both the update notice and the write below.
                if (storedPluginVersion == null && appFirstRun) {
                    storage.createInStorage(-1, versionStorageKey(plugin), new P2MValue(pluginVersion));
                    continue;
                } else if (storedPluginVersion == null || !storedPluginVersion.equals(pluginVersion)) {
                    // Reached on an app update when the plugin has no stored version or a
                    // different one (stored 1.0, current 1.1); each object of that plugin is then
                    // reported to storage as updated.
                    Logger.d(TAG, String.format(Locale.US, "Plugin %s updated from v%s to v%s",
                            plugin.pluginName(), storedPluginVersion, pluginVersion));
                    for (IP2MObject obj : plugin.getObjects())
                        storage.onObjectUpdated(obj.getId());
                }
                storage.writeToStorage(-1, versionStorageKey(plugin), new P2MValue(pluginVersion));
            }
        }

        // Runs after every plugin has registered its objects and before any onInitFinished
        // callback.
        core.getP2MObjects().startWORKAROUND();

        for (AbstractPlugin plugin : plugins) {
            plugin.onInitFinished(firstRunPerPlugin.get(plugin));
        }
        // Set last, so an exception anywhere above leaves init able to run again.
        initialized = true;
    }

    public static synchronized void clearData(Context context) {
        // clear all preferences
        SharedPreferences preferences = context.getSharedPreferences("smsi_p2m_preferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the preferences are already empty before the other
        // clears run.
        preferences.edit().clear().commit();
        // clear task holder
        TaskBaseDataHolder.instance(context).clear();
        // clear transport data
        TransportUtil.clearData(context);
        // clear storage
        storage.clearData();
        P2MCore.clearData();
    }

    /** Un-initializes plugins. */
    public static synchronized void uninit(P2MCore core) {
        // Only in-memory registrations are dropped; the stored first-run and version keys stay, so
        // a later init finds them.
        plugins.clear();
        PluginManager.instance().clearAll();
        core.unregisterObjects();
        P2MCore.uninit();
        initialized = false;
    }

    /** Is plugin initialized. */
    public static boolean isInitialized() {
        return initialized;
    }

    private static void registerPlugin(P2MCore core, AbstractPlugin plugin) {
        PluginManager.instance().registerPlugin(plugin);
        // add objects to core
        core.registerObjects(plugin.getObjects());
    }

    private static String firstRunKey(AbstractPlugin plugin) {
        // For example, a plugin class Foo with version 2.1 gives
        // StaticPluginInit_FIRST_RUN_Foo_2.1, and a null version uses 0.0.
        return String.format("%s_%s_%s", "StaticPluginInit_FIRST_RUN",
                simpleClassName(plugin), pluginVersionOrDefault(plugin, "0.0"));
    }

    private static String versionStorageKey(AbstractPlugin plugin) {
        // Unlike the first-run key it has no version part, so the stored value can be compared
        // against the current plugin version.
        return "plugin_version_"+simpleClassName(plugin);
    }

    public static int getApplicationVersionFromPM(final Context ctx) {
        // Stays 0 when the package lookup fails.
        int version = 0;
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Silently ignore
        }
        return version;
    }

    private static String pluginVersionOrDefault(final AbstractPlugin plugin, final String defaultVersionString) {
        final String pluginVersion = plugin.pluginVersion();
        return pluginVersion != null ? pluginVersion : defaultVersionString;
    }

    private static String simpleClassName(final AbstractPlugin plugin) {
        return plugin.getClass().getSimpleName();
    }

    /**
     * Returns the live static set, not a copy; uninit clears it and init refills it.
     */
    public static Set<AbstractPlugin> getPlugin() {
        return plugins;
    }
}
