package com.dorsania.sticker;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background=0x7f050040;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground=0x7f070072;
    public static int ic_photo_library=0x7f070073;
    public static int ic_settings=0x7f070074;
    public static int launch_background=0x7f070075;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_round=0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0d001c;
    public static int ime_label=0x7f0d003b;
  }

  public static final class style {
    private style() {}

    public static int Theme_LittleSticker=0x7f0e010f;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f100000;
    public static int method=0x7f100001;
  }
}
