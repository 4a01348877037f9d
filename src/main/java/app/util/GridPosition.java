/*
 * Mutable grid coordinate of layer, row and column plus an extra value. The coordinate packs into
 * one int with a byte each under a fixed top byte, and set changes all four fields in place.
 */
package app.util;

public final class GridPosition
{
    int layer, column, row;
    int extra;

    public GridPosition
    (
        final int levelZ,
        final int levelRow,
        final int levelColumn
    )
    {
        this.layer  = levelZ;
        this.row    = levelRow;
        this.column = levelColumn;
        this.extra  = 0;
    }

    /**
     * Packs as toArgb does. Parameters are layer, column, row in that order; row still goes to bits
     * 8 to 15 and column to 0 to 7.
     */
    public static final int packArgb
    (
        final int layer,
        final int column,
        final int row
    )
    {
        return ((layer << 16)
            + (row << 8)
            +   column + 0x01000000);
    }

    public int getColumn()
    {
        return column;
    }

    public int getExtra()
    {
        return extra;
    }

    /**
     * Layer goes to bits 16 to 23, row to bits 8 to 15 and column to bits 0 to 7, with 0x01 as the
     * top byte, so layer 2, row 3, column 4 gives 0x01020304. The parts are added, not masked, so
     * values above 255 spill into the next byte, and extra is not packed.
     */
    public final int toArgb()
    {
        return ((layer << 16)
            +     (row <<  8)
            +     (column)
            + 0x01000000);
    }

    public int getLayer()
    {
        return layer;
    }

    public int getRow()
    {
        return row;
    }

    /**
     * Arguments come in the order layer, row, column, extra, unlike packArgb, which takes layer,
     * column, row.
     */
    public void set
    (
        final int levelZ,
        final int levelY,
        final int levelX,
        final int levelExtra
    )
    {
        layer  = levelZ;
        row    = levelY;
        column = levelX;
        extra  =   levelExtra;
    }

    @Override
    public String toString()
    {
        return "Layer "  +  layer +
               ", Column " + column +
               ", Row "    +    row;
    }
}
