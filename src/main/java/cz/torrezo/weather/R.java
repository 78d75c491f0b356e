package cz.torrezo.weather;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 2131099654;
    public static int ic_launcher_foreground = 2131099655;
    public static int ic_launcher_monochrome = 2131099656;

    private drawable() {}
  }

  public static final class font {
    public static int geist = 2131165184;

    public static int geist_mono = 2131165185;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131427328;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131492865;

    private string() {}
  }

  public static final class style {
    public static int Theme_Weather = 2131558410;

    private style() {}
  }
}
