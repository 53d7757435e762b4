package app.resources;

/** Layout resource ids. */
public abstract class LayoutIds {
  /**
   * The list holds two ascending runs, 0x013d to 0x0158 first and then 0x001d to 0x013c, so the
   * whole is not sorted. Example: 0x7f0d013d splits into package 0x7f, type 0x0d and entry 317.
   */
  public static int layout_7f0d013d = 0x7f0d013d;
  public static int layout_7f0d013e = 0x7f0d013e;
  public static int layout_7f0d013f = 0x7f0d013f;
  public static int layout_7f0d0140 = 0x7f0d0140;
  public static int layout_7f0d0141 = 0x7f0d0141;
  public static int layout_7f0d0142 = 0x7f0d0142;
  public static int layout_7f0d0143 = 0x7f0d0143;
  public static int layout_7f0d0144 = 0x7f0d0144;
  public static int layout_7f0d0145 = 0x7f0d0145;
  public static int layout_7f0d0146 = 0x7f0d0146;
  public static int layout_7f0d0147 = 0x7f0d0147;
  public static int layout_7f0d0148 = 0x7f0d0148;
  public static int layout_7f0d0149 = 0x7f0d0149;
  public static int layout_7f0d014a = 0x7f0d014a;
  public static int layout_7f0d014b = 0x7f0d014b;
  /**
   * 0x014c and 0x014d are absent, as are many other entries, so layouts cannot be stepped through
   * by incrementing an id.
   */
  public static int layout_7f0d014e = 0x7f0d014e;
  public static int layout_7f0d014f = 0x7f0d014f;
  public static int layout_7f0d0150 = 0x7f0d0150;
  public static int layout_7f0d0155 = 0x7f0d0155;
  public static int layout_7f0d0156 = 0x7f0d0156;
  public static int layout_7f0d0158 = 0x7f0d0158;
  public static int layout_7f0d001d = 0x7f0d001d;
  public static int layout_7f0d001e = 0x7f0d001e;
  public static int layout_7f0d0022 = 0x7f0d0022;
  public static int layout_7f0d002f = 0x7f0d002f;
  public static int layout_7f0d0033 = 0x7f0d0033;
  public static int layout_7f0d0034 = 0x7f0d0034;
  public static int layout_7f0d003c = 0x7f0d003c;
  public static int layout_7f0d0047 = 0x7f0d0047;
  public static int layout_7f0d0092 = 0x7f0d0092;
  public static int layout_7f0d0096 = 0x7f0d0096;
  public static int layout_7f0d0097 = 0x7f0d0097;
  public static int layout_7f0d00ae = 0x7f0d00ae;
  public static int layout_7f0d00b1 = 0x7f0d00b1;
  public static int layout_7f0d00b7 = 0x7f0d00b7;
  public static int layout_7f0d00ba = 0x7f0d00ba;
  public static int layout_7f0d00bb = 0x7f0d00bb;
  public static int layout_7f0d00ca = 0x7f0d00ca;
  public static int layout_7f0d00cb = 0x7f0d00cb;
  public static int layout_7f0d00cd = 0x7f0d00cd;
  public static int layout_7f0d0135 = 0x7f0d0135;
  public static int layout_7f0d0136 = 0x7f0d0136;
  public static int layout_7f0d0138 = 0x7f0d0138;
  public static int layout_7f0d0139 = 0x7f0d0139;
  public static int layout_7f0d013a = 0x7f0d013a;
  public static int layout_7f0d013b = 0x7f0d013b;
  public static int layout_7f0d013c = 0x7f0d013c;
}
