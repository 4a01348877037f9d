/*
 * Clamps an int to a range.
 */
package app.util;

public abstract class MathUtils {

    /**
     * min is tested first, so with min above max a low value returns min: clamp(5, 10, 3) gives
     * 10.
     */
    public static int clamp(final int value, final int min, final int max)
    {
        int result = value;
        if(result < min) {
            result = min;
        } else if(result > max) {
            result = max;
        }
        return result;
    }

}
