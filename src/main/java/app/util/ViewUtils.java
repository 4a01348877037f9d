package app.util;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Finds the FrameLayouts that overlays are added to, and measures views.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Returns the view itself if it is a FrameLayout, else its nearest FrameLayout ancestor, or
     * null when there is none.
     */
    public static FrameLayout findFrameLayout(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v instanceof FrameLayout) return (FrameLayout) v;
        }
        return null;
    }

    /**
     * Returns the outermost FrameLayout that holds the view (the window's root frame), or null
     * when the view is in none.
     */
    public static FrameLayout findRootFrame(View view) {
        FrameLayout root = null;
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v instanceof FrameLayout) root = (FrameLayout) v;
        }
        return root;
    }

    /**
     * Returns the view's area in its own coordinates.
     */
    public static RectF getBounds(View view) {
        return new RectF(0, 0, view.getWidth(), view.getHeight());
    }
}
