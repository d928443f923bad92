package org.ai.interlinklabs.interlinkId;

public final class R {
    private R() {}

    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 0x7f030001;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 0x7f030002;
        public static int com_google_firebase_crashlytics_build_ids_lib = 0x7f030003;

        private array() {}
    }

    public static final class color {
        public static int colorPrimary = 0x7f06006a;
        public static int colorPrimaryDark = 0x7f06006b;
        public static int iconBackground = 0x7f060109;
        public static int splashscreen_background = 0x7f060451;

        private color() {}
    }

    public static final class drawable {
        public static int assets_gifs_loading = 0x7f0800ef;
        public static int assets_icons_pngicons_accountmanagement = 0x7f0800f0;
        public static int assets_icons_pngicons_apk = 0x7f0800f1;
        public static int assets_icons_pngicons_backup = 0x7f0800f2;
        public static int assets_icons_pngicons_badgefive = 0x7f0800f3;
        public static int assets_icons_pngicons_badgefour = 0x7f0800f4;
        public static int assets_icons_pngicons_badgeone = 0x7f0800f5;
        public static int assets_icons_pngicons_badgesix = 0x7f0800f6;
        public static int assets_icons_pngicons_badgethree = 0x7f0800f7;
        public static int assets_icons_pngicons_badgetwo = 0x7f0800f8;
        public static int assets_icons_pngicons_blacklock = 0x7f0800f9;
        public static int assets_icons_pngicons_book = 0x7f0800fa;
        public static int assets_icons_pngicons_burn = 0x7f0800fb;
        public static int assets_icons_pngicons_clear = 0x7f0800fc;
        public static int assets_icons_pngicons_cloud = 0x7f0800fd;
        public static int assets_icons_pngicons_colorstar = 0x7f0800fe;
        public static int assets_icons_pngicons_currency = 0x7f0800ff;
        public static int assets_icons_pngicons_dangertriangle = 0x7f080100;
        public static int assets_icons_pngicons_document = 0x7f080101;
        public static int assets_icons_pngicons_editemail = 0x7f080102;
        public static int assets_icons_pngicons_emptyname = 0x7f080103;
        public static int assets_icons_pngicons_erroricon = 0x7f080104;
        public static int assets_icons_pngicons_facebooklogoicon = 0x7f080105;
        public static int assets_icons_pngicons_faceiconscanning = 0x7f080106;
        public static int assets_icons_pngicons_faceiconverify = 0x7f080107;
        public static int assets_icons_pngicons_film = 0x7f080108;
        public static int assets_icons_pngicons_giftbox = 0x7f080109;
        public static int assets_icons_pngicons_giftcard = 0x7f08010a;
        public static int assets_icons_pngicons_googleauthenticator = 0x7f08010b;
        public static int assets_icons_pngicons_grabber = 0x7f08010c;
        public static int assets_icons_pngicons_grouppeople = 0x7f08010d;
        public static int assets_icons_pngicons_guidebook = 0x7f08010e;
        public static int assets_icons_pngicons_history = 0x7f08010f;
        public static int assets_icons_pngicons_home = 0x7f080110;
        public static int assets_icons_pngicons_homeactive = 0x7f080111;
        public static int assets_icons_pngicons_imageedit = 0x7f080112;
        public static int assets_icons_pngicons_inforcircle = 0x7f080113;
        public static int assets_icons_pngicons_key = 0x7f080114;
        public static int assets_icons_pngicons_language = 0x7f080115;
        public static int assets_icons_pngicons_lightning = 0x7f080116;
        public static int assets_icons_pngicons_lock = 0x7f080117;
        public static int assets_icons_pngicons_marketplace = 0x7f080118;
        public static int assets_icons_pngicons_marketplaceactive = 0x7f080119;
        public static int assets_icons_pngicons_medalbronze = 0x7f08011a;
        public static int assets_icons_pngicons_medalgold = 0x7f08011b;
        public static int assets_icons_pngicons_medalsilver = 0x7f08011c;
        public static int assets_icons_pngicons_medalsix = 0x7f08011d;
        public static int assets_icons_pngicons_microsoftauthenticator = 0x7f08011e;
        public static int assets_icons_pngicons_miniapp = 0x7f08011f;
        public static int assets_icons_pngicons_nonedapp = 0x7f080120;
        public static int assets_icons_pngicons_notification = 0x7f080121;
        public static int assets_icons_pngicons_pcoin = 0x7f080122;
        public static int assets_icons_pngicons_phone = 0x7f080123;
        public static int assets_icons_pngicons_property1tier1 = 0x7f080124;
        public static int assets_icons_pngicons_property1tier10 = 0x7f080125;
        public static int assets_icons_pngicons_property1tier11 = 0x7f080126;
        public static int assets_icons_pngicons_property1tier2 = 0x7f080127;
        public static int assets_icons_pngicons_property1tier3 = 0x7f080128;
        public static int assets_icons_pngicons_property1tier7 = 0x7f080129;
        public static int assets_icons_pngicons_property1tier8 = 0x7f08012a;
        public static int assets_icons_pngicons_property1tier9 = 0x7f08012b;
        public static int assets_icons_pngicons_scanner = 0x7f08012c;
        public static int assets_icons_pngicons_security = 0x7f08012d;
        public static int assets_icons_pngicons_securitygroup = 0x7f08012e;
        public static int assets_icons_pngicons_securitygroupactive = 0x7f08012f;
        public static int assets_icons_pngicons_sessionend = 0x7f080130;
        public static int assets_icons_pngicons_social = 0x7f080131;
        public static int assets_icons_pngicons_socialmigrate = 0x7f080132;
        public static int assets_icons_pngicons_support = 0x7f080133;
        public static int assets_icons_pngicons_supportbigger = 0x7f080134;
        public static int assets_icons_pngicons_userprofile = 0x7f080135;
        public static int assets_icons_pngicons_world = 0x7f080136;
        public static int assets_images_appicons_fullsquarelogo = 0x7f080137;
        public static int assets_images_appicons_goldinterlinkcoin = 0x7f080138;
        public static int assets_images_appicons_logoblendmode = 0x7f080139;
        public static int assets_images_appicons_roundedsquarelogo = 0x7f08013a;
        public static int assets_images_apponboarding_card = 0x7f08013b;
        public static int assets_images_apponboarding_google = 0x7f08013c;
        public static int assets_images_apponboarding_mine = 0x7f08013d;
        public static int assets_images_apponboarding_nist = 0x7f08013e;
        public static int assets_images_apponboarding_nyse = 0x7f08013f;
        public static int assets_images_apponboarding_onboard = 0x7f080140;
        public static int assets_images_banners_bannerhighlighttag = 0x7f080141;
        public static int assets_images_banners_claimbanner = 0x7f080142;
        public static int assets_images_banners_curatorbanner = 0x7f080143;
        public static int assets_images_banners_dappbanner = 0x7f080144;
        public static int assets_images_banners_hcsinnerbanner = 0x7f080145;
        public static int assets_images_banners_hcswrapperbanner = 0x7f080146;
        public static int assets_images_banners_humanavatarsglobe = 0x7f080147;
        public static int assets_images_banners_onboardingbanners_p1 = 0x7f080148;
        public static int assets_images_banners_onboardingbanners_p2 = 0x7f080149;
        public static int assets_images_banners_onboardingbanners_p3 = 0x7f08014a;
        public static int assets_images_banners_onboardingbanners_p4 = 0x7f08014b;
        public static int assets_images_banners_onboardingbanners_p5 = 0x7f08014c;
        public static int assets_images_banners_onboardingbanners_p6 = 0x7f08014d;
        public static int assets_images_banners_onboardingbanners_p7 = 0x7f08014e;
        public static int assets_images_banners_profilebanners_referral = 0x7f08014f;
        public static int assets_images_banners_profilebanners_unverified = 0x7f080150;
        public static int assets_images_banners_profilebanners_verified = 0x7f080151;
        public static int assets_images_banners_profilebanners_verifyfailed = 0x7f080152;
        public static int assets_images_banners_profilebanners_verifypending = 0x7f080153;
        public static int assets_images_banners_referralbanner = 0x7f080154;
        public static int assets_images_banners_star = 0x7f080155;
        public static int assets_images_banners_updateinactive = 0x7f080156;
        public static int assets_images_banners_updatenudge = 0x7f080157;
        public static int assets_images_common_azureblendbg = 0x7f080158;
        public static int assets_images_common_goldenbg = 0x7f080159;
        public static int assets_images_common_iconbg = 0x7f08015a;
        public static int assets_images_common_iconnontier = 0x7f08015b;
        public static int assets_images_common_interlink = 0x7f08015c;
        public static int assets_images_common_itl = 0x7f08015d;
        public static int assets_images_common_itlg = 0x7f08015e;
        public static int assets_images_common_palegoldenbg = 0x7f08015f;
        public static int assets_images_common_playcircle = 0x7f080160;
        public static int assets_images_common_silverbg = 0x7f080161;
        public static int assets_images_common_skewitlcoin = 0x7f080162;
        public static int assets_images_common_walletreminder = 0x7f080163;
        public static int assets_images_common_worldnode = 0x7f080164;
        public static int assets_images_convert_bannerestimate = 0x7f080165;
        public static int assets_images_emoji_100 = 0x7f080166;
        public static int assets_images_emoji_119 = 0x7f080167;
        public static int assets_images_emoji_12 = 0x7f080168;
        public static int assets_images_emoji_125 = 0x7f080169;
        public static int assets_images_emoji_146 = 0x7f08016a;
        public static int assets_images_emoji_15 = 0x7f08016b;
        public static int assets_images_emoji_156 = 0x7f08016c;
        public static int assets_images_emoji_157 = 0x7f08016d;
        public static int assets_images_emoji_183 = 0x7f08016e;
        public static int assets_images_emoji_242 = 0x7f08016f;
        public static int assets_images_emoji_4 = 0x7f080170;
        public static int assets_images_emoji_40 = 0x7f080171;
        public static int assets_images_emoji_71 = 0x7f080172;
        public static int assets_images_emoji_74 = 0x7f080173;
        public static int assets_images_emoji_8 = 0x7f080174;
        public static int assets_images_emoji_81 = 0x7f080175;
        public static int assets_images_emoji_95 = 0x7f080176;
        public static int assets_images_emoji_97 = 0x7f080177;
        public static int assets_images_emoji_98 = 0x7f080178;
        public static int assets_images_faucet_faucetbg = 0x7f080179;
        public static int assets_images_leaderboard_background = 0x7f08017a;
        public static int assets_images_leaderboard_bannermodal = 0x7f08017b;
        public static int assets_images_leaderboard_leaderboard = 0x7f08017c;
        public static int assets_images_leaderboard_myleaderboard = 0x7f08017d;
        public static int assets_images_leaderboard_slogan = 0x7f08017e;
        public static int assets_images_leaderboard_staricon = 0x7f08017f;
        public static int assets_images_leaderboard_wincup = 0x7f080180;
        public static int assets_images_livestream_startlive = 0x7f080181;
        public static int assets_images_migrate_banner = 0x7f080182;
        public static int assets_images_profilepage_emailreminderbg = 0x7f080183;
        public static int assets_images_profilepage_interlinkpayment = 0x7f080184;
        public static int assets_images_recovery_coin = 0x7f080185;
        public static int assets_images_recovery_toastbg = 0x7f080186;
        public static int assets_images_verifyface_login = 0x7f080187;
        public static int assets_images_verifyface_register = 0x7f080188;
        public static int assets_images_wallet_claimedmodal = 0x7f080189;
        public static int assets_images_wallet_coinbg = 0x7f08018a;
        public static int assets_images_wallet_comingsoon = 0x7f08018b;
        public static int assets_images_wallet_user = 0x7f08018c;
        public static int assets_images_welcome_card = 0x7f08018d;
        public static int assets_images_welcome_google = 0x7f08018e;
        public static int assets_images_welcome_mine = 0x7f08018f;
        public static int assets_images_welcome_nyse = 0x7f080190;
        public static int ic_launcher_background = 0x7f0802ff;
        public static int ic_onesignal_large_icon_default = 0x7f080307;
        public static int ic_stat_onesignal_default = 0x7f080311;
        public static int node_modules_exporouter_assets_error = 0x7f08045c;
        public static int node_modules_exporouter_assets_file = 0x7f08045d;
        public static int node_modules_exporouter_assets_forward = 0x7f08045e;
        public static int node_modules_exporouter_assets_pkg = 0x7f08045f;
        public static int node_modules_exporouter_assets_sitemap = 0x7f080460;
        public static int node_modules_exporouter_assets_unmatched = 0x7f080461;
        public static int node_modules_reactnativeapplovinmax_src_nativead_img_blank_icon = 0x7f080462;
        public static int node_modules_reactnativeelementdropdown_src_assets_close = 0x7f080463;
        public static int node_modules_reactnativeelementdropdown_src_assets_down = 0x7f080464;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080465;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080466;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080467;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080468;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080469;
        public static int rn_edit_text_material = 0x7f08049d;
        public static int screen = 0x7f0804a0;
        public static int splashscreen = 0x7f0804a8;
        public static int splashscreen_background = 0x7f0804a9;
        public static int splashscreen_image = 0x7f0804aa;
        public static int splashscreen_logo = 0x7f0804ab;

        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0b004e;

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_foreground = 0x7f100001;
        public static int ic_launcher_round = 0x7f100002;

        private mipmap() {}
    }

    public static final class raw {
        public static int assets_3d_globe2 = 0x7f120001;
        public static int assets_fonts_sfprodisplayblack = 0x7f120002;
        public static int assets_fonts_sfprodisplaybold = 0x7f120003;
        public static int assets_fonts_sfprodisplaymedium = 0x7f120004;
        public static int assets_fonts_sfprodisplayregular = 0x7f120005;
        public static int assets_fonts_sfprodisplaysemibold = 0x7f120006;
        public static int assets_videos_circlecoins = 0x7f120007;
        public static int assets_videos_spinningearth = 0x7f120008;
        public static int modules_curator_assets_sharecard = 0x7f12000d;
        public static int modules_migrate_assets_sharecard = 0x7f12000e;
        public static int modules_pricechart_assets_candlechart = 0x7f12000f;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f120010;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f120011;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f120012;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f120013;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f120014;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f120015;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f120016;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f120017;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f120018;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f120019;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f12001a;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f12001b;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f12001c;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f12001d;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f12001e;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f12001f;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f120020;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f120021;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f120022;
        public static int notification = 0x7f120023;
        public static int nudge_notification = 0x7f120024;

        private raw() {}
    }

    public static final class string {
        public static int APP_API_URL = 0x7f130000;
        public static int ENVIRONMENT = 0x7f130002;
        public static int KYC_API_URL = 0x7f130005;
        public static int MINI_APP_API_URL = 0x7f130006;
        public static int MINI_APP_KEY = 0x7f130007;
        public static int SSE_API_URL = 0x7f130008;
        public static int WALLET_AUTH_API_URL = 0x7f130009;
        public static int WALLET_NOTIFICATION_API_URL = 0x7f13000a;
        public static int WALLET_TOKEN_API_URL = 0x7f13000b;
        public static int WALLET_TOP_UPS_API_URL = 0x7f13000c;
        public static int WALLET_TRANSACTION_API_URL = 0x7f13000d;
        public static int app_name = 0x7f13002b;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f13009e;
        public static int com_google_firebase_crashlytics_version_control_info = 0x7f13009f;
        public static int default_web_client_id = 0x7f1300df;
        public static int expo_runtime_version = 0x7f130207;
        public static int expo_splash_screen_resize_mode = 0x7f130208;
        public static int expo_splash_screen_status_bar_translucent = 0x7f130209;
        public static int expo_system_ui_user_interface_style = 0x7f13020a;
        public static int facebook_app_id = 0x7f130210;
        public static int facebook_client_token = 0x7f130211;
        public static int fb_login_protocol_scheme = 0x7f130215;
        public static int gcm_defaultSenderId = 0x7f130221;
        public static int google_api_key = 0x7f130225;
        public static int google_app_id = 0x7f130226;
        public static int google_crash_reporting_api_key = 0x7f130227;
        public static int google_storage_bucket = 0x7f130228;
        public static int project_id = 0x7f130320;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f14000e;
        public static int ResetEditText = 0x7f1401b6;
        public static int Theme_App_SplashScreen = 0x7f140288;

        private style() {}
    }
}
