/*
 * Copies an array into a HashSet and returns a read-only view, rejecting nulls with
 * NullPointerException and repeats with IllegalArgumentException; iteration order follows hashing,
 * not the array.
 */
package app.game;

import java.util.Collections;
import java.util.Objects;

import java.util.HashSet;
import java.util.Set;

/**
 * Creates an unmodifiable set from non-null, distinct elements.
 */
public abstract class ImmutableSets {

  public static Set of(final Object[] elements) {
    final Set result = new HashSet<>(elements.length);
    for (Object element : elements) {
      Objects.requireNonNull(element);
      if (!result.add(element)) {
        throw new IllegalArgumentException("duplicate element: " + element);
      }
    }
    return Collections.unmodifiableSet(result);
  }
}
