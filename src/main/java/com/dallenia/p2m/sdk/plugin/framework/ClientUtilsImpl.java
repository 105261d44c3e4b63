/*
 * Gives plugins SDK-level helpers: the AES wrapper, the client package name, a string-keyed
 * parameter registry, download and upload task launching, push forwarding and a free instance id
 * search. getParameterValue maps each known key to a value from poll configuration, platform data,
 * the SDK, the registered plugins or the security plugin, then casts it to the caller's class.
 * setParameterValue and resetParameterValue accept only the two poll-configuration keys. An empty
 * or unknown key raises IllegalArgumentException, and these parameter methods reject a null
 * context.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.text.TextUtils;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IAesWrapper;
import com.dallenia.p2m.plugin.framework.IClientUtils;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.config.PlatformDataHolder;
import com.dallenia.p2m.sdk.config.PollConfig;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.StaticPluginInit;
import com.dallenia.p2m.sdk.plugin.security.ISecurityPluginApi;
import com.dallenia.p2m.sdk.resource.PackageNameSpecifics;
import com.dallenia.p2m.sdk.task.core.TaskBaseManager;
import com.dallenia.p2m.sdk.task.tasks.SecurityHelper;
import com.dallenia.p2m.sdk.task.tasks.fileUpload.SendTask;
import com.dallenia.p2m.sdk.task.tasks.filedownload.FileDownloadTask;
import com.dallenia.p2m.sdk.util.AesWrapper;
import com.dallenia.p2m.sdk.util.NetworkUtil;
import com.dallenia.p2m.util.Logger;
import com.dallenia.p2m.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public final class ClientUtilsImpl implements IClientUtils {

    private static final String LOG_TAG = "P2M_ClientUtilsImpl";

    public static final String KEY_IMEI = "KEY_IMEI";

    /**
     * Value handed to SendTask in the flag position of its start intent.
     */
    private static final int SEND_RAW_DATA = 1;

    /**
     * Names for parameters acceptable by {@link #getParameterValue(Context, String, Class)}
     */
    private static final class ParameterKeys {
        private static final String applicationVersionKey = "ApplicationVersion";
        private static final String sdkVersionKey = "SdkVersion";
        private static final String appNameKey = "AppName";
        private static final String pluginNamesKey = "PluginNames";
        private static final String pluginVersionsKey = "PluginVersions";
        private static final String clientIdKey = "ClientId";
        private static final String bootstrapUrlKey = "BootstrapUrl";
        private static final String xClientIdKey = "X-Client-Id";
    }

    @Override
    public IAesWrapper getAesWrapper(Context context) {
        return AesWrapper.getInstance(context);
    }

    @Override
    public String getClientPackageName(Context context) {
        return PackageNameSpecifics.getClientPackageName(context);
    }

    @Override
    public <T> T getParameterValue(Context context, String key, Class<T> clazz) {
        Objects.requireNonNull(context);

        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Parameter key is empty");
        }

        Object o;

        // The poll keys are literal strings rather than ParameterKeys constants; setParameterValue
        // and resetParameterValue match the same two literals.
        switch (key) {
            // Poll config
            case "PollConfig_pollEnabled":
                // clazz.cast throws ClassCastException when the requested class does not fit the
                // value, such as asking for String here; a new PollConfig is built on each call.
                o = clazz.cast(new PollConfig(context).isPollEnabled());
                break;
            case "PollConfig_pollTimeout":
                o = clazz.cast(new PollConfig(context).pollTimeout());
                break;

            case ParameterKeys.applicationVersionKey:
                o = clazz.cast(PlatformDataHolder.getInstance(context).getAppVersion());
                break;

            case ParameterKeys.sdkVersionKey:
                o = clazz.cast(P2MSDK.versionName());
                break;

            case ParameterKeys.appNameKey:
                o = clazz.cast(PlatformDataHolder.getInstance(context).getAppId());
                break;

            // Names follow the plugin set's iteration order, and a null name becomes an empty
            // string, so each plugin contributes exactly one entry.
            case ParameterKeys.pluginNamesKey: {
                Set<AbstractPlugin> plugins = StaticPluginInit.getPlugin();
                List<String> pluginNames = new ArrayList<>(plugins.size());
                for (AbstractPlugin plugin : plugins) {
                    String pluginName = plugin.pluginName();
                    if (pluginName == null)
                        pluginName = "";
                    pluginNames.add(pluginName);
                }
                o = clazz.cast(pluginNames);
                break;
            }

            // Built the same way as the names list, with an empty string standing in for a null
            // version.
            case ParameterKeys.pluginVersionsKey: {
                Set<AbstractPlugin> plugins = StaticPluginInit.getPlugin();
                List<String> pluginVersions = new ArrayList<>(plugins.size());
                for (AbstractPlugin plugin : plugins) {
                    String pluginVersion = plugin.pluginVersion();
                    if (pluginVersion == null)
                        pluginVersion = "";
                    pluginVersions.add(pluginVersion);
                }
                o = clazz.cast(pluginVersions);
                break;
            }

            case ParameterKeys.clientIdKey:
                o = clazz.cast(P2MSDK.clientId(context));
                break;

            // bootstrap Url
            case ParameterKeys.bootstrapUrlKey:
                // Without a security plugin API the URL stays the empty string.
                ISecurityPluginApi secPluginApi = P2MCore.instance(context)
                        .getUniquePluginAPI(ISecurityPluginApi.class);
                String url = "";
                if (secPluginApi != null) {
                    url = secPluginApi.findInstanceByServerId(10).getServerUrl();
                }
                o = clazz.cast(url);
                break;
            case ParameterKeys.xClientIdKey:
                // The header value comes from NetworkUtil, with a new SecurityHelper created on
                // each call.
                o = clazz.cast(NetworkUtil.getClientIdHeader(context, new SecurityHelper(context, 0)));
                break;

            default:
                Logger.w(LOG_TAG, "getParameterValue unknown parameter " + key);
                throw new IllegalArgumentException("getParameterValue() unknown key " + key);
        }

        // This unchecked cast matches the clazz.cast applied in every branch above, so o already
        // has type T.
        return (T) o;
    }

    @Override
    public void setParameterValue(Context context, String key, Object value) {
        Objects.requireNonNull(context);

        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Parameter key is empty");
        }

        switch (key) {
            // Poll config
            case "PollConfig_pollEnabled":
                // The value is unboxed directly, so a null throws NullPointerException and a
                // non-Boolean throws ClassCastException before the config is touched.
                boolean isPollEnabled = (Boolean) value;
                new PollConfig(context).setPollEnabled(isPollEnabled);
                break;
            case "PollConfig_pollTimeout":
                // Same unboxing rule as above, applied to Integer.
                int pollTimeout = (Integer) value;
                new PollConfig(context).setPollTimeout(pollTimeout);
                break;
            default:
                Logger.w(LOG_TAG, "setParameterValue unknown parameter " + key);
                throw new IllegalArgumentException("setParameterValue() unknown key " + key);
        }
    }

    @Override
    public void resetParameterValue(Context context, String key) {
        Objects.requireNonNull(context);

        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Parameter key is empty");
        }

        switch (key) {
            case "PollConfig_pollEnabled":
                // Reset is left to PollConfig, which restores whatever default it defines.
                new PollConfig(context).resetPollEnabled();
                break;
            case "PollConfig_pollTimeout":
                new PollConfig(context).resetPollTimeout();
                break;
            default:
                Logger.w(LOG_TAG, "resetParameterValue unknown parameter " + key);
                throw new IllegalArgumentException("resetParameterValue() unknown key " + key);
        }
    }

    @Override
    public boolean isLogEnabled() {
        Logger.d(LOG_TAG, "isLogEnabled called");
        return Logger.isLogEnabled();
    }

    @Override
    public void downloadPackage(Context context, String downloadUri, String filePath, String reportUri, long instanceIndex) {
        Logger.d(LOG_TAG, "downloadPackage called");
        FileDownloadTask.createFileDownloadTask(context, downloadUri, filePath, reportUri, instanceIndex);
    }

    @Override
    public void onPushReceived(Context context, String pushData) {
        P2MSDK.onPushReceived(context, pushData);
    }

    @Override
    public String getLogPrefix() {
        // Same fixed prefix as this SDK's own log tags, such as P2M_ClientUtilsImpl.
        return "P2M_";
    }

    @Override
    public int findFreeInstanceId(Set<Integer> instanceIds) {
        // Starts from a guess and walks upward past taken ids. For a SortedSet the largest id is
        // the guess, so {0,1,5} gives 6; for any other set the size is the guess, so {0,1,5} gives
        // 3+1=4. An empty set gives 0.
        int maxId = -1;

        if (instanceIds.size() > 0) {
            if (instanceIds instanceof SortedSet<?>) {
                maxId = ((SortedSet<Integer>) instanceIds).last();
            } else {
                maxId = instanceIds.size();
            }
        }

        int id;
        // The loop stops at the first id not in the set, so the result is always at least the
        // guess plus one.
        for (id = maxId + 1; instanceIds.contains(id); ++id)
            ;

        return id;
    }

    @Override
    public void uploadData(Context context, String uploadUri, byte[] data, int maxRetries,
                           HashMap<String, String> headers, String reportUri, Integer[] scheduledRetries, long instanceIndex) {
        // Every upload is started with the raw-data flag set, so its data is sent unencrypted.
        TaskBaseManager.startTask(context, SendTask.getStartIntent(uploadUri, data, null, 0, maxRetries,
                headers, SEND_RAW_DATA, reportUri, scheduledRetries, instanceIndex));
    }

    @Override
    public boolean isUIEnabled() {
        return P2MSDK.isUIEnabled();
    }
}
