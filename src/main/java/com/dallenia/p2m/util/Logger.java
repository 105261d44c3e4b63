/*
 * Central logging front end. Every level method, with or without a tag, funnels into println. Once
 * an IPluginLog is installed it receives all output and the local logEnabled flag is bypassed;
 * otherwise messages go to android.util.Log only while logging is enabled. configureLogs updates
 * the flag and forwards the settings to the plugin only if one is already set.
 */
package com.dallenia.p2m.util;

import android.util.Log;

import com.dallenia.p2m.plugin.framework.IPluginLog;

public final class Logger
{
    public static final String TAG = "P2M_";

    private static boolean        logEnabled = false;
    /**
     * When non-null, this takes over all output from println; setting it to null restores direct
     * android.util.Log output.
     */
    private static IPluginLog    pluginLog  = null;

    /**
     * The file settings reach the plugin only if setPluginLog ran earlier; a plugin installed
     * later does not receive them.
     */
    public static void configureLogs(boolean enableLogging, boolean debugToFile, int maxFileBytes)
    {
        logEnabled = enableLogging;

        if (pluginLog != null)
            pluginLog.setLogEnabled(enableLogging, debugToFile, maxFileBytes);
    }


    public static void configureLogs(final boolean enableLogging)
    {
        logEnabled = enableLogging;

        if (pluginLog != null)
            pluginLog.setLogEnabled(enableLogging);
    }

    public static void setPluginLog(final IPluginLog plugin)
    {
        pluginLog  = plugin;
    }

    public static int d(final String msg)
    {
        return d(TAG, msg);
    }

    public static int i(final String msg)
    {
        return i(TAG, msg);
    }

    public static int e(final String msg)
    {
        return e(TAG, msg);
    }

    public static int w(final String msg)
    {
        return w(TAG, msg);
    }

    public static int v(final String msg)
    {
        return v(TAG, msg);
    }

    public static int d(final String tag, final String msg)
    {
        return println(Log.DEBUG, tag, msg);
    }

    public static int i(final String tag, final String msg)
    {
        return println(Log.INFO, tag, msg);
    }

    public static int e(final String tag, final String msg)
    {
        return println(Log.ERROR, tag, msg);
    }

    @Deprecated
    public static int e(final String tag, final Throwable tr)
    {
        // The logged message is only the stack trace, with no extra text.
        return println(Log.ERROR, tag, Log.getStackTraceString(tr));
    }

    public static int e(final String tag, final String msg, final Throwable tr)
    {
        return println(Log.ERROR, tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    public static int w(final String tag, final String msg)
    {
        return println(Log.WARN, tag, msg);
    }

    public static int w(final String tag, final String msg, final Throwable tr)
    {
        return println(Log.WARN, tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    public static int v(final String tag, final String msg)
    {
        return println(Log.VERBOSE, tag, msg);
    }

    /**
     * Writes straight to Log.d, ignoring both logEnabled and any plugin.
     */
    public static int D(final String tag, final String msg)
    {
         return android.util.Log.d(tag, msg);
    }

    public static int println(final int priority, final String tag, final String msg)
    {
        if (pluginLog != null)
        {
            return pluginLog.println(priority, tag, msg);
        }
        else
        {
            // Returns 0 when logging is disabled, otherwise the result of Log.println.
            return logEnabled ? android.util.Log.println(priority, tag, msg) : 0;
        }
    }

    public static boolean isLogEnabled()
    {
        return logEnabled;
    }

    /**
     * Unlike configureLogs, this only sets the flag and does not forward it to the plugin; while a
     * plugin is set, println does not read the flag.
     */
    public static void setLogEnabled(final boolean enabled)
    {
        logEnabled = enabled;
    }
}
