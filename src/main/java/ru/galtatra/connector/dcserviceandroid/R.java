package ru.galtatra.connector.dcserviceandroid;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int day_options = 2130903040; 
        public static final int schedule_options = 2130903041; 
        public static final int week_day_options = 2130903042;

        private array() {
        }
    }

    public static final class color {
        public static final int colorAccent = 2131099692; 
        public static final int colorPrimary = 2131099693; 
        public static final int colorPrimaryDark = 2131099694;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165259; 
        public static final int activity_vertical_margin = 2131165260; 
        public static final int fab_margin = 2131165317;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131230819; 
        public static final int ic_launcher_foreground = 2131230820; 
        public static final int ic_notification = 2131230824;

        private drawable() {
        }
    }

    public static final class id {
        public static final int buttonCancel = 2131296325; 
        public static final int buttonClearCache = 2131296326; 
        public static final int buttonDownload = 2131296327; 
        public static final int buttonDownloadSettings = 2131296328; 
        public static final int buttonDownloadUpdate = 2131296329; 
        public static final int buttonLayout = 2131296330; 
        public static final int buttonSave = 2131296332; 
        public static final int buttonSettingsEmailServer = 2131296333; 
        public static final int buttonUpdateService = 2131296334; 
        public static final int buttonVipPid = 2131296335; 
        public static final int cancelSettingsButton = 2131296336; 
        public static final int dcServiceName = 2131296353; 
        public static final int dcServiceVersion = 2131296354; 
        public static final int editEmailAddress = 2131296366; 
        public static final int editExportLogToEmail = 2131296367; 
        public static final int editFTPAddress = 2131296368; 
        public static final int editPassword = 2131296369; 
        public static final int editSettingsButton = 2131296370; 
        public static final int editSmtpPort = 2131296371; 
        public static final int editSmtpServer = 2131296372; 
        public static final int editTextFTPLogin = 2131296373; 
        public static final int editTextFTPPassword = 2131296374; 
        public static final int editUrl = 2131296375; 
        public static final int et_field = 2131296381; 
        public static final int il_field = 2131296400; 
        public static final int ll_buttons = 2131296413; 
        public static final int rowDay = 2131296443; 
        public static final int rowWeekDay = 2131296444; 
        public static final int saveSettingsButton = 2131296445; 
        public static final int serviceInfo = 2131296467; 
        public static final int settings_main_relativeLayout = 2131296468; 
        public static final int settings_main_scrollView = 2131296469; 
        public static final int settings_main_tableLayout = 2131296470; 
        public static final int spinnerDay = 2131296481; 
        public static final int spinnerEncryption = 2131296482; 
        public static final int spinnerSchedule = 2131296483; 
        public static final int spinnerWeekDay = 2131296484; 
        public static final int spinner_select = 2131296485; 
        public static final int startServiceButton = 2131296494; 
        public static final int stopServiceButton = 2131296496; 
        public static final int textHour = 2131296516; 
        public static final int textMinute = 2131296517; 
        public static final int textViewEmailAddress = 2131296521; 
        public static final int textViewEncryption = 2131296522; 
        public static final int textViewFTPAddress = 2131296523; 
        public static final int textViewFTPLogin = 2131296524; 
        public static final int textViewFTPPassword = 2131296525; 
        public static final int textViewName = 2131296526; 
        public static final int textViewPassword = 2131296527; 
        public static final int textViewSmtpPort = 2131296528; 
        public static final int textViewSmtpServer = 2131296529; 
        public static final int textViewTitle = 2131296530;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_download_vid_pid = 2131492892; 
        public static final int activity_email_settings = 2131492893; 
        public static final int activity_main = 2131492894; 
        public static final int activity_service_settings = 2131492895; 
        public static final int activity_update_settings = 2131492896; 
        public static final int activity_usb_event_receiver = 2131492897; 
        public static final int item_spinner = 2131492913; 
        public static final int item_text_input = 2131492914;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400; 
        public static final int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int ACTION_USB_PERMISSION = 2131623936; 
        public static final int app_name = 2131623977; 
        public static final int app_name_email_settings = 2131623978; 
        public static final int app_version = 2131623979; 
        public static final int buttonSettingsEmailServer = 2131623982; 
        public static final int cancel = 2131623983; 
        public static final int clear_cache = 2131623986; 
        public static final int config_file_name = 2131623987; 
        public static final int download_Vid_Pid = 2131623988; 
        public static final int download_error = 2131623989; 
        public static final int download_failed = 2131623990; 
        public static final int download_settings = 2131623991; 
        public static final int download_success = 2131623992; 
        public static final int download_vid_pid = 2131623993; 
        public static final int downloading = 2131623994; 
        public static final int email_address = 2131623995; 
        public static final int email_address_hint = 2131623996; 
        public static final int email_settings_cancel = 2131623997; 
        public static final int email_settings_save = 2131623998; 
        public static final int email_settings_title = 2131623999; 
        public static final int encryption = 2131624000; 
        public static final int enter_value = 2131624001; 
        public static final int external_start_service = 2131624002; 
        public static final int external_stop_service = 2131624003; 
        public static final int file_location = 2131624006; 
        public static final int ftp_address = 2131624007; 
        public static final int ftp_login = 2131624008; 
        public static final int ftp_password = 2131624009; 
        public static final int ftp_settings = 2131624010; 
        public static final int invalid_number_format = 2131624012; 
        public static final int notification_text = 2131624014; 
        public static final int notification_title1 = 2131624015; 
        public static final int ok = 2131624016; 
        public static final int password = 2131624017; 
        public static final int password_hint = 2131624018; 
        public static final int service_status_running = 2131624025; 
        public static final int service_status_stopped = 2131624026; 
        public static final int settings_save_error = 2131624027; 
        public static final int settings_saved = 2131624028; 
        public static final int sharedPref_exportEmail = 2131624029; 
        public static final int sharedPref_id = 2131624030; 
        public static final int smtp_port = 2131624031; 
        public static final int smtp_port_hint = 2131624032; 
        public static final int smtp_server = 2131624033; 
        public static final int smtp_server_hint = 2131624034; 
        public static final int status_update_service_intent = 2131624036; 
        public static final int string_cancelSettingsChanges = 2131624038; 
        public static final int string_download = 2131624039; 
        public static final int string_downloadDialogMessage = 2131624040; 
        public static final int string_downloadDialogTitle = 2131624041; 
        public static final int string_downloadUpdate = 2131624042; 
        public static final int string_editSettings = 2131624043; 
        public static final int string_exportEmailDialogMessage = 2131624044; 
        public static final int string_exportEmailDialogTitle = 2131624045; 
        public static final int string_exportEmailInvalidAddress = 2131624046; 
        public static final int string_exportLogToEmail = 2131624047; 
        public static final int string_saveSettings = 2131624048; 
        public static final int string_serviceName = 2131624049; 
        public static final int string_serviceVersion = 2131624050; 
        public static final int string_startService = 2131624051; 
        public static final int string_stopService = 2131624052; 
        public static final int title_activity_settings = 2131624053; 
        public static final int update_service = 2131624054; 
        public static final int value_update_spinner = 2131624055; 
        public static final int value_update_spinner1 = 2131624056;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131689478; 
        public static final int AppTheme_AppBarOverlay = 2131689479; 
        public static final int AppTheme_NoActionBar = 2131689480; 
        public static final int AppTheme_PopupOverlay = 2131689481; 
        public static final int Theme_Transparent = 2131689836;

        private style() {
        }
    }

    public static final class xml {
        public static final int device_filter = 2131820544; 
        public static final int provider_paths = 2131820545;

        private xml() {
        }
    }
}
