package net.draronia.wonderlondon.personal;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 0x7f020002;
    public static int buhonet_accent = 0x7f020003;
    public static int buhonet_green = 0x7f020004;
    public static int buhonet_primary = 0x7f020005;
    public static int buhonet_red = 0x7f020006;
    public static int white = 0x7f02000d;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_buron_shield = 0x7f040000;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_buron_shield = 0x7f080000;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f090001;
    public static int chat_hint = 0x7f090009;
    public static int chat_send = 0x7f09000a;
    public static int notif_channel = 0x7f09004c;
    public static int notif_channel_name = 0x7f09004d;
    public static int personal_subtitle = 0x7f090050;
    public static int personal_title = 0x7f090051;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_WonderLondonDark = 0x7f0a0008;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f0c0000;
    public static int network_security_config = 0x7f0c0001;

    private xml() {
    }
  }
}
