/*
 * Reads a start and an end inset offset, in pixels, from dimension resources, after the base
 * constructor has stored the view and loaded the interpolator and durations.
 */
package app.animation;

import android.content.res.Resources;
import android.view.View;

import app.res.DimenIds;

public class InsetAnimationConfig extends ViewAnimationConfig {

    private final float startOffset;
    private final float endOffset;

    public InsetAnimationConfig(View view) {
        super(view);
        final Resources res = view.getResources();

        // Set attributes
        this.startOffset = res.getDimension(DimenIds.INSET_START_OFFSET);
        this.endOffset = res.getDimension(DimenIds.INSET_END_OFFSET);
    }
}
