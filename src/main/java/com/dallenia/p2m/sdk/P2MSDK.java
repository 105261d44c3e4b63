/*
 * Static entry points that start, bootstrap, stop and query the P2M client on Android. init
 * records the app id and version in PlatformDataHolder, initialises plugins through
 * StaticPluginInit, re-runs bootstrap when the id, version or bootstrap URL changed, and then
 * starts the task service. unBootstrap reverses this by setting a disabled flag in shared
 * preferences, stopping the service and tearing plugins and their data down; bootstrap clears the
 * flag again. Push payloads, retries and plugin API lookups go through TaskBaseManager or P2MCore.
 */
package com.dallenia.p2m.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.config.PlatformDataHolder;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.StaticPluginInit;
import com.dallenia.p2m.sdk.plugin.security.ISecurityPluginApi;
import com.dallenia.p2m.sdk.plugin.security.SecurityInstance;
import com.dallenia.p2m.sdk.task.core.TaskBaseDataHolder;
import com.dallenia.p2m.sdk.task.core.TaskBaseManager;
import com.dallenia.p2m.sdk.task.tasks.PreBootstrapTask;
import com.dallenia.p2m.sdk.task.tasks.RequestExecTask;
import com.dallenia.p2m.sdk.task.tasks.SecurityHelper;
import com.dallenia.p2m.sdk.transport.TransportUtil;
import com.dallenia.p2m.util.Logger;
import com.dallenia.p2m.util.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class P2MSDK {
    private static final String LOG_TAG = "P2MSDK";

    /**
     * Kept in the shared preferences file named after LOG_TAG; bootstrap writes false, unBootstrap
     * writes true and isP2MDisabled reads it with false as default.
     */
    private static final String PREF_KEY_DISABLED_P2M = "KEY_DISABLED_P2M";

    /**
     * Returned by getMinimumSupportedAndroidApiLevel until init overwrites it with the caller's
     * value.
     */
    private static int minApiVersion = Build.VERSION_CODES.JELLY_BEAN_MR2;
    private static boolean uiEnabled = false;

    public static void init(Context context, List<? extends AbstractPlugin> plugins,
                            String appId, String appVersion,
                            int minApiVersion, String newBootstrapURL)
    {
        // The ClassNotFoundException is ignored so a failed preload never stops init.
        try
        { // load the AsyncTask class up front
          Class.forName("android.os.AsyncTask");
        }
        catch (final ClassNotFoundException e)
        {
        }

        P2MSDK.minApiVersion = minApiVersion;
        PlatformDataHolder pdh = PlatformDataHolder.getInstance(context);
        // init App ID.
        if (pdh.getAppId() == null)
        {
            // On a first run the id is saved before the old values are read below, so oldAppId
            // already equals appId and only a version or URL change can schedule a rebootstrap.
            pdh.saveAppId(Objects.requireNonNull(appId));
        }

        String oldBootstrapURL = pdh.getBootstrapURL();
        String oldAppId = pdh.getAppId();
        String oldAppVersion = pdh.getAppVersion();
        pdh.saveAppId(Objects.requireNonNull(appId));
        pdh.saveAppVersion(Objects.requireNonNull(appVersion));

        // For example, upgrading from version 1.0 to 1.1 with the same id and a null
        // newBootstrapURL gives true through the version check; a null URL never triggers on its
        // own.
        boolean isRebootstrapScheduled = (!appId.equals(oldAppId)
                || !appVersion.equals(oldAppVersion)
                || (newBootstrapURL != null ? !newBootstrapURL.equals(oldBootstrapURL) : false));

        // Plugins receive the rebootstrap decision before any bootstrap is started below.
        StaticPluginInit.init(context, P2MCore.instance(context), plugins,
                              isRebootstrapScheduled);

        Logger.i(LOG_TAG, "appId: " + appId + ", oldAppId: " + oldAppId);
        Logger.i(LOG_TAG, "appVersion: " + appVersion + ", oldAppVersion: " + oldAppVersion);

        if (isRebootstrapScheduled)
        {
            Logger.i(LOG_TAG, "rebootstrap new version");


            // With no URL given, fall back to the URL stored for the bootstrap security instance;
            // if that is empty too, nothing is bootstrapped although the flag was true.
            if (newBootstrapURL == null || newBootstrapURL.isEmpty())
            {
                newBootstrapURL = bootstrapServerUrl(context);
            }

            if (newBootstrapURL != null)
            {
                if (!newBootstrapURL.isEmpty())
                {
                    Logger.i(LOG_TAG, "rebootstrap with url: " + newBootstrapURL);
                    P2MSDK.bootstrap(context, newBootstrapURL);
                }
            }
        }

        Logger.i(LOG_TAG, "init(): StaticPluginInit finished!");
        Logger.i(LOG_TAG, "init(): isRebootstrapScheduled: " + isRebootstrapScheduled);

        // Runs on every init, whether or not a rebootstrap was started.
        TaskBaseManager.startTask(context, null);
    }

    public static void init(Context context, List<? extends AbstractPlugin> plugins,
                            int minApiVersion, String newBootstrapURL)
    {
        PackageInfo pi;
        try
        {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Without package info there is no version to record, so init cannot continue.
            throw new RuntimeException("Application package info not found!");
        }
        init(context, plugins, context.getPackageName(), pi.versionName, minApiVersion, newBootstrapURL);
    }


    public static void reBootstrap(Context ctx)
    {
        Logger.d(LOG_TAG, "rebootstrap invoked");
        // The null URL and certificate are handed on to PreBootstrapTask unchanged.
        bootstrap(ctx, null, null);
    }

    public static void bootstrap(Context ctx, String pBootstrapUrl, byte[] pCertFileRaw)
    {
        Logger.d(LOG_TAG, "bootstrap triggered with url: " + pBootstrapUrl);
        // Logs the current call stack at debug level to show which caller triggered the bootstrap.
        for (final StackTraceElement e : new Throwable().getStackTrace()) {
            Logger.d(LOG_TAG, e.toString());
        }
        // commit writes synchronously, so isP2MDisabled already returns false when the
        // pre-bootstrap task starts.
        ctx.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE).edit().putBoolean(
            PREF_KEY_DISABLED_P2M, false).commit();
        PreBootstrapTask.startPreBootstrapTask(ctx, 10, pBootstrapUrl,
                                               pCertFileRaw);
    }

    public static void bootstrap(Context ctx, String pBootstrapUrl)
    {
        Logger.d(LOG_TAG, "bootstrap w less params invoked: " + pBootstrapUrl);
        bootstrap(ctx, pBootstrapUrl, null);
    }

    public static boolean isBootstrapped(Context ctx)
    {
        final P2MCore p2mCore = P2MCore.instance(ctx);
        final ISecurityPluginApi securityPluginApi =
                p2mCore.getUniquePluginAPI(ISecurityPluginApi.class);
        boolean isBootstrapped;

        // Without a security plugin the client is reported as not bootstrapped.
        if (securityPluginApi == null)
        {
            Logger.e(LOG_TAG, "isBootstrapped: securityPluginApi is null");
            isBootstrapped = false;
        }
        else
        {
            isBootstrapped = securityPluginApi.isBootstrapped();
        }
        return isBootstrapped;
    }

    public static boolean isP2MDisabled(Context context)
    {
        return context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_DISABLED_P2M, false);
    }


    public static void unBootstrap(Context context)
    {
        Logger.d(LOG_TAG, "UNBOOTSTRAP invoked!");
        // The disabled flag is set and the service stopped before anything else, so both hold even
        // when the security plugin is missing and the method returns early below.
        context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE).edit().putBoolean(
            PREF_KEY_DISABLED_P2M, true).commit();
        TaskBaseManager.stopService(context);
        P2MCore core = P2MCore.instance(context);

        ISecurityPluginApi securityPlugin =
                core.getUniquePluginAPI(ISecurityPluginApi.class);
        if (securityPlugin == null)
        {
            Logger.e(LOG_TAG, "Could not unbootstrap: security plugin API is not set!");
            return;
        }
        List<SecurityInstance> instances = securityPlugin.findAllInstances();
        // Server ids of non-bootstrap instances are collected here, before the plugins are
        // unregistered and before clearData and uninit run at the end, and are used afterwards to
        // cancel observations.
        List<Integer> observedServerIds = new ArrayList<>();

        for (SecurityInstance i : instances)
        {
            if (!i.isBootstrapServer())
            {
                observedServerIds.add(i.getServerId());
            }
        }

        for (final AbstractPlugin plugin : StaticPluginInit.getPlugin())
        {
            // Each plugin is unregistered in its own try, so one failure is logged and the
            // remaining plugins still run.
            try
            {
                plugin.unregister();
            }
            catch (Throwable t)
            {
                Logger.e(LOG_TAG, "Plugin unregister failed. Plugin: " + plugin);
                Logger.e(LOG_TAG, t);
            }
        }

        File poller_file = new File(context.getFilesDir(), "active_plugin_services");
        if (poller_file.exists())
        {
            Logger.d(LOG_TAG, "Removing ACTIVE_PLUGIN_SERVICES_FILE");
            poller_file.delete();
        }


        for (final Integer id : observedServerIds)
        {
            core.cancelAllObservationsByServer(id);
        }
        StaticPluginInit.clearData(context);
        StaticPluginInit.uninit(core);
    }

    public static void retry(Context ctx)
    {
        retry(ctx, 0);
    }

    public static void retry(Context ctx, int type)
    {
        final Intent intent = new Intent();
        // The force flag and poll reason are stored in TaskBaseDataHolder before the task is
        // started with an empty intent; retry(ctx) passes reason 0.
        TaskBaseDataHolder.instance(ctx).setBoolean("SHOULD_FORCE_", true);
        TaskBaseDataHolder.instance(ctx).setInt("POLL_REASON", type);
        TaskBaseManager.startTask(ctx, intent);
    }


    public static String bootstrapServerUrl(Context ctx)
    {
        String serverUrl = "";
        P2MCore core = P2MCore.instance(ctx);

        ISecurityPluginApi securityApi =
                core.getUniquePluginAPI(ISecurityPluginApi.class);
        if (securityApi == null)
        {
            // Returns an empty string, not null, when no security plugin is registered; init
            // treats empty like a missing URL.
            return serverUrl;
        }

        SecurityInstance bootstrapInstance =
                securityApi.findInstanceByServerId(10);

        if (bootstrapInstance != null)
        {
            serverUrl = bootstrapInstance.getServerUrl();
        }


        return serverUrl;
    }


    private static String decryptPayload(final Context context, final String payload)
    {
        // Base64.decode throws IllegalArgumentException on malformed input; it is not caught here
        // but by the generic handler in onPushReceived.
        final byte[] encrypted = Base64.decode(payload, Base64.DEFAULT);
        String message = null;

        try {
            message = new SecurityHelper(context, 0).decrypt(encrypted);
        } catch (IllegalStateException e) {
            Logger.e(LOG_TAG, "cannot decrypt payload, sh ex: " + e.toString());
        }
        return message;
    }
    public static void onPushReceived(final Context context, String payload)
    {
        String msg = null;
        try {
            // The payload must be a JSON object whose p field holds the Base64 ciphertext; for
            // example an input of {} throws JSONException at getString, msg stays null and the
            // else branch falls back to retry.
            JSONObject jObj = new JSONObject(payload);
            String p = jObj.getString("p");
            msg = decryptPayload(context, p);
            Logger.d(LOG_TAG,"Parsed msg:"+msg);
        } catch (JSONException ex) {
            Logger.e(LOG_TAG, ex);
        } catch (Exception e) {
            Logger.e(LOG_TAG, e);
        }
        // A decrypted message runs as a request, while an empty or failed one triggers a forced
        // retry instead, so every push starts a task.
        if (msg != null && msg.length() != 0) {
            TaskBaseManager.startTask(context,
                RequestExecTask.getStartIntent(msg));
        } else {
            P2MSDK.retry(context);
        }
    }


    public static <T> T getUniquePluginAPI(Context ctx, Class<T> api)
    {
        // isBootstrapped and unBootstrap both check the result of this lookup for null.
        return P2MCore.instance(ctx).getUniquePluginAPI(api);
    }

    public static void configureLog(boolean pLogcatEnabled)
    {
        Logger.configureLogs(pLogcatEnabled);
    }

    public static void configureLog(boolean pLogcatEnabled, boolean pLogToFileEnabled,
                                    int pLevel)
    {
        Logger.configureLogs(pLogcatEnabled, pLogToFileEnabled, pLevel);
    }

    public static boolean isLogEnabled()
    {
        return Logger.isLogEnabled();
    }

    public static long versionCode()
    {
        return 10104000L;
    }

    public static String versionName()
    {
        return "1.1.4.0";
    }

    public static String clientId(Context ctx)
    {
        return TransportUtil.getClientId(ctx);
    }

    public static void setClientId(Context ctx, String id)
    {
        TransportUtil.setClientId(ctx, id);
    }

    @SuppressWarnings("WeakerAccess")
    public static int getMinimumSupportedAndroidApiLevel()
    {
        return P2MSDK.minApiVersion;
    }

    public static void configureUI(boolean enable)
    {
        // Only stored here; isUIEnabled reads it back and init does not touch it.
        P2MSDK.uiEnabled = enable;
    }

    public static boolean isUIEnabled()
    {
        return P2MSDK.uiEnabled;
    }
}
