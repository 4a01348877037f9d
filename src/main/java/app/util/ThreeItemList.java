/*
 * Builds an unmodifiable three-item list in argument order; a null item throws
 * NullPointerException.
 */
package app.util;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class ThreeItemList
{
    public static List listOf(@NonNull Object item0, @NonNull Object item1, @NonNull Object item2)
    {
        final Object[] items = {item0, item1, item2};
        return UnmodifiableListFactory.toUnmodifiableList(items);
    }
}
