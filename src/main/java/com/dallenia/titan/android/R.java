package com.dallenia.titan.android;

/**
 * Resource ids of MainActivity's layout and menu. The app's resources are built as one package, so
 * aapt does not write an R for this one: these ids are pinned in res/values/titan_public.xml.
 */
public final class R {
    public static final class layout {
        public static final int activity_main = 0x7f03000e;
    }

    public static final class menu {
        public static final int activity_main = 0x7f0d0000;
    }
}
