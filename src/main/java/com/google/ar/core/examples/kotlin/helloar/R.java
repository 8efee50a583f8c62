package com.google.ar.core.examples.kotlin.helloar;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int depth_options_array = 0x7f030000;
    public static int instant_placement_options_array = 0x7f030001;
  }

  public static final class drawable {
    private drawable() {}

    public static int bloodmark_icon = 0x7f080079;
    public static int ic_launcher = 0x7f0800a6;
    public static int ic_settings = 0x7f0800b2;
  }

  public static final class id {
    private id() {}

    public static int depth_settings = 0x7f090088;
    public static int instant_placement_settings = 0x7f0900d2;
    public static int settings_button = 0x7f090172;
    public static int surfaceview = 0x7f090193;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001d;
  }

  public static final class menu {
    private menu() {}


    public static int settings_menu = 0x7f0e0000;
  }

  public static final class string {
    private string() {}


    public static int app_name = 0x7f110023;
    public static int button_text_disable_depth = 0x7f11002b;
    public static int button_text_enable_depth = 0x7f11002c;
    public static int depth_use_explanation = 0x7f11004b;
    public static int done = 0x7f11004c;
    public static int gcm_defaultSenderId = 0x7f110055;
    public static int google_api_key = 0x7f110056;
    public static int google_app_id = 0x7f110057;
    public static int google_storage_bucket = 0x7f110058;
    public static int options_title_instant_placement = 0x7f1100c0;
    public static int options_title_with_depth = 0x7f1100c1;
    public static int options_title_without_depth = 0x7f1100c2;
    public static int project_id = 0x7f1100c8;
    public static int searching_planes = 0x7f1100cb;
    public static int waiting_taps = 0x7f1100d1;
  }

  public static final class style {
    private style() {}


    public static int AppBaseTheme = 0x7f12000b;
    public static int AppTheme = 0x7f12000c;
  }

  public static final class xml {
    private xml() {}

    public static int share_paths = 0x7f140002;
  }
}
