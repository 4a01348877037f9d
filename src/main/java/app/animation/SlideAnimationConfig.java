/*
 * Reads start, end and distance offsets for a slide, in pixels, from dimension resources, once the
 * base constructor has stored the view and loaded the interpolator and durations.
 */
package app.animation;

import android.content.res.Resources;
import android.view.View;

import app.res.DimenIds;

public class SlideAnimationConfig extends ViewAnimationConfig {

    private final float offsetStart;
    private final float offsetEnd;
    private final float offsetDistance;

    public SlideAnimationConfig(View view) {
        super(view);
        final Resources res = view.getResources();

        // Set attributes
        this.offsetStart = res.getDimension(DimenIds.SLIDE_OFFSET_START);
        this.offsetEnd = res.getDimension(DimenIds.SLIDE_OFFSET_END);
        this.offsetDistance = res.getDimension(DimenIds.SLIDE_OFFSET_DISTANCE);
    }
}
