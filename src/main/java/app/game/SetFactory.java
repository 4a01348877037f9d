package app.game;

import java.util.Set;

/**
 * A static utility class for creating immutable sets with exactly 6 elements.
 *
 */
public abstract class SetFactory {

  /**
   * A null argument throws NullPointerException, and a duplicate argument throws
   * IllegalArgumentException.
   */
  public static Set of(final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5, final Object arg6) {
    final Object[] elements = { arg1, arg2, arg3, arg4, arg5, arg6};
    return ImmutableSets.of(elements);
  }
}
