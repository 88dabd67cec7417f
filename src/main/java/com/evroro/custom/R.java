package com.evroro.custom;

public final class R {
  private R() {}
  public static final class array {
    private array() {}

    public static int xposed_scope = 0x7f010000;
  }
  public static final class color {
    private color() {}

    public static int transparent = 0x7f030006;
  }
  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f050007;

    public static int ic_launcher_foreground = 0x7f050008;

    public static int ic_launcher_monochrome = 0x7f050009;

    public static int ic_side_key = 0x7f05000a;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;
  }
  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;

    public static int xposed_description = 0x7f0a0059;
  }
  public static final class style {
    private style() {}

    public static int Theme_EvroRoCustom = 0x7f0b000a;

    public static int Theme_RootCommandTrampoline = 0x7f0b000b;
  }
}
