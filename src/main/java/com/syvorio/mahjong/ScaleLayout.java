/*
 * Zooms and pans its first child, when that child is a ViewGroup, so that a chosen subset of the
 * group's children fills this layout minus the edge insets. zoomToFit derives the scale and offset
 * from those children's layout bounds and animates to them. resetZoom returns to scale 1 with no
 * offset.
 */
package com.syvorio.mahjong;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import app.util.BoxSides;
import app.util.ViewUtils;

import java.util.function.Predicate;

public final class ScaleLayout extends FrameLayout {
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    private float minimumScale = 1f;
    private float maximumScale = 1.4f;
    private RectF edgeInsets = new RectF();

    public ScaleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Does nothing when the child is not a ViewGroup or already has these values, so repeated
     * calls do not restart the animation. The animated path waits 50 ms and runs for 250 ms.
     */
    private void applyTransform(float scale, float dx, float dy, boolean animate) {
        final View child = getManagedChild();

        if (child instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) child;

            if (dx != group.getTranslationX() || dy !=group.getTranslationY() ||
            scale != group.getScaleX()) {
                if (animate) {
                    group.animate()
                            .setStartDelay(50)
                            .setDuration(250)
                            .setInterpolator(interpolator)
                            .scaleX(scale)
                            .scaleY(scale)
                            .translationX(dx)
                            .translationY(dy);
                }
                else {
                    group.setScaleX(scale);
                    group.setScaleY(scale);
                    group.setTranslationX(dx);
                    group.setTranslationY(dy);
                }
            }
        }
    }

    private void init(Context context) {
    }

    private View getManagedChild() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public void resetZoom(boolean animate) {
        applyTransform(1f, 0, 0, animate);
    }

    public void zoomToFit(Predicate predicate) {
        final View child = getManagedChild();

        if (child instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) child;
            // The inverted sentinel is an empty rect, so the first union replaces it. Rect.union
            // ignores empty rects, so zero-size views add nothing.
            final Rect bounds = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);

            for (int count = group.getChildCount(); count-- > 0;) {
                final View view = group.getChildAt(count);

                if (predicate.test(view)) {
                    // Uses the untransformed layout positions, in the group's coordinates.
                    bounds.union(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                }
            }

            final float scale;
            final float dx, dy;

            if (!bounds.isEmpty()) {
                final RectF boundary = ViewUtils.getBounds(this);

                boundary.left += edgeInsets.left;
                boundary.top += edgeInsets.top;
                boundary.right -= edgeInsets.right;
                boundary.bottom -= edgeInsets.bottom;

                // truncate to two decimal places
                scale = Math.min((int) (100f * Math.min(boundary.width() / bounds.width(), boundary.height() / bounds.height())) / 100f, maximumScale);

                // Example: a boundary centre x of 500, a bounds centre of 400 and a scale of 1.4
                // give dx = 140.
                dx = (boundary.centerX() - bounds.exactCenterX()) * scale;
                dy = (boundary.centerY() - bounds.exactCenterY()) * scale;
            }
            else {
                // If no child matched, the view animates back to identity.
                scale = 1f;
                dx = dy = 0;
            }

            applyTransform(scale, dx, dy, true);
        }
    }

    public RectF getEdgeInsets() {
        // Returns the field itself, so edits to it take effect on the next zoomToFit;
        // setEdgeInsets replaces it with a new RectF.
        return edgeInsets;
    }

    public float getMaximumScale() {
        return maximumScale;
    }

    public float getMinimumScale() {
        return minimumScale;
    }

    public float getZoom() {
        final View child = getManagedChild();

        // Reads the live scaleX, which is an intermediate value while an animation runs.
        return child instanceof ViewGroup ? child.getScaleX(): 1f;
    }

    public void setEdgeInsets(BoxSides edgeInsets) {
        this.edgeInsets = new RectF(edgeInsets.left, edgeInsets.top, edgeInsets.right, edgeInsets.bottom);
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public void setMinimumScale(float minimumScale) {
        this.minimumScale = minimumScale;
    }
}
