package com.valvinor.finances.nativeapp;

public final class R {
  private R() {}

  public static final class color {
    public static int copper_accent = 0x7f06003f;

    public static int copper_bg = 0x7f060040;

    public static int copper_bg_card = 0x7f060041;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f080087;

    public static int widget_background = 0x7f080197;

    public static int widget_btn_primary = 0x7f080198;

    public static int widget_btn_secondary = 0x7f080199;

    private drawable() {}
  }

  public static final class id {
    public static int btn_start = 0x7f0a006c;

    public static int btn_stop = 0x7f0a006d;

    public static int btn_toggle = 0x7f0a006e;

    public static int controls_active = 0x7f0a0094;

    public static int entity_label = 0x7f0a00c0;

    public static int timer = 0x7f0a0206;

    public static int widget_root = 0x7f0a022d;

    private id() {}
  }

  public static final class layout {
    public static int quick_time_widget = 0x7f0d007d;

    public static int quick_time_widget_preview = 0x7f0d007e;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_round = 0x7f0f0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f12001e;

    public static int quick_time_widget_description = 0x7f1200f0;

    public static int quick_time_widget_label = 0x7f1200f1;

    private string() {}
  }

  public static final class style {
    public static int Theme_CopperNative = 0x7f1301c8;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f150000;

    public static int quick_time_widget_info = 0x7f150003;

    private xml() {}
  }
}
