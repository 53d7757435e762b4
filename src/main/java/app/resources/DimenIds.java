/*
 * Exposes dimension resource ids as public, non-final static fields, some written as fixed numbers
 * and some copied from the generated R class.
 */
package app.resources;

import com.solsanor.garvodex.R;

/** Dimension resource ids. */
public abstract class DimenIds {
  public static int dimen_7f06001d = 0x7f06001d;
  public static int dimen_7f06001f = 0x7f06001f;
  public static int dimen_7f060042 = 0x7f060042;
  public static int dimen_7f0603a0 = 0x7f0603a0;
  /**
   * These four take their values from R.dimen instead of literal numbers.
   */
  public static int buttonHeight = R.dimen.buttonHeight;
  public static int gridSpacing = R.dimen.gridSpacing;
  public static int grid_spacing = R.dimen.grid_spacing;
  public static int itemSpacing = R.dimen.itemSpacing;
}
