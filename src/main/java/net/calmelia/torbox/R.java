package net.calmelia.torbox;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int dktv_control_text = 0x7f060032;

        public static int ic_launcher_background = 0x7f060040;
    }

    public static final class drawable {
        private drawable() {}

        public static int dktv_control_background = 0x7f08005a;

        public static int dktv_launch_background = 0x7f08005b;

        public static int dktv_loader_logo = 0x7f08005c;

        public static int dktv_settings_row = 0x7f08005d;

        public static int doodoo_walker_0 = 0x7f08005e;

        public static int doodoo_walker_1 = 0x7f08005f;

        public static int doodoo_walker_2 = 0x7f080060;

        public static int doodoo_walker_3 = 0x7f080061;

        public static int ic_launcher_background = 0x7f0800b9;

        public static int ic_launcher_foreground = 0x7f0800ba;

        public static int splash = 0x7f0800c9;
    }

    public static final class id {
        private id() {}

        public static int dktv_captions = 0x7f0a0056;

        public static int dktv_episode_info = 0x7f0a0057;

        public static int dktv_next_episode = 0x7f0a0058;

        public static int dktv_remaining = 0x7f0a0059;

        public static int dktv_seek_preview = 0x7f0a005a;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0d001c;

        public static int exo_styled_settings_list = 0x7f0d0025;

        public static int exo_styled_settings_list_item = 0x7f0d0026;

        public static int exo_styled_sub_settings_list_item = 0x7f0d0027;

        public static int native_live_player = 0x7f0d002c;

        public static int native_vod_controls = 0x7f0d002d;

        public static int native_vod_player = 0x7f0d002e;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_foreground = 0x7f0e0001;

        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;

        public static int custom_url_scheme = 0x7f100024;

        public static int package_name = 0x7f10005a;

        public static int title_activity_main = 0x7f10005d;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f110005;

        public static int AppTheme_NoActionBar = 0x7f110006;

        public static int AppTheme_NoActionBarLaunch = 0x7f110007;

        public static int DktvPlayerAction = 0x7f1100ab;

        public static int DktvPlayerIcon = 0x7f1100ac;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f130000;

        public static int file_paths = 0x7f130001;

        public static int network_security_config = 0x7f130002;
    }
}
