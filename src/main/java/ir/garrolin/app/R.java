package ir.garrolin.app;

public final class R {

    private R() {
    }

    public static final class color {
        public static int colorAccent = 0x7f05002f;
        public static int colorPrimary = 0x7f050030;
        public static int colorPrimaryDark = 0x7f050031;
        public static int ic_launcher_background = 0x7f05006d;
        public static int splash_bg = 0x7f05030c;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700a8;
        public static int ic_launcher_foreground = 0x7f0700a9;
        public static int ic_stat_notification = 0x7f0700b2;
        public static int splash = 0x7f0700fe;
        public static int splash_ad_1 = 0x7f0700ff;
        public static int splash_ad_2 = 0x7f070100;
        public static int splash_ad_3 = 0x7f070101;
        public static int splash_icon_empty = 0x7f070102;
        public static int splash_launch = 0x7f070103;
        public static int splash_logo = 0x7f070104;
        public static int splash_premium_glow = 0x7f070105;
        public static int splash_premium_vignette = 0x7f070106;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int beep = 0x7f0f0000;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int custom_url_scheme = 0x7f100041;
        public static int package_name = 0x7f1000af;
        public static int title_activity_main = 0x7f1000bc;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f11000b;
        public static int AppTheme_NoActionBar = 0x7f11000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000d;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130001;
        public static int network_security_config = 0x7f130002;

        private xml() {
        }
    }
}
