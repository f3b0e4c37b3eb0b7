package com.wellevex.hwid;

public final class R {
    public static final class xml {
        public static final int file_provider_paths = 2131558400;
        public static final int network_security_config = 2131558401;
        public static final int nfc_tech_filter = 2131558402;
    }

    public static final class style {
        public static final int BaseUnityTheme = 2131427328;
        public static final int ButtonBackground = 2131427329;
        public static final int NotificationText = 2131427330;
        public static final int NotificationTextSecondary = 2131427331;
        public static final int NotificationTextShadow = 2131427332;
        public static final int NotificationTitle = 2131427333;
        public static final int TextAppearance_Compat_Notification = 2131427334;
        public static final int TextAppearance_Compat_Notification_Info = 2131427335;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131427336;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131427337;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131427338;
        public static final int TextAppearance_Compat_Notification_Media = 2131427339;
        public static final int TextAppearance_Compat_Notification_Time = 2131427340;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131427341;
        public static final int TextAppearance_Compat_Notification_Title = 2131427342;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131427343;
        public static final int Theme_Transparent = 2131427344;
        public static final int UnityThemeSelector = 2131427345;
        public static final int UnityThemeSelector_Translucent = 2131427346;
        public static final int Widget_Compat_NotificationActionContainer = 2131427347;
        public static final int Widget_Compat_NotificationActionText = 2131427348;
    }

    public static final class string {
        public static final int app_name = 2131361792;
        public static final int dfu_action_abort = 2131361793;
        public static final int dfu_channel_description = 2131361794;
        public static final int dfu_channel_name = 2131361795;
        public static final int dfu_service_title = 2131361796;
        public static final int dfu_status_aborted = 2131361797;
        public static final int dfu_status_aborted_msg = 2131361798;
        public static final int dfu_status_aborting = 2131361799;
        public static final int dfu_status_completed = 2131361800;
        public static final int dfu_status_completed_msg = 2131361801;
        public static final int dfu_status_connecting = 2131361802;
        public static final int dfu_status_connecting_msg = 2131361803;
        public static final int dfu_status_disconnecting = 2131361804;
        public static final int dfu_status_disconnecting_msg = 2131361805;
        public static final int dfu_status_error = 2131361806;
        public static final int dfu_status_error_msg = 2131361807;
        public static final int dfu_status_foreground_content = 2131361808;
        public static final int dfu_status_foreground_title = 2131361809;
        public static final int dfu_status_initializing = 2131361810;
        public static final int dfu_status_starting = 2131361811;
        public static final int dfu_status_starting_msg = 2131361812;
        public static final int dfu_status_switching_to_dfu = 2131361813;
        public static final int dfu_status_switching_to_dfu_msg = 2131361814;
        public static final int dfu_status_uploading = 2131361815;
        public static final int dfu_status_uploading_msg = 2131361816;
        public static final int dfu_status_uploading_part = 2131361817;
        public static final int dfu_status_validating = 2131361818;
        public static final int dfu_status_validating_msg = 2131361819;
        public static final int dfu_unknown_name = 2131361820;
        public static final int game_view_content_description = 2131361821;
        public static final int kilobytes_per_second = 2131361822;
        public static final int notification_download_complete = 2131361823;
        public static final int notification_download_failed = 2131361824;
        public static final int state_completed = 2131361825;
        public static final int state_connecting = 2131361826;
        public static final int state_downloading = 2131361827;
        public static final int state_failed = 2131361828;
        public static final int state_failed_cancelled = 2131361829;
        public static final int state_failed_fetching_url = 2131361830;
        public static final int state_failed_sdcard_full = 2131361831;
        public static final int state_failed_unlicensed = 2131361832;
        public static final int state_fetching_url = 2131361833;
        public static final int state_idle = 2131361834;
        public static final int state_paused_by_request = 2131361835;
        public static final int state_paused_network_setup_failure = 2131361836;
        public static final int state_paused_network_unavailable = 2131361837;
        public static final int state_paused_roaming = 2131361838;
        public static final int state_paused_sdcard_unavailable = 2131361839;
        public static final int state_paused_wifi_disabled = 2131361840;
        public static final int state_paused_wifi_unavailable = 2131361841;
        public static final int state_unknown = 2131361842;
        public static final int status_bar_notification_info_overflow = 2131361843;
        public static final int text_button_cancel = 2131361844;
        public static final int text_button_cancel_verify = 2131361845;
        public static final int text_button_pause = 2131361846;
        public static final int text_button_resume = 2131361847;
        public static final int text_button_resume_cellular = 2131361848;
        public static final int text_button_wifi_settings = 2131361849;
        public static final int text_paused_cellular = 2131361850;
        public static final int text_paused_cellular_2 = 2131361851;
        public static final int text_validation_complete = 2131361852;
        public static final int text_validation_failed = 2131361853;
        public static final int text_verifying_download = 2131361854;
        public static final int time_remaining = 2131361855;
        public static final int time_remaining_notification = 2131361856;
    }

    public static final class mipmap {
        public static final int app_icon = 2131296256;
        public static final int app_icon_round = 2131296257;
        public static final int ic_launcher_background = 2131296258;
        public static final int ic_launcher_foreground = 2131296259;
    }

    public static final class layout {
        public static final int main = 2131230720;
        public static final int notification_action = 2131230721;
        public static final int notification_action_tombstone = 2131230722;
        public static final int notification_media_action = 2131230723;
        public static final int notification_media_cancel_action = 2131230724;
        public static final int notification_template_big_media = 2131230725;
        public static final int notification_template_big_media_custom = 2131230726;
        public static final int notification_template_big_media_narrow = 2131230727;
        public static final int notification_template_big_media_narrow_custom = 2131230728;
        public static final int notification_template_custom_big = 2131230729;
        public static final int notification_template_icon_group = 2131230730;
        public static final int notification_template_lines_media = 2131230731;
        public static final int notification_template_media = 2131230732;
        public static final int notification_template_media_custom = 2131230733;
        public static final int notification_template_part_chronometer = 2131230734;
        public static final int notification_template_part_time = 2131230735;
        public static final int status_bar_ongoing_event_progress_bar = 2131230736;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131165184;
        public static final int status_bar_notification_info_maxnum = 2131165185;
    }

    public static final class id {
        public static final int action0 = 2131099648;
        public static final int action_container = 2131099649;
        public static final int action_divider = 2131099650;
        public static final int action_image = 2131099651;
        public static final int action_text = 2131099652;
        public static final int actions = 2131099653;
        public static final int appIcon = 2131099654;
        public static final int approveCellular = 2131099655;
        public static final int async = 2131099656;
        public static final int blocking = 2131099657;
        public static final int buttonRow = 2131099658;
        public static final int cancelButton = 2131099659;
        public static final int cancel_action = 2131099660;
        public static final int chronometer = 2131099661;
        public static final int description = 2131099662;
        public static final int downloaderDashboard = 2131099663;
        public static final int end_padder = 2131099664;
        public static final int forever = 2131099665;
        public static final int icon = 2131099666;
        public static final int icon_group = 2131099667;
        public static final int info = 2131099668;
        public static final int italic = 2131099669;
        public static final int line1 = 2131099670;
        public static final int line3 = 2131099671;
        public static final int media_actions = 2131099672;
        public static final int normal = 2131099673;
        public static final int notificationLayout = 2131099674;
        public static final int notification_background = 2131099675;
        public static final int notification_main_column = 2131099676;
        public static final int notification_main_column_container = 2131099677;
        public static final int pauseButton = 2131099678;
        public static final int progressAsFraction = 2131099679;
        public static final int progressAsPercentage = 2131099680;
        public static final int progressAverageSpeed = 2131099681;
        public static final int progressBar = 2131099682;
        public static final int progressTimeRemaining = 2131099683;
        public static final int progress_bar = 2131099684;
        public static final int resumeOverCellular = 2131099685;
        public static final int right_icon = 2131099686;
        public static final int right_side = 2131099687;
        public static final int splashImage = 2131099688;
        public static final int statusText = 2131099689;
        public static final int status_bar_latest_event_content = 2131099690;
        public static final int text = 2131099691;
        public static final int text2 = 2131099692;
        public static final int textPausedParagraph1 = 2131099693;
        public static final int textPausedParagraph2 = 2131099694;
        public static final int time = 2131099695;
        public static final int time_remaining = 2131099696;
        public static final int title = 2131099697;
        public static final int unitySurfaceView = 2131099698;
        public static final int wifiSettingsButton = 2131099699;
    }

    public static final class drawable {
        public static final int ic_action_notify_cancel = 2131034112;
        public static final int ic_stat_notify_dfu = 2131034113;
        public static final int notification_action_background = 2131034114;
        public static final int notification_bg = 2131034115;
        public static final int notification_bg_low = 2131034116;
        public static final int notification_bg_low_normal = 2131034117;
        public static final int notification_bg_low_pressed = 2131034118;
        public static final int notification_bg_normal = 2131034119;
        public static final int notification_bg_normal_pressed = 2131034120;
        public static final int notification_icon_background = 2131034121;
        public static final int notification_template_icon_bg = 2131034122;
        public static final int notification_template_icon_low_bg = 2131034123;
        public static final int notification_tile_bg = 2131034124;
        public static final int notify_panel_notification_icon_bg = 2131034125;
        public static final int unity_static_splash = 2131034126;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2130968576;
        public static final int compat_button_inset_vertical_material = 2130968577;
        public static final int compat_button_padding_horizontal_material = 2130968578;
        public static final int compat_button_padding_vertical_material = 2130968579;
        public static final int compat_control_corner_material = 2130968580;
        public static final int notification_action_icon_size = 2130968581;
        public static final int notification_action_text_size = 2130968582;
        public static final int notification_big_circle_margin = 2130968583;
        public static final int notification_content_margin_start = 2130968584;
        public static final int notification_large_icon_height = 2130968585;
        public static final int notification_large_icon_width = 2130968586;
        public static final int notification_main_column_padding_top = 2130968587;
        public static final int notification_media_narrow_margin = 2130968588;
        public static final int notification_right_icon_size = 2130968589;
        public static final int notification_right_side_padding_top = 2130968590;
        public static final int notification_small_icon_background_padding = 2130968591;
        public static final int notification_small_icon_size_as_large = 2130968592;
        public static final int notification_subtext_size = 2130968593;
        public static final int notification_top_pad = 2130968594;
        public static final int notification_top_pad_large_text = 2130968595;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130903040;
        public static final int notification_icon_bg_color = 2130903041;
        public static final int notification_material_background_media_default_color = 2130903042;
        public static final int primary_text_default_material_dark = 2130903043;
        public static final int ripple_material_light = 2130903044;
        public static final int secondary_text_default_material_dark = 2130903045;
        public static final int secondary_text_default_material_light = 2130903046;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130837504;
    }

    public static final class attr {
        public static final int font = 2130771968;
        public static final int fontProviderAuthority = 2130771969;
        public static final int fontProviderCerts = 2130771970;
        public static final int fontProviderFetchStrategy = 2130771971;
        public static final int fontProviderFetchTimeout = 2130771972;
        public static final int fontProviderPackage = 2130771973;
        public static final int fontProviderQuery = 2130771974;
        public static final int fontStyle = 2130771975;
        public static final int fontWeight = 2130771976;
    }

    public static final class styleable {
        public static final int[] FontFamily = { 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974 };
        public static final int[] FontFamilyFont = { 2130771968, 2130771975, 2130771976 };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
    }
}
