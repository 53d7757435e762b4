package app.resources;

/** Integer resource ids. */
public abstract class IntegerIds {
  /**
   * Entry index 0 still gives a nonzero id, because 0x7f0f fills the top bytes.
   */
  public static int integer_7f0f0000 = 0x7f0f0000;
}
