package com.velvovik.sdk.android;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int bannerSize = 0x7f04006f;
        public static final int maxHeight = 0x7f04034f;
        public static final int maxWidth = 0x7f040354;
    }

    public static final class drawable {
        private drawable() {}

        public static final int cas_ad_choices = 0x7f080154;
        public static final int cas_file = 0x7f08015a;
        public static final int cas_heart = 0x7f08015b;
        public static final int cas_ip_cat = 0x7f08015c;
        public static final int cas_ip_config = 0x7f08015d;
        public static final int cas_ip_config_pause = 0x7f08015e;
        public static final int cas_ip_ic_arrow_back = 0x7f08015f;
        public static final int cas_ip_ic_arrow_right = 0x7f080160;
        public static final int cas_ip_ic_circle_close = 0x7f080161;
        public static final int cas_ip_ic_circle_green_check = 0x7f080162;
        public static final int cas_ip_ic_circle_orange_alert = 0x7f080163;
        public static final int cas_ip_ic_circle_red_error = 0x7f080164;
        public static final int cas_ip_ic_click = 0x7f080165;
        public static final int cas_logo_short = 0x7f080166;
        public static final int cas_megaphone = 0x7f080167;
        public static final int cas_protection_data = 0x7f080168;
        public static final int cas_star = 0x7f080169;
    }

    public static final class id {
        private id() {}

        public static final int Adaptive = 0x7f0a0001;
        public static final int Leaderboard728x90 = 0x7f0a0007;
        public static final int MediumRectangle300x250 = 0x7f0a000b;
        public static final int SmartBanner = 0x7f0a0015;
        public static final int Standard320x50 = 0x7f0a0016;
        public static final int cas_bg_card_liner_layout = 0x7f0a00f6;
        public static final int cas_consent_accept = 0x7f0a00f7;
        public static final int cas_consent_agrees = 0x7f0a00f8;
        public static final int cas_consent_body = 0x7f0a00f9;
        public static final int cas_consent_decline = 0x7f0a00fa;
        public static final int cas_consent_logo = 0x7f0a00fb;
        public static final int cas_container = 0x7f0a00fc;
        public static final int cas_image_loader_call_tag = 0x7f0a00fe;
        public static final int cas_ip_back = 0x7f0a00ff;
        public static final int cas_ip_background = 0x7f0a0100;
        public static final int cas_ip_bg_card_layout = 0x7f0a0101;
        public static final int cas_ip_check_integrated = 0x7f0a0102;
        public static final int cas_ip_close = 0x7f0a0103;
        public static final int cas_ip_container_header = 0x7f0a0104;
        public static final int cas_ip_content = 0x7f0a0105;
        public static final int cas_ip_displaying_test_ad = 0x7f0a0106;
        public static final int cas_ip_logo = 0x7f0a0107;
        public static final int cas_ip_main_title = 0x7f0a0108;
        public static final int cas_ip_nice_job = 0x7f0a0109;
        public static final int cas_ip_root = 0x7f0a010a;
        public static final int cas_native_ad_badge = 0x7f0a010b;
        public static final int cas_native_ad_choices = 0x7f0a010c;
        public static final int cas_native_advertiser = 0x7f0a010d;
        public static final int cas_native_body = 0x7f0a010e;
        public static final int cas_native_body_divider = 0x7f0a010f;
        public static final int cas_native_cta = 0x7f0a0110;
        public static final int cas_native_headline = 0x7f0a0111;
        public static final int cas_native_icon = 0x7f0a0112;
        public static final int cas_native_icon_and_text_layout = 0x7f0a0113;
        public static final int cas_native_media_content = 0x7f0a0114;
        public static final int cas_native_price = 0x7f0a0115;
        public static final int cas_native_rating = 0x7f0a0116;
        public static final int cas_native_reviews = 0x7f0a0117;
        public static final int cas_native_store = 0x7f0a0118;
        public static final int container = 0x7f0a0134;
        public static final int coordinator = 0x7f0a013b;
        public static final int touch_outside = 0x7f0a04f9;
    }

    public static final class layout {
        private layout() {}

        public static final int cas_consent_layout = 0x7f0d00d9;
        public static final int cas_design_bottom_sheet_dialog = 0x7f0d00da;
        public static final int cas_ip_activity = 0x7f0d00de;
        public static final int cas_ip_fragment_main = 0x7f0d00df;
        public static final int cas_native_ad_banner_view = 0x7f0d00e0;
        public static final int cas_native_ad_fullscreen_landscape = 0x7f0d00e1;
        public static final int cas_native_ad_fullscreen_portrait = 0x7f0d00e2;
        public static final int cas_native_ad_info_line = 0x7f0d00e3;
        public static final int cas_native_ad_mrec_view = 0x7f0d00e4;
        public static final int cas_native_ad_small_view = 0x7f0d00e5;
        public static final int cas_powered_mark = 0x7f0d00e6;
    }

    public static final class raw {
        private raw() {}

        public static final int cas_keep = 0x7f120001;
    }

    public static final class string {
        private string() {}

        public static final int cas_ad_close_btn = 0x7f130074;
        public static final int cas_ad_open_btn = 0x7f130075;
        public static final int cas_consent_accept = 0x7f130076;
        public static final int cas_consent_agree_title = 0x7f130077;
        public static final int cas_consent_decline = 0x7f130078;
        public static final int cas_consent_decline_description = 0x7f130079;
        public static final int cas_consent_do_not_sell = 0x7f13007a;
        public static final int cas_consent_headline = 0x7f13007b;
    }

    public static final class style {
        private style() {}

        public static final int CASOptOutEdgeToEdgeActivityTheme = 0x7f140125;
        public static final int VelvoVikDivider = 0x7f14012a;
        public static final int com_velvovik_Borderless = 0x7f1404df;
        public static final int com_velvovik_ButtonBar = 0x7f1404e0;
        public static final int com_velvovik_Dialog = 0x7f1404e1;
        public static final int com_velvovik_DialogWindowTitle = 0x7f1404e2;
        public static final int com_velvovik_DialogWindowTitleBackground = 0x7f1404e3;
        public static final int com_velvovik_nativeAds_AutoScrollingTextView = 0x7f1404e4;
        public static final int com_velvovik_nativeAds_AutoScrollingTextView_Title =
                0x7f1404e5;
    }

    public static final class styleable {
        private styleable() {}

        public static final int CASBannerView_bannerSize = 0;
        public static final int[] CASBannerView = {0x7f04006f};
        public static final int CASMediaView_maxHeight = 0;
        public static final int CASMediaView_maxWidth = 1;
        public static final int[] CASMediaView = {0x7f04034f, 0x7f040354};
    }
}
