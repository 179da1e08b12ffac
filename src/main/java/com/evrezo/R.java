package com.evrezo;

public final class R {
    private R() {}
    
    // String resources
    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int camera_permission_required = 0x7f10002e;
        public static int storage_permission_required = 0x7f1000ca;
        public static int beauty = 0x7f10001e;
        public static int big_eyes = 0x7f10001f;
        public static int body_shaping = 0x7f100020;
        public static int composition = 0x7f100045;
        public static int height = 0x7f10004c;
        public static int neck = 0x7f1000b6;
        public static int photo_saved = 0x7f1000bc;
        public static int pose_recommendation = 0x7f1000bd;
        public static int processing = 0x7f1000be;
        public static int shoulder = 0x7f1000c3;
        public static int slim = 0x7f1000c6;
        public static int slim_face = 0x7f1000c7;
        public static int smooth = 0x7f1000c8;
        public static int video = 0x7f1000cb;
        public static int video_saved = 0x7f1000cc;
        public static int whiten = 0x7f1000cd;
    }
    
    // Color resources
    public static final class color {
        private color() {}
        public static int background_dark = 0x7f050022;
        public static int accent_purple = 0x7f05001f;
        public static int accent_pink = 0x7f05001e;
        public static int accent_cyan = 0x7f050019;
        public static int accent_green = 0x7f05001b;
        public static int accent_gold = 0x7f05001a;
        public static int white = 0x7f05031e;
        public static int surface_dark = 0x7f050311;
        public static int surface_glass = 0x7f050312;
        public static int surface_glass_light = 0x7f050313;
        public static int button_bg = 0x7f05002f;
        public static int button_bg_active = 0x7f050030;
        public static int black = 0x7f050027;
        public static int bottom_nav_color = 0x7f050028;
        public static int capture_center = 0x7f050035;
        public static int capture_ring = 0x7f050036;
        public static int teal_200 = 0x7f05031a;
        public static int teal_700 = 0x7f05031b;
    }
    
    // Drawable resources
    public static final class drawable {
        private drawable() {}
        public static int background_gradient = 0x7f070079;
        public static int circle_button_background = 0x7f070084;
        public static int mode_button_bg = 0x7f0700ce;
        public static int mode_button_bg_active = 0x7f0700cf;
        public static int mode_button_new = 0x7f0700d0;
        public static int mode_button_active_new = 0x7f0700cd;
        public static int panel_background = 0x7f070104;
        public static int capture_button = 0x7f070082;
        public static int ic_launcher_background = 0x7f0700ad;
        public static int ic_launcher_foreground = 0x7f0700ae;
        public static int ic_home = 0x7f0700ab;
        public static int ic_gallery = 0x7f0700aa;
        public static int ic_profile = 0x7f0700b6;
        public static int ic_camera = 0x7f0700a6;
        public static int ic_design = 0x7f0700a9;
        public static int capture_button_new = 0x7f070083;
    }
    
    // Mipmap resources
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }
    
    // Layout resources
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001d;
        public static int fragment_camera = 0x7f0b002f;
        public static int fragment_ailab = 0x7f0b002e;
        public static int fragment_idphoto = 0x7f0b0032;
        public static int fragment_video = 0x7f0b0034;
        public static int fragment_home = 0x7f0b0031;
        public static int fragment_design = 0x7f0b0030;
        public static int fragment_profile = 0x7f0b0033;
        public static int activity_activate = 0x7f0b001c;
    }

    // Menu resources
    public static final class menu {
        private menu() {}
        public static int bottom_nav_menu = 0x7f0d0000;
    }
    
    // XML resources
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f130002;
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
    public static final class style {
        private style() {}
        public static int BottomLabel = 0x7f11011f;
        public static int ModeButton = 0x7f110137;
        public static int ModeButton_Active = 0x7f110138;
        public static int Theme_EvreZo_NoActionBar = 0x7f11020f;
        public static int Theme_EvreZo= 0x7f11020e;
    }
    public static final class id {
        private id() {}
        public static int ailabResult = 0x7f080055;
        public static int styleVintage = 0x7f080200;
        public static int styleCartoon = 0x7f0801fa;
        public static int captureButton = 0x7f08007c;
        public static int bottomBar = 0x7f080070;
        public static int recentEmpty = 0x7f0801b2;
        public static int btnPickImage = 0x7f080075;
        public static int idphotoSizeSpinner = 0x7f08010e;
        public static int homeSubtitle = 0x7f0800fc;
        public static int idphotoProgress = 0x7f08010c;
        public static int imagePreview = 0x7f080114;
        public static int recentContainer = 0x7f0801b1;
        public static int actSkipBtn = 0x7f080032;
        public static int idphotoBackBtn = 0x7f080103;
        public static int progressBar = 0x7f0801ac;
        public static int ailabBackBtn = 0x7f08004d;
        public static int tabProfile = 0x7f080209;
        public static int styleRow1 = 0x7f0801fd;
        public static int cardIdphoto = 0x7f08007f;
        public static int tabHome = 0x7f080207;
        public static int profileBackBtn = 0x7f0801a6;
        public static int actCodeInput = 0x7f080031;
        public static int flipBtn = 0x7f0800e6;
        public static int idphotoPickBtn = 0x7f08010a;
        public static int cardCamera = 0x7f08007d;
        public static int hintText = 0x7f0800f9;
        public static int tabBar = 0x7f080205;
        public static int idphotoStatus = 0x7f08010f;
        public static int ailabSaveBtn = 0x7f080056;
        public static int ailabModeLabel = 0x7f080052;
        public static int nav_gallery = 0x7f08016b;
        public static int actActivateBtn = 0x7f080030;
        public static int videoBtn = 0x7f08023e;
        public static int designBackBtn = 0x7f0800af;
        public static int statusText = 0x7f0801f7;
        public static int videoPickBtn = 0x7f08023f;
        public static int ailabControlPanel = 0x7f080051;
        public static int nav_home = 0x7f08016c;
        public static int idphotoBeautyToggle = 0x7f080104;
        public static int actStatus = 0x7f080033;
        public static int btnSave = 0x7f080076;
        public static int idphotoSaveBtn = 0x7f08010d;
        public static int styleNeon = 0x7f0801fb;
        public static int idphotoColorBlue = 0x7f080106;
        public static int styleSketch = 0x7f0801ff;
        public static int videoPreview = 0x7f080240;
        public static int flashBtn = 0x7f0800e4;
        public static int cameraBackBtn = 0x7f08007a;
        public static int ailabBtnTemplate = 0x7f080050;
        public static int videoBackBtn = 0x7f08023d;
        public static int videoProgress = 0x7f080241;
        public static int fragmentContainer = 0x7f0800e9;
        public static int tabCamera = 0x7f080206;
        public static int ailabBtnFilter = 0x7f08004f;
        public static int zoomBar = 0x7f080255;
        public static int videoStatus = 0x7f080242;
        public static int creativeBtn = 0x7f0800a2;
        public static int styleWatercolor = 0x7f080201;
        public static int nav_design = 0x7f08016a;
        public static int ailabPickBtn = 0x7f080053;
        public static int idphotoCloudToggle = 0x7f080105;
        public static int ailabProgress = 0x7f080054;
        public static int idphotoColorWhite = 0x7f080108;
        public static int styleOil = 0x7f0801fc;
        public static int ghostOverlay = 0x7f0800ed;
        public static int idphotoImage = 0x7f080109;
        public static int profileVersion = 0x7f0801aa;
        public static int ailabStatus = 0x7f080057;
        public static int profileVip = 0x7f0801ab;
        public static int nav_camera = 0x7f080168;
        public static int idphotoColorRed = 0x7f080107;
        public static int ailabBtnBeauty = 0x7f08004e;
        public static int styleRow2 = 0x7f0801fe;
        public static int previewImage = 0x7f0801a5;
        public static int nav_profile = 0x7f08016e;
        public static int homeTitle = 0x7f0800fd;
        public static int cardDesign = 0x7f08007e;
        public static int cardScan = 0x7f080080;
        public static int cardVideo = 0x7f080081;
        public static int idphotoPrintBtn = 0x7f08010b;
        public static int profileClearCache = 0x7f0801a7;
        public static int profileStorage = 0x7f0801a8;
        public static int profileTip = 0x7f0801a9;
    }
}
