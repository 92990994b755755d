package com.example.myplayer;

/**
 * Auto-generated resource reference class.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_bg = 2130903051;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_logo = 2131034113;

    public static int banner = 2131034114;

    public static int ic_launcher_fg = 2131034202;

    public static int splash_background = 2131034216;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131492865;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyPlayer = 2131558447;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131689472;
  }
}
