package com.google.android.gms.identity;

public final class R {

    public static final class string {
        public static final int accept = 2131165475;
        public static final int auth_google_play_services_client_facebook_display_name = 2131165477;
        public static final int auth_google_play_services_client_google_display_name = 2131165478;
        public static final int common_google_play_services_api_unavailable_text = 2131165220;
        public static final int common_google_play_services_enable_button = 2131165221;
        public static final int common_google_play_services_enable_text = 2131165222;
        public static final int common_google_play_services_enable_title = 2131165223;
        public static final int common_google_play_services_install_button = 2131165224;
        public static final int common_google_play_services_install_text_phone = 2131165225;
        public static final int common_google_play_services_install_text_tablet = 2131165226;
        public static final int common_google_play_services_install_title = 2131165227;
        public static final int common_google_play_services_invalid_account_text = 2131165228;
        public static final int common_google_play_services_invalid_account_title = 2131165229;
        public static final int common_google_play_services_network_error_text = 2131165230;
        public static final int common_google_play_services_network_error_title = 2131165231;
        public static final int common_google_play_services_notification_ticker = 2131165232;
        public static final int common_google_play_services_restricted_profile_text = 2131165233;
        public static final int common_google_play_services_restricted_profile_title = 2131165234;
        public static final int common_google_play_services_sign_in_failed_text = 2131165235;
        public static final int common_google_play_services_sign_in_failed_title = 2131165236;
        public static final int common_google_play_services_unknown_issue = 2131165237;
        public static final int common_google_play_services_unsupported_text = 2131165238;
        public static final int common_google_play_services_unsupported_title = 2131165239;
        public static final int common_google_play_services_update_button = 2131165240;
        public static final int common_google_play_services_update_text = 2131165241;
        public static final int common_google_play_services_update_title = 2131165242;
        public static final int common_google_play_services_updating_text = 2131165243;
        public static final int common_google_play_services_updating_title = 2131165244;
        public static final int common_google_play_services_wear_update_text = 2131165245;
        public static final int common_open_on_phone = 2131165246;
        public static final int common_signin_button_text = 2131165247;
        public static final int common_signin_button_text_long = 2131165248;
        public static final int create_calendar_message = 2131165502;
        public static final int create_calendar_title = 2131165503;
        public static final int decline = 2131165505;
        public static final int store_picture_message = 2131165591;
        public static final int store_picture_title = 2131165592;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = new int[] {
            2130772001, 2130772002, 2130772003
        };
        public static final int AdsAttrs_adSize = 0x0;
        public static final int AdsAttrs_adSizes = 0x1;
        public static final int AdsAttrs_adUnitId = 0x2;
        public static final int[] LoadingImageView = new int[] {
            2130772153, 2130772154, 2130772155
        };
        public static final int LoadingImageView_circleCrop = 0x2;
        public static final int LoadingImageView_imageAspectRatio = 0x1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0x0;
        public static final int[] SignInButton = new int[] {
            2130772177, 2130772178, 2130772179
        };
        public static final int SignInButton_buttonSize = 0x0;
        public static final int SignInButton_colorScheme = 0x1;
        public static final int SignInButton_scopeUris = 0x2;
    }

    public static final class attr {
        public static final int adSize = 2130772001;
        public static final int adSizes = 2130772002;
        public static final int adUnitId = 2130772003;
        public static final int buttonSize = 2130772177;
        public static final int circleCrop = 2130772155;
        public static final int colorScheme = 2130772178;
        public static final int imageAspectRatio = 2130772154;
        public static final int imageAspectRatioAdjust = 2130772153;
        public static final int scopeUris = 2130772179;
    }

    public static final class dimen {
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131296528;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099678;
    }

    public static final class layout {
    }

    public static final class integer {
        public static final int google_play_services_version = 2131623939;
    }

    public static final class id {
        public static final int adjust_height = 2131558499;
        public static final int adjust_width = 2131558500;
        public static final int auto = 2131558509;
        public static final int dark = 2131558510;
        public static final int icon_only = 2131558506;
        public static final int light = 2131558511;
        public static final int none = 2131558484;
        public static final int normal = 2131558480;
        public static final int standard = 2131558507;
        public static final int wide = 2131558508;
        public static final int wrap_content = 2131558495;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837712;
        public static final int common_google_signin_btn_icon_dark = 2130837713;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837714;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837715;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837716;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837717;
        public static final int common_google_signin_btn_icon_light = 2130837718;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837719;
        public static final int common_google_signin_btn_icon_light_focused = 2130837720;
        public static final int common_google_signin_btn_icon_light_normal = 2130837721;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837722;
        public static final int common_google_signin_btn_text_dark = 2130837723;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837724;
        public static final int common_google_signin_btn_text_dark_focused = 2130837725;
        public static final int common_google_signin_btn_text_dark_normal = 2130837726;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837727;
        public static final int common_google_signin_btn_text_light = 2130837728;
        public static final int common_google_signin_btn_text_light_disabled = 2130837729;
        public static final int common_google_signin_btn_text_light_focused = 2130837730;
        public static final int common_google_signin_btn_text_light_normal = 2130837731;
        public static final int common_google_signin_btn_text_light_pressed = 2130837732;
        public static final int common_ic_googleplayservices = 2130837733;
        public static final int common_plus_signin_btn_icon_dark = 2130837734;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837735;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837736;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837737;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837738;
        public static final int common_plus_signin_btn_icon_light = 2130837739;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837740;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837741;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837742;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837743;
        public static final int common_plus_signin_btn_text_dark = 2130837744;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837745;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837746;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837747;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837748;
        public static final int common_plus_signin_btn_text_light = 2130837749;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837750;
        public static final int common_plus_signin_btn_text_light_focused = 2130837751;
        public static final int common_plus_signin_btn_text_light_normal = 2130837752;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837753;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131492910;
        public static final int common_google_signin_btn_text_dark = 2131492998;
        public static final int common_google_signin_btn_text_dark_default = 2131492911;
        public static final int common_google_signin_btn_text_dark_disabled = 2131492912;
        public static final int common_google_signin_btn_text_dark_focused = 2131492913;
        public static final int common_google_signin_btn_text_dark_pressed = 2131492914;
        public static final int common_google_signin_btn_text_light = 2131492999;
        public static final int common_google_signin_btn_text_light_default = 2131492915;
        public static final int common_google_signin_btn_text_light_disabled = 2131492916;
        public static final int common_google_signin_btn_text_light_focused = 2131492917;
        public static final int common_google_signin_btn_text_light_pressed = 2131492918;
        public static final int common_plus_signin_btn_text_dark = 2131493000;
        public static final int common_plus_signin_btn_text_dark_default = 2131492919;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131492920;
        public static final int common_plus_signin_btn_text_dark_focused = 2131492921;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131492922;
        public static final int common_plus_signin_btn_text_light = 2131493001;
        public static final int common_plus_signin_btn_text_light_default = 2131492923;
        public static final int common_plus_signin_btn_text_light_disabled = 2131492924;
        public static final int common_plus_signin_btn_text_light_focused = 2131492925;
        public static final int common_plus_signin_btn_text_light_pressed = 2131492926;
        public static final int wallet_bright_foreground_disabled_holo_light = 2131492975;
    }
}
