package app.resources;

/** Drawable resource ids. */
public abstract class DrawableIds {
  /**
   * Values rise with declaration order, from entry 0x008d to 0x0444, with gaps between them.
   */
  public static int drawable_7f08008d = 0x7f08008d;
  public static int drawable_7f08008e = 0x7f08008e;
  public static int drawable_7f080118 = 0x7f080118;
  public static int drawable_7f08011c = 0x7f08011c;
  public static int drawable_7f08011e = 0x7f08011e;
  public static int drawable_7f080120 = 0x7f080120;
  public static int drawable_7f080121 = 0x7f080121;
  public static int drawable_7f080123 = 0x7f080123;
  public static int drawable_7f08012f = 0x7f08012f;
  public static int drawable_7f080132 = 0x7f080132;
  public static int drawable_7f080135 = 0x7f080135;
  public static int drawable_7f080136 = 0x7f080136;
  public static int drawable_7f080137 = 0x7f080137;
  public static int drawable_7f080138 = 0x7f080138;
  public static int drawable_7f080139 = 0x7f080139;
  public static int drawable_7f08013a = 0x7f08013a;
  /**
   * Entries are not contiguous, so no drawable id can be reached by adding an offset to another.
   */
  public static int drawable_7f0802b8 = 0x7f0802b8;
  public static int drawable_7f0802e1 = 0x7f0802e1;
  public static int drawable_7f0802e2 = 0x7f0802e2;
  public static int drawable_7f0802e3 = 0x7f0802e3;
  public static int drawable_7f0802f3 = 0x7f0802f3;
  public static int drawable_7f080335 = 0x7f080335;
  public static int drawable_7f080336 = 0x7f080336;
  public static int drawable_7f0803cc = 0x7f0803cc;
  public static int drawable_7f080443 = 0x7f080443;
  public static int drawable_7f080444 = 0x7f080444;
}
