package com.dallenia.mnd;

public final class R {

    public static final class array {
        public static final int smsi_mnd_o_s_license_list = 2131296256;
        public static final int smsi_mnd_wispr_bytes = 2131296257;
        public static final int smsi_policy_bytes = 2131296258;
    }

    public static final class attr {
        public static final int buttonSize = 2130771971;
        public static final int circleCrop = 2130771970;
        public static final int colorScheme = 2130771972;
        public static final int imageAspectRatio = 2130771969;
        public static final int imageAspectRatioAdjust = 2130771968;
        public static final int scopeUris = 2130771973;
    }

    public static final class bool {
        public static final int large_layout = 2131165184;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131361802;
        public static final int common_google_signin_btn_text_dark_default = 2131361792;
        public static final int common_google_signin_btn_text_dark_disabled = 2131361793;
        public static final int common_google_signin_btn_text_dark_focused = 2131361794;
        public static final int common_google_signin_btn_text_dark_pressed = 2131361795;
        public static final int common_google_signin_btn_text_light = 2131361803;
        public static final int common_google_signin_btn_text_light_default = 2131361796;
        public static final int common_google_signin_btn_text_light_disabled = 2131361797;
        public static final int common_google_signin_btn_text_light_focused = 2131361798;
        public static final int common_google_signin_btn_text_light_pressed = 2131361799;
        public static final int common_google_signin_btn_tint = 2131361804;
        public static final int permission_bg = 2131361800;
        public static final int permission_icon = 2131361801;
    }

    public static final class drawable {
        public static final int background = 2130837504;
        public static final int btn_default_disabled_focused_holo_dark = 2130837505;
        public static final int btn_default_disabled_holo_dark = 2130837506;
        public static final int btn_default_focused_holo_dark = 2130837507;
        public static final int btn_default_holo_dark = 2130837508;
        public static final int btn_default_normal_holo_dark = 2130837509;
        public static final int btn_default_pressed_holo = 2130837510;
        public static final int btn_default_pressed_holo_dark = 2130837511;
        public static final int common_full_open_on_phone = 2130837512;
        public static final int common_google_signin_btn_icon_dark = 2130837513;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837514;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837515;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837516;
        public static final int common_google_signin_btn_icon_disabled = 2130837517;
        public static final int common_google_signin_btn_icon_light = 2130837518;
        public static final int common_google_signin_btn_icon_light_focused = 2130837519;
        public static final int common_google_signin_btn_icon_light_normal = 2130837520;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837521;
        public static final int common_google_signin_btn_text_dark = 2130837522;
        public static final int common_google_signin_btn_text_dark_focused = 2130837523;
        public static final int common_google_signin_btn_text_dark_normal = 2130837524;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837525;
        public static final int common_google_signin_btn_text_disabled = 2130837526;
        public static final int common_google_signin_btn_text_light = 2130837527;
        public static final int common_google_signin_btn_text_light_focused = 2130837528;
        public static final int common_google_signin_btn_text_light_normal = 2130837529;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837530;
        public static final int googleg_disabled_color_18 = 2130837531;
        public static final int googleg_standard_color_18 = 2130837532;
        public static final int smsi_mnd_ic_launcher = 2130837533;
        public static final int smsi_mnd_ic_stat_notification = 2130837534;
        public static final int smsi_mnd_icon = 2130837535;
        public static final int smsi_mnd_stat_wifi_available = 2130837536;
        public static final int smsi_mnd_stat_wifi_available_dialog = 2130837537;
        public static final int wifi = 2130837538;
    }

    public static final class id {
        public static final int adjust_height = 2131492864;
        public static final int adjust_width = 2131492865;
        public static final int auto = 2131492870;
        public static final int automatic_login = 2131492879;
        public static final int bottomButtonSection = 2131492907;
        public static final int dark = 2131492871;
        public static final int emptyView = 2131492873;
        public static final int eulaWebview = 2131492878;
        public static final int icon_only = 2131492867;
        public static final int image = 2131492875;
        public static final int imageLocation = 2131492901;
        public static final int imagePhone = 2131492904;
        public static final int light = 2131492872;
        public static final int none = 2131492866;
        public static final int okButton = 2131492908;
        public static final int smsi_mnd_ScrollView01 = 2131492889;
        public static final int smsi_mnd_TextView01 = 2131492910;
        public static final int smsi_mnd_buttonAccept = 2131492891;
        public static final int smsi_mnd_buttonSettings = 2131492892;
        public static final int smsi_mnd_button_gls_remind_me = 2131492898;
        public static final int smsi_mnd_button_never_remind_me = 2131492913;
        public static final int smsi_mnd_button_remind_me = 2131492912;
        public static final int smsi_mnd_button_view_location_settings = 2131492897;
        public static final int smsi_mnd_button_view_networks = 2131492911;
        public static final int smsi_mnd_layout_root = 2131492895;
        public static final int smsi_mnd_linearLayout1 = 2131492896;
        public static final int smsi_mnd_message = 2131492890;
        public static final int smsi_mnd_parentPanel = 2131492887;
        public static final int smsi_mnd_password_text = 2131492885;
        public static final int smsi_mnd_promotional_msg = 2131492909;
        public static final int smsi_mnd_textView1 = 2131492894;
        public static final int smsi_mnd_title = 2131492888;
        public static final int smsi_mnd_txt_password = 2131492886;
        public static final int smsi_mnd_txt_username = 2131492884;
        public static final int smsi_mnd_username_text = 2131492883;
        public static final int standard = 2131492868;
        public static final int text = 2131492876;
        public static final int textDeviceInfo = 2131492877;
        public static final int textLocation1 = 2131492902;
        public static final int textLocation2 = 2131492903;
        public static final int textPhone1 = 2131492905;
        public static final int textPhone2 = 2131492906;
        public static final int textViewAppVer = 2131492881;
        public static final int textViewOSLicenseList = 2131492882;
        public static final int textView_policyName = 2131492893;
        public static final int text_top1 = 2131492899;
        public static final int text_top2 = 2131492900;
        public static final int toast_layout_root = 2131492874;
        public static final int use_email_automatically = 2131492880;
        public static final int wide = 2131492869;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427328;
    }

    public static final class layout {
        public static final int emptyview = 2130903040;
        public static final int smart_toast_layout = 2130903041;
        public static final int smart_webviewlayout = 2130903042;
        public static final int smsi_mnd_claro_activity_main = 2130903043;
        public static final int smsi_mnd_credentials = 2130903044;
        public static final int smsi_mnd_eula_dialog = 2130903045;
        public static final int smsi_mnd_generic_activity_main = 2130903046;
        public static final int smsi_mnd_generic_alert_dialog = 2130903047;
        public static final int smsi_mnd_gls_alert = 2130903048;
        public static final int smsi_mnd_mnd_settings = 2130903049;
        public static final int smsi_mnd_permissions = 2130903050;
        public static final int smsi_mnd_promotional_msg_dialog = 2130903051;
        public static final int smsi_mnd_settings = 2130903052;
        public static final int smsi_mnd_wifi_alert = 2130903053;
    }

    public static final class raw {
        public static final int p2m_server_trust = 2131034112;
    }

    public static final class string {
        public static final int com_crashlytics_android_build_id = 2131099666;
        public static final int common_google_play_services_enable_button = 2131099648;
        public static final int common_google_play_services_enable_text = 2131099649;
        public static final int common_google_play_services_enable_title = 2131099650;
        public static final int common_google_play_services_install_button = 2131099651;
        public static final int common_google_play_services_install_text = 2131099652;
        public static final int common_google_play_services_install_title = 2131099653;
        public static final int common_google_play_services_notification_ticker = 2131099654;
        public static final int common_google_play_services_unknown_issue = 2131099655;
        public static final int common_google_play_services_unsupported_text = 2131099656;
        public static final int common_google_play_services_update_button = 2131099657;
        public static final int common_google_play_services_update_text = 2131099658;
        public static final int common_google_play_services_update_title = 2131099659;
        public static final int common_google_play_services_updating_text = 2131099660;
        public static final int common_google_play_services_wear_update_text = 2131099661;
        public static final int common_open_on_phone = 2131099662;
        public static final int common_signin_button_text = 2131099663;
        public static final int common_signin_button_text_long = 2131099664;
        public static final int default_web_client_id = 2131099667;
        public static final int fcm_fallback_notification_channel_label = 2131099665;
        public static final int firebase_database_url = 2131099668;
        public static final int gcm_defaultSenderId = 2131099669;
        public static final int google_api_key = 2131099670;
        public static final int google_app_id = 2131099671;
        public static final int google_crash_reporting_api_key = 2131099672;
        public static final int google_storage_bucket = 2131099673;
        public static final int smsi_mnd_EULA_Title = 2131099674;
        public static final int smsi_mnd_EULA_activity_label = 2131099675;
        public static final int smsi_mnd_OK = 2131099676;
        public static final int smsi_mnd_about_activity = 2131099677;
        public static final int smsi_mnd_about_smartspot = 2131099678;
        public static final int smsi_mnd_about_title = 2131099679;
        public static final int smsi_mnd_agree = 2131099680;
        public static final int smsi_mnd_ap_eula_forget_network_cancel = 2131099681;
        public static final int smsi_mnd_ap_eula_forget_network_ok = 2131099682;
        public static final int smsi_mnd_ap_eula_forget_network_text = 2131099683;
        public static final int smsi_mnd_ap_eula_prompt_save_autologin_cancel = 2131099684;
        public static final int smsi_mnd_ap_eula_prompt_save_autologin_ok = 2131099685;
        public static final int smsi_mnd_ap_eula_toast_failed = 2131099686;
        public static final int smsi_mnd_ap_eula_toast_succeeded = 2131099687;
        public static final int smsi_mnd_app_name = 2131099688;
        public static final int smsi_mnd_automatic_ap_login_toast_failed = 2131099689;
        public static final int smsi_mnd_automatic_ap_login_toast_succeeded = 2131099690;
        public static final int smsi_mnd_automatic_ap_login_wifi_connecting = 2131099691;
        public static final int smsi_mnd_cancel = 2131099692;
        public static final int smsi_mnd_captive_portal_remove_button = 2131099693;
        public static final int smsi_mnd_captive_portal_remove_message = 2131099694;
        public static final int smsi_mnd_captive_portal_remove_title = 2131099695;
        public static final int smsi_mnd_clearEulaData = 2131099696;
        public static final int smsi_mnd_clearEulaDataDetails = 2131099697;
        public static final int smsi_mnd_clear_eula_data = 2131099698;
        public static final int smsi_mnd_clear_eula_data_summary = 2131099699;
        public static final int smsi_mnd_customer = 2131099700;
        public static final int smsi_mnd_default_gls_message = 2131099701;
        public static final int smsi_mnd_dialog_button_ok = 2131099702;
        public static final int smsi_mnd_gls_disabled = 2131099703;
        public static final int smsi_mnd_help_activity_title = 2131099704;
        public static final int smsi_mnd_hotspot_detail_activity = 2131099705;
        public static final int smsi_mnd_location_service_disabled_message = 2131099706;
        public static final int smsi_mnd_logging_service_notification_channel_name = 2131099707;
        public static final int smsi_mnd_logging_service_notification_text = 2131099708;
        public static final int smsi_mnd_logging_service_notification_title = 2131099709;
        public static final int smsi_mnd_login = 2131099710;
        public static final int smsi_mnd_login_title = 2131099711;
        public static final int smsi_mnd_mnd_enabled_summary = 2131099712;
        public static final int smsi_mnd_never_remind_me = 2131099713;
        public static final int smsi_mnd_o_s_licenses = 2131099714;
        public static final int smsi_mnd_package_name_generic = 2131099715;
        public static final int smsi_mnd_package_name_sprint = 2131099716;
        public static final int smsi_mnd_password = 2131099717;
        public static final int smsi_mnd_password_hint = 2131099718;
        public static final int smsi_mnd_permission_why_Location1 = 2131099719;
        public static final int smsi_mnd_permission_why_Location2 = 2131099720;
        public static final int smsi_mnd_permission_why_Phone1 = 2131099721;
        public static final int smsi_mnd_permission_why_Phone2 = 2131099722;
        public static final int smsi_mnd_permission_why_title1 = 2131099723;
        public static final int smsi_mnd_permission_why_title2 = 2131099724;
        public static final int smsi_mnd_qos_confirmation_body = 2131099725;
        public static final int smsi_mnd_qos_confirmation_title = 2131099726;
        public static final int smsi_mnd_remind_me = 2131099727;
        public static final int smsi_mnd_selectBestNetwork = 2131099728;
        public static final int smsi_mnd_service_notification_channel_name = 2131099729;
        public static final int smsi_mnd_service_notification_text = 2131099730;
        public static final int smsi_mnd_service_notification_title = 2131099731;
        public static final int smsi_mnd_settings = 2131099732;
        public static final int smsi_mnd_settings_activity = 2131099733;
        public static final int smsi_mnd_settings_logo_description = 2131099734;
        public static final int smsi_mnd_settings_text = 2131099735;
        public static final int smsi_mnd_settings_title = 2131099736;
        public static final int smsi_mnd_textAutomaticLogin = 2131099737;
        public static final int smsi_mnd_textAutomaticLoginEmailUse = 2131099738;
        public static final int smsi_mnd_textAutomaticLoginUse = 2131099739;
        public static final int smsi_mnd_textEmail = 2131099740;
        public static final int smsi_mnd_title_activity_metis_main = 2131099741;
        public static final int smsi_mnd_unable_to_connect = 2131099742;
        public static final int smsi_mnd_user_acceptance = 2131099743;
        public static final int smsi_mnd_userid_hint = 2131099744;
        public static final int smsi_mnd_username = 2131099745;
        public static final int smsi_mnd_view_location_settings = 2131099746;
        public static final int smsi_mnd_view_networks = 2131099747;
        public static final int smsi_mnd_wifi_alert_1 = 2131099748;
        public static final int smsi_mnd_wifi_alert_2_plural = 2131099749;
        public static final int smsi_mnd_wifi_alert_2_singular = 2131099750;
        public static final int smsi_mnd_wifi_alert_3 = 2131099751;
        public static final int smsi_mnd_wifi_available = 2131099752;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230724;
        public static final int Divider1 = 2131230725;
        public static final int Divider2 = 2131230726;
        public static final int Theme_Transparent = 2131230727;
        public static final int Theme_nwd = 2131230721;
        public static final int Theme_nwd_Dialog = 2131230722;
        public static final int Theme_nwd_Light = 2131230723;
        public static final int Theme_nwd_LoginBrowser = 2131230728;
        public static final int Theme_nwd_Translucent = 2131230729;
        public static final int Theme_nwd_Translucent_NoTitleBar = 2131230730;
        public static final int permissionText_big = 2131230731;
        public static final int permissionText_bold = 2131230732;
        public static final int permissionText_reg = 2131230733;
    }

    public static final class xml {
        public static final int file_paths = 2130968576;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {2130771968, 2130771969, 2130771970};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {2130771971, 2130771972, 2130771973};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
