package ir.zenneno.mobile;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f03000f;

        private color() {}
    }

    public static final class drawable {
        public static int auth_eye = 0x7f050000;
        public static int auth_lock = 0x7f050001;
        public static int auth_logo = 0x7f050002;
        public static int auth_person = 0x7f050003;
        public static int auth_phone = 0x7f050004;
        public static int ic_notification = 0x7f050020;
        public static int launcher_foreground = 0x7f050021;
        public static int notification_logo = 0x7f05002a;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class string {
        public static int firebase_database_url = 0x7f0b001b;
        public static int gcm_defaultSenderId = 0x7f0b001c;
        public static int google_api_key = 0x7f0b001d;
        public static int google_app_id = 0x7f0b001e;
        public static int google_crash_reporting_api_key = 0x7f0b001f;
        public static int google_storage_bucket = 0x7f0b0020;
        public static int project_id = 0x7f0b0021;

        private string() {}
    }
}
