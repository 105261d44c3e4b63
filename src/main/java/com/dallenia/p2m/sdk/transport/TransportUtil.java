/*
 * Collects device and app facts for the transport layer and hands out identifiers. Request ids
 * come from a process-wide counter. The client id is built once, saved in the private
 * TransportData preferences and kept in a static cache, so later calls skip storage. setClientId
 * and clearData write those same preferences. App name and version are read through
 * PackageManager, and an empty Option is returned when a lookup fails.
 */
package com.dallenia.p2m.sdk.transport;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.dallenia.p2m.sdk.config.PlatformDataHolder;
import com.dallenia.p2m.sdk.util.option.Option;
import com.dallenia.p2m.util.Logger;
import com.dallenia.p2m.util.Objects;

import java.util.UUID;

public final class TransportUtil {
    public static final String CLIENT_ID = "CLIENT_ID";
    private static final String PREFS_NAME = "TransportData";
    /**
     * Shared across the process; only nextRequestId changes it.
     */
    private static int requestIdCounter = 0;
    /**
     * Null until getClientId or setClientId fills it; once set, it is returned without reading
     * preferences.
     */
    private static String cachedClientId = null;

    /**
     * The counter increments before returning, so the first id is "1"; after Integer.MAX_VALUE it
     * wraps to 0 instead of overflowing to a negative value.
     */
    public static String nextRequestId() {
        requestIdCounter = (requestIdCounter == Integer.MAX_VALUE) ? 0 : (requestIdCounter + 1);
        return String.valueOf(requestIdCounter);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive: with manufacturer "abc", model "abc 5" gives "Abc 5"
        // and model "Z5" gives "Abc Z5".
        if (model.startsWith(manufacturer)) {
            return capitalizeFirst(model);
        }
        else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Yields an empty string whenever the serial could not be read.
     */
    public static String getDeviceSerial() {
        return readDeviceSerial().getOrElse("");
    }

    public static String getClientId(Context ctx) {
        if (cachedClientId != null) {
            return cachedClientId;
        }
        // The null check comes after the cache test, so a null context is tolerated once an id is
        // cached.
        Objects.requireNonNull(ctx);
        SharedPreferences sharedPreferences =
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Option<String> foundClientId = Option.of(sharedPreferences.getString(CLIENT_ID, null));
        // No stored id: derive one from the Android ID when present, otherwise fall back to a
        // random UUID.
        if (foundClientId.isEmpty()) {
            PlatformDataHolder dataHolder = PlatformDataHolder.getInstance(ctx);
            String androidId = getAndroidId(ctx);
            if (androidId == null || androidId.isEmpty()) {
                cachedClientId = UUID.randomUUID().toString();
            }
            else {
                if (dataHolder.getAppId() != null) {
                    // Appends the decimal hash of the app id, so the same Android ID and app id
                    // rebuild the same client id after the preferences are cleared.
                    cachedClientId = androidId + String.valueOf(dataHolder.getAppId().hashCode());
                }
                else {
                    cachedClientId = androidId + UUID.randomUUID().toString();
                }
            }
            // commit writes synchronously, so the id is on disk before it is returned.
            sharedPreferences.edit().putString(CLIENT_ID, cachedClientId).commit();
        }
        else {
            cachedClientId = foundClientId.get();
        }
        return cachedClientId;
    }

    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Overrides both the cache and the stored value, so getClientId returns this id from then on.
     */
    public static void setClientId(Context context, String id) {
        cachedClientId = id;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(CLIENT_ID, id)
                .commit();
    }

    /**
     * Removes every key in the TransportData preferences, including the client id.
     */
    public static void clearData(Context ctx) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();
    }

    /**
     * Returns the package's versionName; a missing package manager or a NameNotFoundException is
     * logged and gives an empty Option.
     */
    public static Option<String> getApplicationVersion(Context ctx) {
        Objects.requireNonNull(ctx);
        String packageName = ctx.getPackageName();
        Option<PackageManager> mOptPackageManager = Option.of(ctx.getPackageManager());
        if (mOptPackageManager.isEmpty()) {
            Logger.e("Failed to read app version. Reason: could not acquire package manager.");

        } else {

            Option<PackageInfo> mOptPackageInfo = Option.none();
            try {
                mOptPackageInfo = Option.of(
                        mOptPackageManager.get().getPackageInfo(packageName, 0));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e("Failed to read app version. Reason: could not get package info for "
                        + "package " + packageName + ". Exception: " + e.getMessage());
            }

            if (mOptPackageInfo.nonEmpty()) {
                return Option.of(mOptPackageInfo.get().versionName);
            }
        }

        return Option.none();
    }

    /**
     * Same lookup as getApplicationVersion, but returns the label PackageManager resolves from the
     * ApplicationInfo.
     */
    public static Option<CharSequence> getApplicationName(Context ctx) {
        Objects.requireNonNull(ctx);
        String packageName = ctx.getPackageName();
        Option<PackageManager> mOptPackageManager = Option.of(ctx.getPackageManager());
        if (mOptPackageManager.isEmpty()) {
            Logger.e("Failed to read app name. Reason: could not acquire package manager.");

        } else {

            Option<ApplicationInfo> mOptAppInfo = Option.none();
            try {
                mOptAppInfo = Option.of(
                        mOptPackageManager.get().getApplicationInfo(packageName, 0));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e("Failed to read app name. Reason: could not get application info. " +
                        "Exception: " + e.getMessage());
            }

            if (mOptAppInfo.nonEmpty()) {
                return Option.of(mOptPackageManager.get()
                        .getApplicationLabel(mOptAppInfo.get()));
            }
        }

        return Option.none();
    }

    private static Option<String> readDeviceSerial() {
        String serial = null;
        // Below Android O the serial is a static Build field; from O on Build.getSerial is used,
        // and a SecurityException from a missing permission is logged, leaving serial null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serial = Build.SERIAL;
        } else {
            try {
                serial = Build.getSerial();
            } catch (SecurityException e) {
                Logger.e("Don't have permission to read serial number: " + e.toString());
            }
        }
        return Option.of(serial);
    }

    /**
     * Upper-cases only the first character; null or empty input gives an empty string.
     */
    private static String capitalizeFirst(String str) {
        String result = "";
        if (str != null && str.length() != 0) {
            char firstChar = str.charAt(0);
            if (Character.isUpperCase(firstChar) == false) {
                result = Character.toUpperCase(firstChar) + str.substring(1);
            } else {
                result = str;
            }
        }
        return result;
    }
}
