package com.velvira.tools.tmcconnectionmanager;

public final class R {
    public static final class style {
        public static final int AppBaseTheme = 0x7f0b0001;
        public static final int AppTheme = 0x7f0b0002;
    }

    public static final class string {
        public static final int app_name = 0x7f0a0004;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f02003a;
    }
}
