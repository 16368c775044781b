package com.brasania.translator;

public final class R {
  private R() {}

  public static final class color {
    public static int colorAccent = 2131099700;
    public static int colorBackground = 2131099701;
    public static int colorPrimary = 2131099702;
    public static int colorPrimaryDark = 2131099703;
    public static int ic_launcher_background = 2131099763;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230894;
    public static int ic_launcher_foreground = 2131230895;
    public static int ic_splash_logo = 2131230905;
    public static int progress_fill = 2131230989;
    public static int progress_track = 2131230990;
    public static int record_button_inner = 2131230991;
    public static int record_button_ring = 2131230992;
    public static int record_button_stop = 2131230993;
    public static int ring_circle = 2131230994;
    public static int shutter_button_inner = 2131230995;
    public static int splash = 2131230996;
    public static int splash_logo = 2131230997;

    private drawable() {}
  }

  public static final class id {
    public static int btnClose = 2131296376;
    public static int btnFlip = 2131296377;
    public static int btnRecord = 2131296378;
    public static int btnRetake = 2131296379;
    public static int btnSend = 2131296380;
    public static int btnShutter = 2131296381;
    public static int captureControls = 2131296391;
    public static int confirmControls = 2131296414;
    public static int logo = 2131296567;
    public static int photoPreview = 2131296686;
    public static int previewView = 2131296693;
    public static int progressFill = 2131296695;
    public static int recordControls = 2131296701;
    public static int recordInner = 2131296702;
    public static int ring1 = 2131296711;
    public static int ring2 = 2131296712;
    public static int timerText = 2131296817;
    public static int title = 2131296818;
    public static int videoPreview = 2131296846;
    public static int videoPreviewContainer = 2131296847;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131492894;
    public static int activity_photo_capture = 2131492895;
    public static int activity_splash = 2131492896;
    public static int activity_video_capture = 2131492897;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_round = 2131623939;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131820572;
    public static int custom_url_scheme = 2131820613;
    public static int gcm_defaultSenderId = 2131820634;
    public static int google_api_key = 2131820638;
    public static int google_app_id = 2131820639;
    public static int google_crash_reporting_api_key = 2131820640;
    public static int google_storage_bucket = 2131820641;
    public static int package_name = 2131820827;
    public static int project_id = 2131820833;
    public static int title_activity_main = 2131820851;
    public static int tr_push_backend = 2131820854;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886091;
    public static int AppTheme_NoActionBar = 2131886092;
    public static int AppTheme_NoActionBarLaunch = 2131886093;
    public static int AppTheme_Splash = 2131886094;

    private style() {}
  }

  public static final class xml {
    public static int config = 2132017153;
    public static int file_paths = 2132017154;

    private xml() {}
  }
}
