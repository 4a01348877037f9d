package app.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;

/**
 * Reads animation settings from theme attributes; where the theme sets none, the caller's default
 * is used.
 */
public final class AnimatorResources {

    private AnimatorResources() {}

    /** The interpolator resource the attribute refers to, or defaultInterpolator. */
    public static TimeInterpolator getInterpolator(Context context, int attrResId,
            TimeInterpolator defaultInterpolator) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrResId, value, true) || value.resourceId == 0) {
            return defaultInterpolator;
        }
        return AnimationUtils.loadInterpolator(context, value.resourceId);
    }

    /** The attribute's integer value, or defaultValue. */
    public static int getInteger(Context context, int attrResId, int defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrResId, value, true)
                && value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
            return value.data;
        }
        return defaultValue;
    }
}
