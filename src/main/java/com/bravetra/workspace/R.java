package com.bravetra.workspace;

public final class R {
  private R() {}

  public static final class color {
    public static int brand = 0x7f020001;
    public static int bg = 0x7f020000;
    private color() {}
  }

  public static final class drawable {
    public static int ic_apps = 0x7f040000;
    public static int ic_launcher_background = 0x7f040001;
    public static int ic_launcher_foreground = 0x7f040002;
    public static int ic_launcher_monochrome = 0x7f040003;
    public static int ic_mini = 0x7f040004;
    public static int ic_more = 0x7f040005;
    public static int ic_refresh = 0x7f040006;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0a0000;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0c0000;
    private xml() {}
  }
}
