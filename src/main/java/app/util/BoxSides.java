/*
 * Immutable set of four integer edges, with width taken as right minus left and height as bottom
 * minus top. Scaling returns a new instance with each edge rounded to the nearest int, and taller
 * and wider choose between two instances by comparing those extents.
 */
package app.util;

public final class BoxSides
{
    public final int left, top, right, bottom;

    public BoxSides
    (
        final int leftEdge,
        final int topEdge,
        final int rightEdge,
        final int bottomEdge
    )
    {
        this.left  = leftEdge;
        this.top   =  topEdge;
        this.right = rightEdge;
        this.bottom= bottomEdge;
    }

    /**
     * Horizontal edges scale by x and vertical edges by y, and each edge is rounded on its own.
     * The width can therefore differ from the rounded scaled width: left 1, right 4 and x 0.5 give
     * 1 and 2, a width of 1, where 1.5 would round to 2.
     */
    public BoxSides scale
    (
        final float x,
        final float y
    )
    {
        return new BoxSides
        (
            Math.round(left * x),
            Math.round( top * y),
            Math.round(right* x), Math.round(bottom *y)
        );
    }

    public int getHeight()
    {
        return bottom - top;
    }

    public int getLeft()
    {
        return left;
    }

    public int getTop()
    {
        return top;
    }

    public int getWidth()
    {
        return right - left;
    }


    /**
     * Returns this only when it is strictly taller; on equal heights the argument is returned.
     */
    public BoxSides taller(final BoxSides larger)
    {
        return getHeight() > larger.getHeight() ? this : larger;
    }

    /**
     * Adds the two horizontal edges rather than subtracting them as getWidth does.
     */
    public int horizontalSum()
    {
        return left + right;
    }

    public BoxSides scaleUniform(final float linearScale)
    {
        return new BoxSides
        (
            Math.round(left  * linearScale),
            Math.round(top   * linearScale),
            Math.round(right * linearScale),
            Math.round(bottom* linearScale)
        );
    }

    public int verticalSum()
    {
        return top + bottom;
    }

    /**
     * Ties go to the argument, as in taller.
     */
    public BoxSides wider(final BoxSides broader)
    {
        return getWidth() > broader.getWidth() ? this : broader;
    }

/*--------------------------------------------------------------------------------------------*/

    public static BoxSides EMPTY = new BoxSides(0, 0, 0, 0);

    @Override
    public String toString()
    {
        return "FourSide (LTRB): " +
            left + " x " + top + " x " + right + " x " + bottom + "; Width = "
            + getWidth() + " Height = " + getHeight();
    }
}
