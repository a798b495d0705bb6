package com.ixveza.teoscontrol;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2130968614;
        public static int colorPrimary = 2130968615;
        public static int colorPrimaryDark = 2130968616;

        private color() {}
    }

    public static final class drawable {
        public static int android_home_banner = 2131099732;
        public static int tdmicon = 2131099745;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {}
    }

    public static final class string {
        public static int admindescription = 2131427367;
        public static int app_name = 2131427368;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131492869;
        public static int AppTheme_NoActionBar = 2131492870;

        private style() {}
    }

    public static final class xml {
        public static int device_admin = 2131623936;

        private xml() {}
    }
}
