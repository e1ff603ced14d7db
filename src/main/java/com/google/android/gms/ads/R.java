package com.google.android.gms.ads;

public final class R {

	public static final class attr {
		public static final int adSize = 0x7f010022;
		public static final int adSizes = 0x7f010023;
		public static final int adUnitId = 0x7f010024;
		public static final int ambientEnabled = 0x7f01004c;
		public static final int cameraBearing = 0x7f01003d;
		public static final int cameraTargetLat = 0x7f01003e;
		public static final int cameraTargetLng = 0x7f01003f;
		public static final int cameraTilt = 0x7f010040;
		public static final int cameraZoom = 0x7f010041;
		public static final int circleCrop = 0x7f01003b;
		public static final int imageAspectRatio = 0x7f01003a;
		public static final int imageAspectRatioAdjust = 0x7f010039;
		public static final int liteMode = 0x7f010042;
		public static final int mapType = 0x7f01003c;
		public static final int uiCompass = 0x7f010043;
		public static final int uiMapToolbar = 0x7f01004b;
		public static final int uiRotateGestures = 0x7f010044;
		public static final int uiScrollGestures = 0x7f010045;
		public static final int uiTiltGestures = 0x7f010046;
		public static final int uiZoomControls = 0x7f010047;
		public static final int uiZoomGestures = 0x7f010048;
		public static final int useViewLifecycle = 0x7f010049;
		public static final int zOrderOnTop = 0x7f01004a;
	}

	public static final class color {
		public static final int common_action_bar_splitter = 0x7f0e0016;
		public static final int common_signin_btn_dark_text_default = 0x7f0e0017;
		public static final int common_signin_btn_dark_text_disabled = 0x7f0e0018;
		public static final int common_signin_btn_dark_text_focused = 0x7f0e0019;
		public static final int common_signin_btn_dark_text_pressed = 0x7f0e001a;
		public static final int common_signin_btn_default_background = 0x7f0e001b;
		public static final int common_signin_btn_light_text_default = 0x7f0e001c;
		public static final int common_signin_btn_light_text_disabled = 0x7f0e001d;
		public static final int common_signin_btn_light_text_focused = 0x7f0e001e;
		public static final int common_signin_btn_light_text_pressed = 0x7f0e001f;
		public static final int common_signin_btn_text_dark = 0x7f0e0064;
		public static final int common_signin_btn_text_light = 0x7f0e0065;
	}

	public static final class drawable {
		public static final int common_full_open_on_phone = 0x7f020078;
		public static final int common_ic_googleplayservices = 0x7f020079;
		public static final int common_signin_btn_icon_dark = 0x7f02007a;
		public static final int common_signin_btn_icon_disabled_dark = 0x7f02007b;
		public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f02007c;
		public static final int common_signin_btn_icon_disabled_focus_light = 0x7f02007d;
		public static final int common_signin_btn_icon_disabled_light = 0x7f02007e;
		public static final int common_signin_btn_icon_focus_dark = 0x7f02007f;
		public static final int common_signin_btn_icon_focus_light = 0x7f020080;
		public static final int common_signin_btn_icon_light = 0x7f020081;
		public static final int common_signin_btn_icon_normal_dark = 0x7f020082;
		public static final int common_signin_btn_icon_normal_light = 0x7f020083;
		public static final int common_signin_btn_icon_pressed_dark = 0x7f020084;
		public static final int common_signin_btn_icon_pressed_light = 0x7f020085;
		public static final int common_signin_btn_text_dark = 0x7f020086;
		public static final int common_signin_btn_text_disabled_dark = 0x7f020087;
		public static final int common_signin_btn_text_disabled_focus_dark = 0x7f020088;
		public static final int common_signin_btn_text_disabled_focus_light = 0x7f020089;
		public static final int common_signin_btn_text_disabled_light = 0x7f02008a;
		public static final int common_signin_btn_text_focus_dark = 0x7f02008b;
		public static final int common_signin_btn_text_focus_light = 0x7f02008c;
		public static final int common_signin_btn_text_light = 0x7f02008d;
		public static final int common_signin_btn_text_normal_dark = 0x7f02008e;
		public static final int common_signin_btn_text_normal_light = 0x7f02008f;
		public static final int common_signin_btn_text_pressed_dark = 0x7f020090;
		public static final int common_signin_btn_text_pressed_light = 0x7f020091;
		public static final int powered_by_google_dark = 0x7f0200ca;
		public static final int powered_by_google_light = 0x7f0200cb;
	}

	public static final class id {
		public static final int adjust_height = 0x7f10001c;
		public static final int adjust_width = 0x7f10001d;
		public static final int hybrid = 0x7f10001e;
		public static final int none = 0x7f10000f;
		public static final int normal = 0x7f10000b;
		public static final int satellite = 0x7f10001f;
		public static final int terrain = 0x7f100020;
		public static final int wrap_content = 0x7f100026;
	}

	public static final class integer {
		public static final int google_play_services_version = 0x7f0c000e;
	}

	public static final class raw {
		public static final int gtm_analytics = 0x7f070000;
	}

	public static final class string {
		public static final int accept = 0x7f080094;
		public static final int auth_google_play_services_client_facebook_display_name = 0x7f080096;
		public static final int auth_google_play_services_client_google_display_name = 0x7f080097;
		public static final int common_android_wear_notification_needs_update_text = 0x7f080012;
		public static final int common_android_wear_update_text = 0x7f080013;
		public static final int common_android_wear_update_title = 0x7f080014;
		public static final int common_google_play_services_api_unavailable_text = 0x7f080015;
		public static final int common_google_play_services_enable_button = 0x7f080016;
		public static final int common_google_play_services_enable_text = 0x7f080017;
		public static final int common_google_play_services_enable_title = 0x7f080018;
		public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f080019;
		public static final int common_google_play_services_install_button = 0x7f08001a;
		public static final int common_google_play_services_install_text_phone = 0x7f08001b;
		public static final int common_google_play_services_install_text_tablet = 0x7f08001c;
		public static final int common_google_play_services_install_title = 0x7f08001d;
		public static final int common_google_play_services_invalid_account_text = 0x7f08001e;
		public static final int common_google_play_services_invalid_account_title = 0x7f08001f;
		public static final int common_google_play_services_needs_enabling_title = 0x7f080020;
		public static final int common_google_play_services_network_error_text = 0x7f080021;
		public static final int common_google_play_services_network_error_title = 0x7f080022;
		public static final int common_google_play_services_notification_needs_update_title = 0x7f080023;
		public static final int common_google_play_services_notification_ticker = 0x7f080024;
		public static final int common_google_play_services_sign_in_failed_text = 0x7f080025;
		public static final int common_google_play_services_sign_in_failed_title = 0x7f080026;
		public static final int common_google_play_services_unknown_issue = 0x7f080027;
		public static final int common_google_play_services_unsupported_text = 0x7f080028;
		public static final int common_google_play_services_unsupported_title = 0x7f080029;
		public static final int common_google_play_services_update_button = 0x7f08002a;
		public static final int common_google_play_services_update_text = 0x7f08002b;
		public static final int common_google_play_services_update_title = 0x7f08002c;
		public static final int common_google_play_services_updating_text = 0x7f08002d;
		public static final int common_google_play_services_updating_title = 0x7f08002e;
		public static final int common_open_on_phone = 0x7f08002f;
		public static final int common_signin_button_text = 0x7f080099;
		public static final int common_signin_button_text_long = 0x7f08009a;
		public static final int create_calendar_message = 0x7f08009b;
		public static final int create_calendar_title = 0x7f08009c;
		public static final int decline = 0x7f08009d;
		public static final int store_picture_message = 0x7f08009f;
		public static final int store_picture_title = 0x7f0800a0;
	}

	public static final class style {
		public static final int Theme_IAPTheme = 0x7f0a010d;
	}

	public static final class styleable {
		public static final int[] AdsAttrs = {0x7f010022, 0x7f010023, 0x7f010024};
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		public static final int[] LoadingImageView = {0x7f010039, 0x7f01003a, 0x7f01003b};
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int[] MapAttrs = {0x7f01003c, 0x7f01003d, 0x7f01003e,
				0x7f01003f, 0x7f010040, 0x7f010041, 0x7f010042, 0x7f010043,
				0x7f010044, 0x7f010045, 0x7f010046, 0x7f010047, 0x7f010048,
				0x7f010049, 0x7f01004a, 0x7f01004b, 0x7f01004c};
		public static final int MapAttrs_ambientEnabled = 16;
		public static final int MapAttrs_cameraBearing = 1;
		public static final int MapAttrs_cameraTargetLat = 2;
		public static final int MapAttrs_cameraTargetLng = 3;
		public static final int MapAttrs_cameraTilt = 4;
		public static final int MapAttrs_cameraZoom = 5;
		public static final int MapAttrs_liteMode = 6;
		public static final int MapAttrs_mapType = 0;
		public static final int MapAttrs_uiCompass = 7;
		public static final int MapAttrs_uiMapToolbar = 15;
		public static final int MapAttrs_uiRotateGestures = 8;
		public static final int MapAttrs_uiScrollGestures = 9;
		public static final int MapAttrs_uiTiltGestures = 10;
		public static final int MapAttrs_uiZoomControls = 11;
		public static final int MapAttrs_uiZoomGestures = 12;
		public static final int MapAttrs_useViewLifecycle = 13;
		public static final int MapAttrs_zOrderOnTop = 14;
	}
}
