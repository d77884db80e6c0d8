package io.github.altarel.promotedactions;

public final class R
{
  private R() {}

  public static final class dimen
  {
    public final static int dim56dp = 0x7f070083;
    public final static int dim78dp = 0x7f070084;

    private dimen() {}
  }
  public static final class drawable
  {
    public final static int ic_launcher = 0x7f08009e;
    public final static int altarel_fab_circle = 0x7f0800c4;
    public final static int rounded_button_shadow = 0x7f0800cc;

    private drawable() {}
  }
  public static final class id
  {
    public final static int action_settings = 0x7f090017;

    private id() {}
  }
  public static final class layout
  {
    public final static int main_promoted_action_button = 0x7f0c0037;
    public final static int promoted_action_button = 0x7f0c0047;

    private layout() {}
  }
  public static final class menu
  {
    public final static int library_promoted_actions = 0x7f0d0001;

    private menu() {}
  }
  public static final class string
  {
    public final static int action_settings = 0x7f100028;
    public final static int app_name = 0x7f10002d;
    public final static int hello_world = 0x7f10006f;

    private string() {}
  }
}
