package com.pelmerel.app;

public final class R {
    public static final class string {
        public static final int app_name=0x7f010000;
    }
    
    public static final class style {
        public static final int AppTheme=0x7f020000;
    }

}
