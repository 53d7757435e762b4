/*
 * Static fields holding the resource ids of the logged-in, logged-out and profile-delete menus.
 */
package app.resources;

import com.solsanor.garvodex.R;

/** Menu resource ids. */
public abstract class MenuIds {
  public static int loggedInMenu = R.menu.logged_in_menu;
  public static int loggedOutMenu = R.menu.logged_out_menu;
  public static int menu_profile_delete = R.menu.menu_profile_delete;
}
