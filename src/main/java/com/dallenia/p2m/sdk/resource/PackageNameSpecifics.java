package com.dallenia.p2m.sdk.resource;

import android.content.Context;

public class PackageNameSpecifics {
    public static final String SDK_PACKAGE = "com.dallenia.p2m.sdk";
    /**
     * Evaluates to "smsi_p2m_preferences".
     */
    public static final String P2M_PREFERENCES = "smsi_" + "p2m" + "_preferences";

    //The following intents are to be used to launch plugins.
    public static final String PLUGIN_ACTION_ACTIVITY = SDK_PACKAGE + ".intent.action.GENERIC_PLUGIN_ACTION_ACTIVITY";
    public static final String PLUGIN_ACTION_SERVICE = SDK_PACKAGE + ".intent.action.GENERIC_PLUGIN_ACTION_SERVICE";
    public static final String PLUGIN_ACTION_BROADCAST = SDK_PACKAGE + ".intent.action.GENERIC_PLUGIN_ACTION";
    public static final String PLUGIN_ACTION_DIALOG_ACTIVITY = SDK_PACKAGE + ".intent.action.GENERIC_PLUGIN_ACTION_DIALOG_ACTIVITY";
    public static final String PLUGIN_ACTION_PORTRAIT_ACTIVITY = SDK_PACKAGE + ".intent.action.GENERIC_PLUGIN_ACTION_PORTRAIT_ACTIVITY";

    /**
     * Package of the app hosting the SDK, which can differ from SDK_PACKAGE.
     */
    public static String getClientPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * @deprecated <b><font color="red">Do not use it!</font></b>
     * This method only builds a relative path; it does not check that any external storage is available.
     */
    @Deprecated
    public static String getExternalDirectoryPath(Context context) {
        StringBuilder sb = new StringBuilder();
        // For package "com.example.app" this gives "/Android/data/com.example.app/files", relative
        // to a storage root that the caller must add.
        sb.append("").append("/Android/data/").append(getClientPackageName(context)).append("/files");
        return sb.toString();
    }
}
