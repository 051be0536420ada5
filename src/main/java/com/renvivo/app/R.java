package com.renvivo.app;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 2131623966;
        public static int default_web_client_id = 2131623992;
        public static int project_id = 2131623999;
        public static int gcm_defaultSenderId = 2131623994;
        public static int google_app_id = 2131623996;
        public static int google_api_key = 2131623995;
        public static int google_crash_reporting_api_key = 2131623997;
        public static int google_storage_bucket = 2131623998;
        public static int start_url = 2131624001;
        public static int web_client_id = 2131624003;
    }
    public static final class color { private color() {}
        public static int ic_launcher_background = 2131034177;
        public static int brand_bg = 2131034145; }
    public static final class style { private style() {} public static int AppTheme = 2131689477; }
    public static final class mipmap { private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865; }
    public static final class drawable { private drawable() {}
        public static int ic_stat = 2131165301; }
}
