/*
 * Static fields holding the resource ids of the months, chart-range and week-day arrays.
 */
package app.resources;

import com.solsanor.garvodex.R;

/** Array resource ids. */
public abstract class ArrayIds {
  public static int months = R.array.months;
  public static int chartRanges = R.array.chartRanges;
  public static int weekDays = R.array.weekDays;
}
