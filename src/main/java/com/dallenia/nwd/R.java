package com.dallenia.nwd;

public final class R {
    public final static class style {
        public final static int AppTheme = 2131230724;
        public final static int AppBaseTheme = 2131230720;
    }
    public final static class string {
        public final static int smsi_mnd_app_name = 2131099688;
    }
    public final static class drawable {
        public final static int smsi_mnd_ic_launcher = 2130837533;
    }
}
