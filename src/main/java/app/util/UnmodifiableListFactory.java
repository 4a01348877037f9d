/*
 * Copies an array into a new ArrayList and wraps it in an unmodifiable view. Later writes to the
 * array do not show in the list. Any null item throws NullPointerException before a list is
 * returned.
 */
package app.util;

import java.util.Collections;
import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for creating an unmodifiable List from an array.
 */
public abstract class UnmodifiableListFactory
{

        public static List toUnmodifiableList(Object[] array)
        {
            final ArrayList list = new ArrayList(array.length);
            for (Object item : array)
            {
                list.add(Objects.requireNonNull(item));
            }
            return Collections.unmodifiableList(list);
        }
}
