package com.obvovel.cruisechefs;

public final class R {

	private R()
	{
	}

	public static final class drawable
	{
		private drawable()
		{
		}

		public static int ic_close = 2131230958;
		public static int ic_home = 2131230959;
		public static int cadpa = 2131230869;
		public static int ic_stat_notify = 2131230960;
		public static int offer_expiring = 2131231151;
		public static int newbie = 2131231138;
		public static int quest_unclaimed = 2131231155;
		public static int daily_reward = 2131230912;
		public static int logo = 2131230972;
	}

	public static final class id
	{
		private id()
		{
		}

		public static int button_close = 2131296397;
		public static int button_home = 2131296398;
		public static int webview_layout = 2131296995;
		public static int webview = 2131296994;
		public static int activityRoot = 2131296330;
		public static int webview_twitter = 2131296997;
	}

	public static final class layout
	{
		private layout()
		{
		}

		public static int webview_layout = 2131493045;
		public static int webview = 2131493044;
		public static int twitter_layout = 2131493043;
	}

	public static final class mipmap
	{
		private mipmap()
		{
		}
		public static int ic_launcher_round = 2131623939;
		public static int ic_launcher = 2131623936;
		public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
    }

	public static final class string
	{
		private string()
		{
		}

		public static int app_name = 2131755038;
		public static int access_coarse_location = 2131755036;
		public static int write_external_storage = 2131755461;
		public static int button_continue = 2131755091;
		public static int gcs_notification_channel_name = 2131755181;
		public static int gcs_notification_channel_description = 2131755180;
		public static int permission_request_title = 2131755286;

		public static int app_updater_title_up_to_date = 2131755075;
		public static int app_updater_title_update_available = 2131755076;
		public static int app_updater_title_confirm_update = 2131755074;
		public static int app_updater_title_update_canceled = 2131755077;
		public static int app_updater_title_update_failed = 2131755078;
		public static int app_updater_btn_cancel = 2131755039;
		public static int app_updater_btn_later = 2131755041;
		public static int app_updater_btn_update = 2131755043;
		public static int app_updater_btn_download = 2131755040;
		public static int app_updater_msg_new_version_update_now = 2131755071;
		public static int app_updater_msg_new_version_named_update_now = 2131755070;
		public static int app_updater_msg_confirm_size = 2131755062;
		public static int app_updater_msg_install_permission_denied = 2131755066;
		public static int app_updater_size_unknown = 2131755073;
		public static int app_updater_msg_installer_start_failed = 2131755068;
		public static int app_updater_msg_already_latest = 2131755060;
		public static int app_updater_msg_apk_missing = 2131755061;
		public static int app_updater_msg_download_manager_unavailable = 2131755063;
		public static int app_updater_msg_download_not_complete = 2131755064;
		public static int app_updater_msg_download_start_failed = 2131755065;
		public static int app_updater_msg_installer_no_result = 2131755067;
		public static int app_updater_msg_installer_ui_unavailable = 2131755069;
		public static int app_updater_msg_open_installer_failed = 2131755072;
		public static int app_updater_install_preparing = 2131755059;

		public static int app_updater_btn_ok = 2131755042;
		public static int app_updater_error_aborted = 2131755051;
		public static int app_updater_error_blocked = 2131755052;
		public static int app_updater_error_conflict = 2131755053;
		public static int app_updater_error_incompatible = 2131755054;
		public static int app_updater_error_invalid = 2131755055;
		public static int app_updater_error_storage = 2131755057;
		public static int app_updater_error_raw = 2131755056;
		public static int app_updater_error_unknown = 2131755058;
		public static int app_updater_download_notification_desc = 2131755045;
		public static int app_updater_download_starting = 2131755048;
		public static int app_updater_download_progress = 2131755047;
		public static int app_updater_download_paused = 2131755046;
		public static int app_updater_download_failed = 2131755044;
		public static int app_updater_download_title = 2131755049;
		public static int app_updater_downloaded = 2131755050;

		// Other
		public static int gcm_defaultSenderId = 2131755179;
		public static int google_api_key = 2131755182;
		public static int google_crash_reporting_api_key = 2131755184;
		public static int google_storage_bucket = 2131755187;
		public static int project_id = 2131755289;
		public static int google_app_id = 2131755183;
		public static int google_server_client_id = 2131755186;
		public static int google_play_games_app_id = 2131755185;
		public static int com_google_firebase_crashlytics_mapping_file_id = 2131755102;
	}

	public static final class style
	{

		private style()
		{
		}

		public static int ObvovelIdViewCustomTheme = 2131820729;

		public static int ObvovelShopActivityCustomTheme = 2131820730;
	}

	public static final class array
	{

		private array()
		{
		}

		public static int com_google_firebase_crashlytics_build_ids_arch = 2130903040;
		public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903041;
		public static int com_google_firebase_crashlytics_build_ids_lib = 2130903042;
	}

	public static final class raw
	{

		private raw()
		{
		}

		public static int taku_keep = 2131689481;
	}

	public static final class xml
	{
		private xml()
		{
		}

		public static int anythink_bk_gdt_file_path = 2131951616;
		public static int anythink_bk_tt_file_path = 2131951617;
		public static int file_paths = 2131951619;
		public static int network_security_config = 2131951622;
	}
}
