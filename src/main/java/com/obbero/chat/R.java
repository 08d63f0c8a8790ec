package com.obbero.chat;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher=0x7f06001c;
        public static int ic_notification=0x7f06001d;
        private drawable() {}
    }

    public static final class raw {
        public static int message=0x7f0a0001;
        private raw() {}
    }

    public static final class string {
        public static int app_name=0x7f0b0003;
        public static int gcm_defaultSenderId=0x7f0b0023;
        public static int google_api_key=0x7f0b0024;
        public static int google_app_id=0x7f0b0025;
        public static int google_crash_reporting_api_key=0x7f0b0026;
        public static int google_storage_bucket=0x7f0b0027;
        public static int project_id=0x7f0b006e;
        private string() {}
    }

    public static final class style {
        public static int Theme_DNXChat=0x7f0c0009;
        private style() {}
    }

}
