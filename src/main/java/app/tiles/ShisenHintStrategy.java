package app.tiles;

/**
 * Hints and solutions for Mahjong boards matched in pairs. A pair is the two-tile case of
 * DefaultHintStrategy's rule; on boards with hidden tiles, Board.canMatchPlain makes each pair
 * take one tile from either side of the pivot.
 */
public class ShisenHintStrategy extends DefaultHintStrategy
{
}
