package com.obrerex.outsideworld;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_logo = 0x7f040000;
        public static int ic_stat_vpn = 0x7f040007;
        public static int state_connected = 0x7f040015;
        public static int state_connecting = 0x7f040016;
        public static int state_disconnected = 0x7f040017;
        public static int state_error = 0x7f040018;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;
        public static int network_security_config = 0x7f0b0001;
        public static int update_paths = 0x7f0b0002;

        private xml() {}
    }
}
