/*
 * Builds an unmodifiable four-item list in argument order; a null item throws
 * NullPointerException.
 */
package app.util;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class FourItemList
{
    public static List listOf(@NonNull Object item0, @NonNull Object item1, @NonNull Object item2, @NonNull Object item3)
    {
        final Object[] items = {item0, item1, item2, item3};
        return UnmodifiableListFactory.toUnmodifiableList(items);
    }
}
