/*
 * Holds the custom permission names as string constants, nested under permission so they read like
 * the platform's Manifest.permission entries.
 */
package com.dallenia.mnd;

public final class Manifest{
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dallenia.netwise.director.comcast.oem.permission.C2D_MESSAGE";
        public static final String MND_AUTOMATION = "com.dallenia.netwise.director.comcast.oem.MND_AUTOMATION";
        public static final String NWD_SDK = "com.dallenia.netwise.director.comcast.oem.NWD_SDK";
        public static final String permission = "com.dallenia.netwise.director.comcast.oem.permission";
    } 
}
