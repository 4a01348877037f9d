/*
 * Base for per-view animation settings: the constructor keeps the view and, from its context,
 * resolves an interpolator and long, medium and short durations through AnimatorResources, passing
 * a fallback for each. Subclasses call it first and then read their own values.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

import app.res.AttrIds;

public abstract class ViewAnimationConfig {
    protected final int longDuration;
    protected final int mediumDuration;
    protected final int shortDuration;
    /**
     * The fallback is a cubic Bezier with control points (0,0) and (0,1), which rises steeply and
     * then levels off.
     */
    private final TimeInterpolator interpolator;
    protected final View view;

    public ViewAnimationConfig(View view) {
        this.view = view;
        final Context context = view.getContext();

        // Set interpolator
        this.interpolator = AnimatorResources.getInterpolator(context,
                AttrIds.INTERPOLATOR, PathInterpolatorCompat.create(0, 0, 0, 1));

        // Set duration
        this.longDuration = AnimatorResources.getInteger(context,
                AttrIds.LONG_DURATION, 300);
        this.mediumDuration = AnimatorResources.getInteger(context,
                AttrIds.MEDIUM_DURATION, 150);
        this.shortDuration = AnimatorResources.getInteger(context,
                AttrIds.SHORT_DURATION, 100);
    }
}
