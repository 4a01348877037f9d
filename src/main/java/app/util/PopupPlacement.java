/*
 * Names where a popup sits and picks one from where an anchor rectangle lies inside a dialog
 * rectangle. calculatePlacement cuts the dialog into horizontal bands and then columns of a third
 * each through splitRect, reusing two scratch Rects. It tests whether the whole anchor fits, so an
 * anchor crossing a boundary falls through to a later test. getSide reduces each placement to the
 * edge it names, and Side.rotate steps clockwise around the four edges.
 */
package app.util;

import android.graphics.Rect;

public enum PopupPlacement
{
    AUTO,
    NONE,
    LEFT_TOP,
    LEFT_CENTER,
    LEFT_BOTTOM,
    TOP_LEFT,
    TOP_CENTER,
    TOP_RIGHT,
    RIGHT_TOP,
    RIGHT_CENTER,
    RIGHT_BOTTOM,
    BOTTOM_LEFT,
    BOTTOM_CENTER,
    BOTTOM_RIGHT;

/*--------------------------------------------------------------------------------------------*/

    public static PopupPlacement calculatePlacement
    (
        final   Rect          anchorRect,
        final   Rect          dialogRect
    )
    {
        // Each splitRect call overwrites these two Rects, so after every split they describe only
        // the sections about to be tested. With a 300 by 300 dialog at the origin the thirds are
        // 100, and an anchor at (10,10)-(50,50) lies in the top band and its left third, giving
        // TOP_LEFT.
        final Rect SECTION_LEFT   = new Rect();
        final Rect SECTION_RIGHT  = new Rect();

        // Integer division: with a width of 301 the thirds are 100 and the last section gets 101,
        // so leftover pixels go to the bottom band and the right column.
        final int WIDTH_THIRD   = dialogRect.width ()/3;
        final int HEIGHT_THIRD  = dialogRect.height()/3;

        splitRect(dialogRect, SECTION_LEFT, SECTION_RIGHT, HEIGHT_THIRD, true); //Top : Bottom

        if (SECTION_LEFT.contains(anchorRect)) // In top third?
        {
            splitRect(SECTION_LEFT, SECTION_LEFT, SECTION_RIGHT, WIDTH_THIRD, false); //Left : Right

            if (SECTION_LEFT.contains(anchorRect))
            {
                return TOP_LEFT;
            }

            splitRect(SECTION_RIGHT, SECTION_LEFT, SECTION_RIGHT, WIDTH_THIRD, false);

            if (SECTION_RIGHT.contains(anchorRect))
            {
                return TOP_RIGHT;
            }

            // Anchors in the top band but in neither outer third, including those crossing a
            // column boundary, are reported as centered.
            return TOP_CENTER;
        }

        // SECTION_RIGHT still holds the lower two thirds from the first split. Cutting it again
        // puts the middle band in SECTION_LEFT and the bottom band in SECTION_RIGHT.
        splitRect(SECTION_RIGHT, SECTION_LEFT, SECTION_RIGHT, HEIGHT_THIRD, true);


        if (SECTION_LEFT.contains(anchorRect))
        {
            splitRect(SECTION_LEFT, SECTION_LEFT, SECTION_RIGHT, WIDTH_THIRD, false);

            if (SECTION_LEFT.contains(anchorRect))
            {
                return LEFT_CENTER;
            }

            splitRect(SECTION_RIGHT, SECTION_LEFT, SECTION_RIGHT, WIDTH_THIRD, false);

            // In the middle band the central cell gives NONE, as does an anchor crossing a column
            // boundary, so (120,150)-(180,190) in a 300 by 300 dialog gives NONE.
            return SECTION_RIGHT.contains(anchorRect) ? RIGHT_CENTER : NONE;
        }

        if (SECTION_RIGHT.contains(anchorRect))
        {
            splitRect(SECTION_RIGHT, SECTION_LEFT, SECTION_RIGHT, WIDTH_THIRD, false);

            if (SECTION_LEFT.contains(anchorRect))
            {
                return BOTTOM_LEFT;
            }

            splitRect(SECTION_RIGHT, SECTION_LEFT, SECTION_RIGHT, WIDTH_THIRD, false);

            if (SECTION_RIGHT.contains(anchorRect))
            {
                return BOTTOM_RIGHT;
            }

            // As in the top band, an anchor in neither outer third is reported as centered.
            return BOTTOM_CENTER;
        }

        // Is it anywhere left side?

        splitRect(dialogRect, SECTION_LEFT, SECTION_RIGHT, WIDTH_THIRD, false); // Left : Right

        // Reached only when the anchor lies in no single band. The full-height columns are tested
        // next, so an anchor from (10,50) to (50,250) gives LEFT_CENTER.
        if (SECTION_LEFT.contains(anchorRect))
        {
            return LEFT_CENTER;
        }

        splitRect(SECTION_RIGHT, SECTION_LEFT, SECTION_RIGHT, WIDTH_THIRD, false); // Left : Right

        // The middle column gives NONE, and only an anchor inside the right column gives
        // RIGHT_CENTER.
        return SECTION_LEFT.contains(anchorRect)
            ? PopupPlacement.NONE
            : (SECTION_RIGHT.contains(anchorRect)
                ? PopupPlacement.RIGHT_CENTER
                : PopupPlacement.NONE);
    }


    /**
     * AUTO and NONE both map to Side.NONE, so the side alone cannot tell them apart.
     */
    public Side getSide()
    {
        final Side side;

        switch (this)
        {
            case LEFT_TOP:
            case LEFT_CENTER:
            case LEFT_BOTTOM:
                side = PopupPlacement.Side.LEFT;
                break;

            case TOP_LEFT:
            case TOP_CENTER:
            case TOP_RIGHT:
                side = PopupPlacement.Side.TOP;
                break;

            case RIGHT_TOP:
            case RIGHT_CENTER:
            case RIGHT_BOTTOM:
                side = PopupPlacement.Side.RIGHT;
                break;

            case BOTTOM_LEFT:
            case BOTTOM_CENTER:
            case BOTTOM_RIGHT:
                side = PopupPlacement.Side.BOTTOM;
                break;

            case AUTO:
            case NONE:
            default:
                side = PopupPlacement.Side.NONE;
                break;
        }

        return side;
    }

    public boolean isAutoOrNone()
    {
        return this == PopupPlacement.AUTO || this == PopupPlacement.NONE;
    }

    /**
     * outFirst gets the first offset pixels (top or left) and outRest the rest. If offset
     * reaches the full size, outFirst is the whole subject and outRest is emptied.
     */
    private static void splitRect
    (
        final Rect subject,
        final Rect outFirst,
        final Rect outRest,
        final int  offset,
        final boolean     fromTop
    )
    {
        // This must come first: callers pass the same Rect as subject and outRest, and this
        // copy is taken before that Rect changes.
        outFirst.set(subject);

        // With subject 0,0,300,300 and offset 100 from the top, outFirst ends as 0,0,300,100 and
        // outRest as 0,100,300,300. An offset of 0 leaves outFirst empty, and an empty Rect
        // contains no anchor under Rect.contains.
        if (fromTop)
        {
            if (offset < subject.height())
            {
                outRest.set(subject);
                // outRest is copied from subject before outFirst is cut, which keeps it
                // correct when subject and outFirst are the same Rect.
                outFirst.bottom = (outRest.top += offset);
            }
            else
            {
                outRest.set(0, 0, 0, 0);
            }
        }
        else
        {
            if (offset < subject.width())
            {
                outRest.set(subject);

                outFirst.right = (outRest.left += offset);
            }
            else
            {
                outRest.set(0, 0, 0, 0);
            }
        }
    }

/*--------------------------------------------------------------------------------------------*/

    public enum Side
    {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        NONE;

        /**
         * Turns clockwise through TOP, RIGHT, BOTTOM and LEFT. NONE falls to the default and
         * becomes TOP, so rotate never returns NONE.
         */
        public Side rotate()
        {
            switch (this)
            {
                case TOP:
                    return PopupPlacement.Side.RIGHT;
                case RIGHT:
                    return PopupPlacement.Side.BOTTOM;
                case BOTTOM:
                    return PopupPlacement.Side.LEFT;
                case LEFT:
                default:
                    return PopupPlacement.Side.TOP;
            }
        }
    }
}
