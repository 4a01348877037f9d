package app.game;

import java.util.Objects;

import java.util.AbstractMap;
import java.util.Map;

/**
 * A static utility class for creating immutable entry instances.
 */

public abstract class Entries {

  /**
   * A null key or value throws, and setValue on the result throws UnsupportedOperationException.
   */
  public static Map.Entry entryOf(Object k, Object v) {
    Objects.requireNonNull(k);
    Objects.requireNonNull(v);
    return new AbstractMap.SimpleImmutableEntry(k, v);
  }
}
