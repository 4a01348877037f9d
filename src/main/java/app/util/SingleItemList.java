/*
 * Builds an unmodifiable one-item list; a null item throws NullPointerException.
 */
package app.util;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class SingleItemList
{
    public static List listOf(@NonNull Object item0)
    {
        final Object[] items = {item0};
        return UnmodifiableListFactory.toUnmodifiableList(items);
    }
}
