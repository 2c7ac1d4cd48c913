package com.zalletor.airsend.android;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int com_google_firebase_crashlytics_build_ids_arch = 0x7f030000;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 0x7f030001;
        public static int com_google_firebase_crashlytics_build_ids_lib = 0x7f030002;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f060071;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int activity_horizontal_margin = 0x7f070051;
        public static int activity_vertical_margin = 0x7f070052;
        public static int appbar_padding = 0x7f070053;
        public static int appbar_padding_top = 0x7f070054;
        public static int fab_margin = 0x7f070096;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_baseline_apps_24 = 0x7f0800a2;
        public static int ic_baseline_check_24 = 0x7f0800a3;
        public static int ic_baseline_image_24 = 0x7f0800a4;
        public static int ic_baseline_library_music_24 = 0x7f0800a5;
        public static int ic_baseline_video_library_24 = 0x7f0800a6;
        public static int ic_baseline_cancel_24 = 0x7f0800a7;
        public static int ic_launcher_background = 0x7f0800b0;
        public static int ic_launcher_foreground = 0x7f0800b1;
        public static int splash = 0x7f08010a;
    }

    public static final class id {
        private id() {
        }

        public static int constraintLayout = 0x7f090077;
        public static int section_label = 0x7f09017e;
        public static int tabs = 0x7f0901a4;
        public static int view_pager = 0x7f0901e0;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0c001c;
        public static int activity_selector = 0x7f0c001d;
        public static int fragment_selector = 0x7f0c0033;
        public static int image_albums_fragment = 0x7f0c0034;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {
        }

        public static int admob_app_id = 0x7f11001b;
        public static int admob_app_id_sample = 0x7f11001c;
        public static int app_name = 0x7f11001e;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110033;
        public static int custom_url_scheme = 0x7f110047;
        public static int default_web_client_id = 0x7f11004a;
        public static int gcm_defaultSenderId = 0x7f110054;
        public static int google_api_key = 0x7f110055;
        public static int google_app_id = 0x7f110056;
        public static int google_crash_reporting_api_key = 0x7f110057;
        public static int google_storage_bucket = 0x7f110058;
        public static int package_name = 0x7f1100d7;
        public static int project_id = 0x7f1100dd;
        public static int tab_text_1 = 0x7f1100f3;
        public static int tab_text_2 = 0x7f1100f4;
        public static int title_activity_filebrowser = 0x7f1100f6;
        public static int title_activity_main = 0x7f1100f7;
        public static int title_activity_selector = 0x7f1100f8;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f12000b;
        public static int AppTheme_AppBarOverlay = 0x7f12000c;
        public static int AppTheme_NoActionBar = 0x7f12000d;
        public static int AppTheme_NoActionBarLaunch = 0x7f12000e;
        public static int AppTheme_PopupOverlay = 0x7f12000f;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 0x7f140000;
        public static int file_paths = 0x7f140001;
        public static int provider_paths = 0x7f140003;
    }
}
