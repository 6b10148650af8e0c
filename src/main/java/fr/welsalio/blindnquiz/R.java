package fr.welsalio.blindnquiz;

/**
 * Identifiants des ressources de l'application.
 */
public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0000;
    public static int update_title = 0x7f0a002d;
    public static int update_permission = 0x7f0a002b;
    public static int update_permission_ok = 0x7f0a002c;
    public static int update_later = 0x7f0a0029;
    public static int update_now = 0x7f0a002a;
    public static int update_downloading = 0x7f0a0027;
    public static int update_failed = 0x7f0a0028;
    public static int offline_title = 0x7f0a0023;
    public static int offline_message = 0x7f0a0021;
    public static int offline_retry = 0x7f0a0022;
    public static int push_channel = 0x7f0a0024;
    public static int push_channel_desc = 0x7f0a0025;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0b0000;
    public static int Theme_BNQ_Starting = 0x7f0b000d;
  }

  public static final class color {
    private color() {}

    public static int cream = 0x7f020012;
    public static int ink = 0x7f020013;
    public static int spot = 0x7f020016;
    public static int buzzer = 0x7f020006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f040018;
    public static int ic_launcher_monochrome = 0x7f040019;
    public static int banner = 0x7f040000;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0d0000;
    public static int data_extraction_rules = 0x7f0d0001;
    public static int network_security_config = 0x7f0d0003;
  }
}
