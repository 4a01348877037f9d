package app.game;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An {@link RecyclerView.ItemDecoration} that applies a spacing in pixels around each item
 * along the given orientation.
 *
 * For RTL layouts, left and right are still applied in their physical locations.
 */
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final Orientation orientation;
    private final int startSpacing;
    private final int endSpacing;
    private final boolean centered;

    public enum Orientation {
        VERTICAL, HORIZONTAL;
    }

    /**
     * Creates a spacing item decoration with the specified spacing for both sides of each item.
     *
     * @param orientation the current orientation of the list
     * @param spacing the spacing to be used
     * @param centered whether the first and last items get half the list width plus 20 pixels
     */
    public SpacingItemDecoration(Orientation orientation, int spacing, boolean centered) {
        this.orientation = orientation;
        this.centered = centered;
        // An odd spacing puts the extra pixel at the end: spacing 5 gives start 2 and end 3, so
        // neighbours still sum to 5.
        startSpacing = spacing / 2;
        endSpacing = spacing - startSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent,
            @NonNull RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        boolean first = itemPosition == 0;
        boolean last = state.getItemCount() - 1 == itemPosition;
        // Centered mode uses the current width, so before the first layout the offset is just 20.
        // Otherwise the outer edges get startSpacing, e.g. 2 for spacing 5.
        int centerOffset = centered ? parent.getWidth() / 2 + 20 : startSpacing;
        int start = startSpacing, end = endSpacing;
        // A single item is both first and last, so it gets centerOffset on both sides.
        if (first) start = centerOffset;
        if (last) end = centerOffset;

        if (orientation == Orientation.HORIZONTAL) {
            outRect.left = start;
            outRect.right = end;

            // Only the list axis is spaced; the cross axis is always 0.
            outRect.bottom = 0;
            outRect.top = 0;
        } else {
            outRect.top = start;
            outRect.bottom = end;

            outRect.right = 0;
            outRect.left = 0;
        }
    }
}
