/*
 * Collects the font resource ids in static fields, each copied from its generated R.font entry
 * when the class loads, so code names a font through this class.
 */
package app.resources;

import com.solsanor.garvodex.R;

/** Font resource ids. */
public abstract class FontIds {
  public static int bodyFont = R.font.body_font;
  public static int bold = R.font.bold;
  public static int buttonFont = R.font.button_font;
  public static int chunkFont = R.font.chunk_font;
  public static int lessonFont = R.font.lesson_font;
  public static int mainFont = R.font.main_font;
  public static int menuFont = R.font.menu_font;
  public static int pnu = R.font.pnu;
  public static int regular = R.font.regular;
  public static int tagFont = R.font.tag_font;
  public static int translationFont = R.font.translation_font;
}
