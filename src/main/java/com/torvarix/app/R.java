package com.torvarix.app;

public final class R {

  private R() { /* utility class */ }

  public static final class drawable {
    private drawable() { /* utility class */ }

    public static int ic_launcher_treasure = 0x7f080074;
  }

  public static final class string {
    private string() { /* utility class */ }

    public static int app_name = 0x7f0e0023;
    public static int project_id = 0x7f0e0095;
    public static int google_storage_bucket = 0x7f0e0057;
    public static int gcm_defaultSenderId = 0x7f0e0050;
    public static int default_web_client_id = 0x7f0e0046;
    public static int google_api_key = 0x7f0e0054;
    public static int google_crash_reporting_api_key = 0x7f0e0056;
    public static int google_app_id = 0x7f0e0055;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0e002e;
    public static int com_google_firebase_crashlytics_version_control_info = 0x7f0e002f;
  }

  public static final class xml {
    private xml() { /* utility class */ }

    public static int network_security_config = 0x7f110001;
    public static int file_paths = 0x7f110000;
  }
}
