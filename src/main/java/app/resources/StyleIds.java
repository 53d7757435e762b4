/*
 * Static fields holding style resource ids, among them the rounded sheet dialog style and several
 * bottom-sheet styles and themes, each read from R when the class loads.
 */
package app.resources;

import com.solsanor.garvodex.R;

/** Style resource ids. */
public abstract class StyleIds {
  public static int RoundedSheetDialogStyle = R.style.RoundedSheetDialogStyle;
  public static int a = R.style.a;
  public static int bottomSheet = R.style.bottomSheet;
  public static int bottomSheetDialogTheme = R.style.bottomSheetDialogTheme;
  public static int bottomSheetStyle = R.style.bottomSheetStyle;
  public static int bottomSheetTheme = R.style.bottomSheetTheme;
  public static int bottom_sheet_theme = R.style.bottom_sheet_theme;
}
