/*
 * Holds the first non-null value passed to getOrSet and returns it on every later call, ignoring
 * later arguments. Passing null while nothing is held returns null and leaves it unset.
 */
package app.util;

import androidx.annotation.NonNull;

public class OnceValue
{
    static OnceValue instance = new OnceValue();

    private Object value = null;

    @NonNull
    public Object getOrSet(@NonNull Object value)
    {
        if(null == this.value){
            this.value = value;
        }
        return this.value;
    }
}
