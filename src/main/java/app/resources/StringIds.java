package app.resources;

/** String resource ids. */
public abstract class StringIds {
  /**
   * This entry, 0x043e (1086), is out of order; the rest ascend from 0x005d to 0x032e.
   */
  public static int string_7f13043e = 0x7f13043e;
  /**
   * These fields are not final, so they cannot label switch cases.
   */
  public static int string_7f13005d = 0x7f13005d;
  public static int string_7f130066 = 0x7f130066;
  public static int string_7f13007b = 0x7f13007b;
  public static int string_7f1300ca = 0x7f1300ca;
  public static int string_7f1300cd = 0x7f1300cd;
  public static int string_7f1300d2 = 0x7f1300d2;
  public static int string_7f1300d5 = 0x7f1300d5;
  public static int string_7f1300e1 = 0x7f1300e1;
  public static int string_7f1300e4 = 0x7f1300e4;
  public static int string_7f1300e5 = 0x7f1300e5;
  public static int string_7f1300e6 = 0x7f1300e6;
  public static int string_7f13011d = 0x7f13011d;
  public static int string_7f13011e = 0x7f13011e;
  public static int string_7f13012e = 0x7f13012e;
  public static int string_7f130130 = 0x7f130130;
  public static int string_7f1301eb = 0x7f1301eb;
  public static int string_7f1301f6 = 0x7f1301f6;
  public static int string_7f1301fd = 0x7f1301fd;
  public static int string_7f1301fe = 0x7f1301fe;
  public static int string_7f130259 = 0x7f130259;
  public static int string_7f1302f8 = 0x7f1302f8;
  public static int string_7f13032a = 0x7f13032a;
  public static int string_7f13032b = 0x7f13032b;
  public static int string_7f13032c = 0x7f13032c;
  public static int string_7f13032d = 0x7f13032d;
  public static int string_7f13032e = 0x7f13032e;
}
