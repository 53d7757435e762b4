/*
 * Holds the transition animation's resource id in a static field.
 */
package app.resources;

import com.solsanor.garvodex.R;

/** Animation resource ids. */
public abstract class AnimIds {
  public static int transitionAnim = R.anim.transition_anim;
}
