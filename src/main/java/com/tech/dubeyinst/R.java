package com.tech.dubeyinst;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099724;
    }

    public static final class drawable {
        private drawable() {}

        public static int background = 2131230799;
        public static int ic_launcher = 2131230957;
        public static int launch_background = 2131231102;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
    }

    public static final class string {
        private string() {}

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886120;
        public static int firebase_database_url = 2131886199;
        public static int gcm_defaultSenderId = 2131886208;
        public static int google_api_key = 2131886209;
        public static int google_app_id = 2131886210;
        public static int google_crash_reporting_api_key = 2131886211;
        public static int google_storage_bucket = 2131886212;
        public static int project_id = 2131886241;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 2131951812;
        public static int NormalTheme = 2131951813;
        public static int Ucrop_CropTheme = 2131951981;
    }
}
