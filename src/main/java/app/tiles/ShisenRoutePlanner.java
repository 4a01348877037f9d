package app.tiles;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvorio.mahjong.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.Stack;

/**
 * Finds and draws paths joining two tiles on one layer with at most two turns. A path is stored as
 * its corner cells, each encoded as row << 8 | (column & 0xFF).
 */
public class ShisenRoutePlanner extends TileRenderer {
    private final String tag = "ShisenRoutePlanner";
    /**
     * This list is static, so every instance shares the cached routes. Both decodeTiles and
     * getTileIndices clear it.
     */
    private static final List<Route> routes = new ArrayList<>();
    /**
     * Both arrays hold one entry per tile, so a board with more than 256 tiles overflows them.
     * Tile ids are also packed into 8 bits in moves and in getTileCount.
     */
    private final int[] candidates = new int[256];
    private final int[] sortKeys = new int[256];
    /**
     * Stays null until isReady or drawTile finds a route. While it is null, layoutViews adds no
     * trail images.
     */
    private RouteCursor cursor = null;
    private Route currentRoute;
    private final TrailPainter painter = new TrailPainter();
    private int candidateCount;
    private int layer;
    private byte[][] grid;
    private int[] moves;
    private Board board;
    private int tileCount;

    @Override
    public void layoutViews(Board board, View[] views, int[] indices, int
            requiredCount) {
        painter.layoutViews(board, views, indices, requiredCount);
    }

    @Override
    public void updateViews(final Board board, View[] views, int[] indices, int
            requiredCount) {
        painter.updateViews(board, views, indices, requiredCount);
    }

    @Override
    public void reset() {
        painter.reset();
    }

    /**
     * Builds the route list from the runs that onPrepare made, so onPrepare must run first for
     * this board. Within a run, every pair of free tiles is tried once, the later tile against
     * each earlier one. Each connectable pair adds the route that canConnect left in currentRoute.
     * Both tiles of a run share the same layer bits, so the layer taken from the later tile serves
     * for both. The first tile of a run only starts the run here; later tiles pair with it through
     * j.
     */
    @Override
    public int decodeTiles(Board board, byte[] result) {
        int tileId;
        int tile;
        int groupBits;
        // reset cached routes
        routes.clear();
        // reset group starting index
        int groupStart = 0;
        // for each sorted tile after the first one
        for (int i = 1; i < tileCount; i++) {
            // if the highest bits of the entries 'groupStart' and 'i' differ, a new group starts
            if ((sortKeys[groupStart] ^ sortKeys[i]) < 0) {
                // set the group starting index to 'i'
                groupStart = i;
            // otherwise...
            } else {
                // get the current tile id
                tileId = tile = sortKeys[i] & 0x7fff;
                // if current tile is free...
                if (board.isFree(tileId)) {
                    // get the key value of current tile
                    int key = board.tileKey(tile);
                    // store the layer index of the current tile
                    groupBits = (key & 0xFF0000) >> 16;
                    // layer, row and column of the current tile
                    int[] savedTilePos = new int[3];
                    // store the index of the layer that stores the current tile
                    savedTilePos[0] = groupBits;
                    // store the row to which the current tile belongs
                    savedTilePos[1] = (key & 0xFF00) >> 8;
                    // store the column to which the current tile belongs
                    savedTilePos[2] = key & 0xFF;

                    // for each earlier tile of the same group
                    for (int j = groupStart; j < i; j++) {
                        // get the other tile id
                        tileId = (sortKeys[j]) & 0x7fff;
                        // if the other tile is free...
                        if (board.isFree(tileId)) {
                            // get the key value of the other tile
                            key = board.tileKey(tileId);
                            // store the row index of the other tile
                            int nextRow = (key & 0xFF00) >> 8;
                            // store the column index of the other tile
                            int nextCol = key & 0xFF;
                            // if the current tile is connectable to the other tile...
                            if (canConnect(board, savedTilePos[0], savedTilePos[1], savedTilePos[2],
                                    nextRow, nextCol)) {

                                // cache the found route
                                routes.add(currentRoute);
                            }
                        }
                    }
                }
            }
        }
        // This counts routes, not tiles, and is zero when no free pair connects.
        return routes.size();
    }


    @Override
    public int getTileCount(Board board) {
        // Needs currentRoute set by isReady or by a successful drawTile. The start tile's board
        // index goes in bits 8 and up and the end tile's in the low 8 bits. For example, start 5
        // and end 9 give 0x0509, so the end index must stay below 256.
        int startCell = currentRoute.startCell();
        int endCell = currentRoute.endCell();
        int layerIndex = currentRoute.getLayer();
        int i = board.indexOfTile(layerIndex, (startCell >> 8) & 0xff, startCell & 0xff) << 8;
        int j = board.indexOfTile(layerIndex, (endCell >> 8) & 0xff, endCell & 0xff);
        return i | j;
    }


    @Override
    public boolean isReady() {
        // Always picks the first cached route. With an empty list, currentRoute and cursor keep
        // their previous values.
        boolean hasHints = !routes.isEmpty();
        if (hasHints) {
            currentRoute = routes.get(0);
            cursor = new RouteCursor(currentRoute);
        }

        return hasHints;
    }


    @Override
    public boolean drawTile(Board board, int[] selected, int count) {
        // Masking the tile key to 16 bits leaves row << 8 | column, the same form as a route's end
        // cells, so on-board tiles compare directly.
        int tileId1 = board.tileKey(selected[0]) & 0xFFFF;
        int tileId2 = board.tileKey(selected[1]) & 0xFFFF;
        int idx = routes.size();
        boolean contains = false;
        // Searches from the last route backwards and accepts the pair in either order. When
        // nothing matches, currentRoute is left on routes.get(0), if there is one, while cursor
        // keeps its previous route.
        while (!contains && idx-- > 0) {
            currentRoute = routes.get(idx);
            int tmpId1 = currentRoute.startCell();
            int tmpId2 = currentRoute.endCell();
            contains = tmpId1 == tileId1 && tmpId2 == tileId2 || tmpId1 == tileId2 && tmpId2 == tileId1;
        }

        if (contains) {
            cursor = new RouteCursor(currentRoute);
        }

        return contains;
    }

    /**
     * Orders the tiles by group value, then by index. Each sort key is then replaced by the tile
     * index plus a run flag in bit 31. A run is a stretch with equal group value and equal layer
     * bits in the tile key. Consecutive runs get opposite flags, so decodeTiles finds a run
     * boundary by a negative XOR of two keys. Tile indices must fit in 16 bits.
     */
    @Override
    public void onPrepare(Board board, byte[] tileGroupBits) {
        // get the number of tiles on the Mahjong board
        tileCount = board.getTileCount();

        // for each tile position...
        for (int i = 0; i < tileCount; i++) {
            // put the group of the tile in the upper bits;
            // tile index is stored in the lower 16 bits
            sortKeys[i] = (tileGroupBits[i] << 16) | i;
        }

        // sort the tiles key
        Arrays.sort(sortKeys, 0, tileCount);

        // Group 3 at tile 7 gives the key 0x00030007. A negative byte group is sign-extended by
        // the shift and sorts before all others. Seeding the stored values from entry 0 keeps the
        // first tile from toggling the flag.
        int key = sortKeys[0] & 0xFFFF;
        // store the current sort key value (initialized to the first sort key)
        int groupValue = sortKeys[0] >> 16;
        // store the group bits (index of layer of Mahjong board)
        int groupBits = board.tileKey(key) & 0xFF0000;
        // initialize the current group bit flag
        int bitFlag = 0;
        // for each tile position
        for (int i = 0; i < tileCount; i++) {
            // get the current sort key value
            key = sortKeys[i] >> 16;
            // get the current tile key value
            int tileKey = board.tileKey(sortKeys[i] & 0xFFFF);
            // create the current group bits (index of layer of Mahjong board)
            int nextGroupBits = tileKey & 0xFF0000;
            // if the current sort key value and the current group bits are different from
            // stored values...
            if (key != groupValue || nextGroupBits != groupBits) {
                // A flip is enough because each run is only compared with the run right before it.
                // For example, runs A, A, B, C get the flags 0, 0, 0x80000000, 0.
                bitFlag = 0x80000000 ^ bitFlag; // switch MSB bit
                groupBits = nextGroupBits; // update the current group bits
                groupValue = key; // update the current sort key value
            }
            // store the current tile id with the group bit flag in its Most Significant Bit,
            // so neighbouring groups can be told apart
            sortKeys[i] = (sortKeys[i] & 0xFFFF) | bitFlag;
        }
    }


    @Override
    public void release() {
        painter.release();
    }

    /**
     * Plans pair removals from the top layer down and returns them packed as candidate << 8 |
     * partner. Returns null when some free tile finds no partner. Board free flags are restored
     * before returning. maxHintsNeeded must cover every pair found, or the store in solve throws.
     */
    @Override
    public int[] getTileIndices(Board board, int maxHintsNeeded) {
        this.board = board;
        routes.clear();
        moves = new int[maxHintsNeeded];
        layer = board.getLayerCount();
        candidateCount = 0;
        int[] indices = null;

        if (solve()) {
            indices = moves;
        }
        // Both are dropped so no board data is held between calls.
        grid = null;
        this.board = null;
        return indices;
    }

    public RouteCursor getCursor() {
        return cursor;
    }

    /**
     * A path stored as its corner cells: two cells for a straight route, three for one turn, four
     * for two turns. A middle row or column may lie one step outside the grid, such as -2, when
     * the path goes around the board edge.
     */
    private static class Route {
        int[] cells;
        private final int layer;
        public int startCell() {
            // get the address of the start cell in the route
            return cells[0];
        }

        public int endCell() {
            // get the end cell in the route
            return cells[cells.length-1];
        }

        /**
         * The given array is kept as is. Every route built in this class has at least two cells,
         * which startCell, endCell and RouteCursor rely on.
         */
        private Route(int layer, int... cells) {
            this.layer = layer;
            this.cells = cells;
        }

        public int getLayer() {
            return layer;
        }
    }

    /**
     * Tests whether the tiles at (row1, col1) and (row2, col2) on the given layer join by a
     * straight line, one turn or two turns, tried in that order. On success the matching route is
     * left in currentRoute; on failure currentRoute keeps what it held. Bit 3 (value 8) of a grid
     * cell marks it occupied, and positions advance in steps of 2. Both tiles therefore need the
     * same row parity and the same column parity for the scans to land on their targets.
     */
    boolean canConnect(Board board, int layer, int row1, int col1, int row2, int col2) {
        boolean connectable = false;
        // get the board data of 2D array
        grid = board.getLayerData()[layer];
        // clear the current tiles from the board data
        grid[row1][col1] &= ~8;
        // Both tile cells are cleared so scans can start on, pass through or end on them.
        // Otherwise the start cell would read as blocked.
        grid[row2][col2] &= ~8;

        // Collinear tiles whose line is blocked skip the one-turn test, which needs distinct rows
        // and columns, and go on to the two-turn search.
        if (row1 == row2) { // on same row
            // if can connect two tiles horizontally...
            connectable = isHorizontalClear(col1, col2, row1);
        } else if (col1 == col2) { // on same column
            // if can connect two tiles vertically...
            connectable = isVerticalClear(row1, row2, col1);
        }
        // if two collinear tiles can be connected...
        if (connectable) {
            // cache the route with zero turns to connect the tiles
            currentRoute = new Route(layer, (row1 << 8) | (col1 & 0xFF),
                    (row2 << 8) | (col2 & 0xFF)); // marks cell address to the board
        // otherwise...
        } else {
            // if neither tile is enclosed on all four sides
            if (!isEnclosed(row1, col1) && !isEnclosed(row2, col2)) {
                // if the first tile and the second tile are not on the same column or row
                if (col1 != col2 && row1 != row2) {
                    // connectable if can go horizontally from the first tile to the column of
                    // the second tile and then vertically to the second tile
                    connectable = isHorizontalClear(col1, col2, row1) && isVerticalClear(row1, row2,
                            col2);
                    // if can connect the tiles with one turn...
                    if (connectable) {
                        currentRoute = new Route(layer, (row1 << 8) | (col1 & 0xFF),
                                (row1 << 8) | (col2 & 0xFF),
                                (row2 << 8) | (col2 & 0xFF));

                        // otherwise...
                    } else {
                        // connectable if can go vertically from the first tile to the row of
                        // the second tile and then horizontally to the second tile
                        connectable = isHorizontalClear(col1, col2, row2) && isVerticalClear(row1,
                                row2, col1);
                        // if can connect the two tiles with one turn...
                        if (connectable) {
                            currentRoute = new Route(layer, (row1 << 8) | (col1 & 0xFF),
                                    (row2 << 8) | (col1 & 0xFF),
                                    (row2 << 8) | (col2 & 0xFF));
                        }
                    }
                }
                // otherwise...
                if (!connectable) {
                    // r1 and r2 become the farthest rows each tile can reach along its own column
                    // towards the other tile. Each stops before the first occupied cell or at the
                    // other tile's row.
                    int r1 = row1; // set the end row of path from first tile
                    int r2 = row2; // set the end row of path from second tile

                    // for each row from first tile towards second tile through the same column of
                    // first tile
                    int dir = row1 < row2 ? 2 : -2;
                    // The next cell is checked before stepping, so r1 never lands on an occupied
                    // cell. When row1 equals row2, both loops stop at once.
                    while (r1 != row2 && (grid[r1 + dir][col1] & (1 << 3)) != 8) {
                        r1 += dir;
                    }

                    // for each row from second tile towards first tile through the same column of
                    // second tile
                    while (r2 != row1 && (grid[r2 - dir][col2] & (1 << 3)) != 8) {
                        r2 -= dir;
                    }

                    // Rows in [min, max] are reachable from both columns. For example, row1 = 2
                    // reaching r1 = 8 and row2 = 10 reaching r2 = 4 tries rows 4, 6 and 8. An
                    // empty range (min > max) ends the search with r > max.
                    int min, max;
                    if (row1 < row2) {
                        min = r2; // set the minimum row to the end row from second tile
                        max = r1; // set the maximum row to the end row from first tile
                    } else {
                        min = r1; // set the minimum row to the end row from first tile
                        max = r2; // set the maximum row to the end row from second tile
                    }
                    int r;

                    // for each row reachable by both vertical paths...
                    for (r = min; (r <= max) &&
                            !isHorizontalClear(col1, col2, r); r += 2)
                        ;

                    // r stays on the row that was found and becomes the middle leg of the route
                    // built below.
                    connectable = (r <= max);
                    int c1 = col1; // set the end column of path from first tile
                    int c2 = col2; // set the end column of path from second tile
                    // if no free row joins the two vertical paths...
                    if (!connectable) {
                        // for each column from first tile towards second tile through the same row of
                        // first tile
                        dir = col1 < col2 ? 2 : -2;
                        // Same search with rows and columns swapped: c1 and c2 are the farthest
                        // columns reachable along each tile's own row.
                        while (c1 != col2 && (grid[row1][c1 + dir] & (1 << 3)) != 8) {
                            c1 += dir;
                        }

                        // for each column from second tile towards first tile through the same row of
                        // second tile
                        while (c2 != col1 && (grid[row2][c2 - dir] & (1 << 3)) != 8) {
                            c2 -= dir;
                        }

                        // set the minimum and maximum column reachable by both horizontal paths
                        if (col1 < col2) {
                            min = c2;
                            max = c1;
                        } else {
                            min = c1;
                            max = c2;
                        }

                        int c;
                        // for each column reachable by both horizontal paths...
                        for (c = min; (c <= max) &&
                                !isVerticalClear(row1, row2, c); c += 2)
                            ;

                        connectable = (c <= max);

                        // if can connect the tiles with two turns through a free column...
                        if (connectable) {
                            currentRoute = new Route(layer, (row1 << 8) | (col1 & 0xFF),
                                    (row1 << 8) | (c & 0xFF),
                                    (row2 << 8) | (c & 0xFF),
                                    (row2 << 8) | (col2 & 0xFF));
                        }
                    // the tiles connect with two turns through a free row
                    } else {
                        currentRoute = new Route(layer, (row1 << 8) | (col1 & 0xFF),
                                (r << 8) | (col1 & 0xFF),
                                (r << 8) | (col2 & 0xFF),
                                (row2 << 8) | (col2 & 0xFF));
                    }

                    // if the two tiles have not been connected, try a path around both tiles
                    if (!connectable) {
                        // store the row and column parities of the first tile
                        int p1 = row1 & 1;
                        // p1 and p2 decide where the outward scans below stop: one step past the
                        // grid. Towards higher indices that is grid.length - p1; towards lower
                        // indices it is p1 - 2, which is -2 for even rows and -1 for odd ones.
                        // Steps of 2 land exactly on the upper bound only when the row and column
                        // counts are even.
                        int p2 = col1 & 1;

                        // the vertical path from the first tile reaches the row of the second tile:
                        // scan the rows beyond it
                        if (r1 == row2) {
                            // Reached only when the first tile's column is free all the way to the
                            // second tile's row. The scan continues past that row in the same
                            // direction.
                            int last;
                            if (row1 <= row2) {
                                last = grid.length - p1;
                                dir = 2;
                            } else {
                                last = p1 - 2;
                                dir = -2;
                            }
                            while (!connectable) {
                                r1 += dir;
                                // The bound is tested before the grid is read, because last lies
                                // outside the array.
                                if (r1 == last) {
                                    break;
                                }
                                // Either column being occupied stops the scan, since both vertical
                                // legs must reach the candidate row.
                                if ((grid[r1][col1] & (1 << 3)) != 0 || (grid[r1][col2] & (1 << 3)) != 0) {
                                    break;
                                }
                                connectable = isHorizontalClear(col1, col2, r1);
                            }
                            // leaving the board counts as a free path
                            connectable = connectable || r1 == last;
                            // r1 may equal last here, so the middle cells of the route lie outside
                            // the grid. The trail painter draws such cells with reduced images.
                            if (connectable) {
                                currentRoute = new Route(layer, (row1 << 8) | (col1 & 0xFF),
                                        (r1 << 8) | (col1 & 0xFF),
                                        (r1 << 8) | (col2 & 0xFF),
                                        (row2 << 8) | (col2 & 0xFF));
                            }
                        }

                        // the vertical path from the second tile reaches the row of the first tile:
                        // scan the rows beyond it
                        if (!connectable && r2 == row1) {
                            // Mirror of the scan above, starting from the second tile's leg in the
                            // opposite direction. r2 walked from row2 to row1 in steps of 2, so
                            // both rows share the parity p1.
                            int last;
                            if (row1 > row2) {
                                last = grid.length - p1;
                                dir = 2;
                            } else {
                                last = p1 - 2;
                                dir = -2;
                            }
                            while (!connectable) {
                                r2 += dir;
                                if (r2 == last) {
                                    break;
                                }
                                if ((grid[r2][col1] & (1 << 3)) != 0 || (grid[r2][col2] & (1 << 3)) != 0) {
                                    break;
                                }
                                connectable = isHorizontalClear(col1, col2, r2);
                            }
                            // leaving the board counts as a free path
                            connectable = connectable || r2 == last;
                            if (connectable) {
                                currentRoute = new Route(layer, (row1 << 8) | (col1 & 0xFF),
                                        (r2 << 8) | (col1 & 0xFF),
                                        (r2 << 8) | (col2 & 0xFF),
                                        (row2 << 8) | (col2 & 0xFF));
                            }
                        }

                        // the horizontal path from the first tile reaches the column of the second
                        // tile: scan the columns beyond it
                        if (!connectable && c1 == col2) {
                            // The column scans follow the same pattern, using p2 and the column
                            // count.
                            int last;
                            if (col1 <= col2) {
                                last = grid[0].length - p2;
                                dir = 2;
                            } else {
                                last = p2 - 2;
                                dir = -2;
                            }
                            while (!connectable) {
                                c1 += dir;
                                if (c1 == last) {
                                    break;
                                }
                                if ((grid[row1][c1] & (1 << 3)) != 0 || (grid[row2][c1] & (1 << 3)) != 0) {
                                    break;
                                }
                                connectable = isVerticalClear(row1, row2, c1);
                            }
                            // leaving the board counts as a free path
                            connectable = connectable || c1 == last;
                            if (connectable) {
                                currentRoute = new Route(layer, (row1 << 8) | (col1 & 0xFF),
                                        (row1 << 8) | (c1 & 0xFF),
                                        (row2 << 8) | (c1 & 0xFF),
                                        (row2 << 8) | (col2 & 0xFF));
                            }
                        }

                        // the horizontal path from the second tile reaches the column of the first
                        // tile: scan the columns beyond it
                        if (!connectable && c2 == col1) {
                            int last;
                            if (col1 > col2) {
                                last = grid[0].length - p2;
                                dir = 2;
                            } else {
                                last = p2 - 2;
                                dir = -2;
                            }
                            while (!connectable) {
                                c2 += dir;
                                if (c2 == last) {
                                    break;
                                }
                                if ((grid[row1][c2] & (1 << 3)) != 0 || (grid[row2][c2] & (1 << 3)) != 0) {
                                    break;
                                }
                                connectable = isVerticalClear(row1, row2, c2);
                            }
                            // leaving the board counts as a free path
                            connectable = connectable || c2 == last;
                            if (connectable) {
                                currentRoute = new Route(layer, (row1 << 8) | (col1 & 0xFF),
                                        (row1 << 8) | (c2 & 0xFF),
                                        (row2 << 8) | (c2 & 0xFF),
                                        (row2 << 8) | (col2 & 0xFF));
                            }
                        }
                    }
                }
            }
        }
        // mark both tiles as occupied again
        grid[row1][col1] |= 1 << 3;
        // Both cells are re-marked occupied on every outcome. The grid only comes back unchanged
        // if both tiles were occupied on entry.
        grid[row2][col2] |= 1 << 3;
        // grid is always null after this call, so callers must assign it again before using
        // isEnclosed.
        grid = null;
        return connectable;
    }

    /**
     * Walks along the row in steps of 2 from the first column towards the second and reports
     * whether the cell it stops on is free. The walk stops early at an occupied cell, so the
     * result is true only if every cell from start to end is free, the start included. The two
     * columns must differ by an even amount, or the walk passes the end and leaves the array.
     */
    private boolean isHorizontalClear(int col2, int col1, int row1) {
        int startCol = col2;
        int endCol = col1;

        int direction = startCol < endCol ? 2 : -2;
        while (startCol != endCol && (grid[row1][startCol] & 1 << 3) != 8) {
            startCol += direction;
        }
        return (grid[row1][startCol] & 1 << 3) == 0;
    }

    /**
     * Column counterpart of isHorizontalClear, with the same rules.
     */
    private boolean isVerticalClear(int row2, int row1, int col1) {
        int startRow = row2;
        int endRow = row1;

        int direction = startRow < endRow ? 2 : -2;
        while (startRow != endRow && (grid[startRow][col1] & 1 << 3) != 8) {
            startRow += direction;
        }
        return (grid[startRow][col1] & 1 << 3) == 0;
    }

    /**
     * Swaps each slot i, from to - 1 down to from + 1, with a slot j drawn from [from, i), so no
     * slot is ever swapped with itself. Ranges shorter than two are left unchanged.
     */
    public void shuffle(int[] indices, int from, int to) {
        Random rnd = new Random();

        for (int i = to; --i > from;) {
            int j = rnd.nextInt(i - (from)) + (from);
            int temp = indices[i];
            indices[i] = indices[j];
            indices[j] = temp;
        }
    }

    /**
     * Fills candidates with free tile ids from getLayerStart(layer) up to, but not including,
     * getLayerStart(layer + 1). Each layer's tiles must therefore hold one contiguous id range.
     * The shuffle makes the pairing order random.
     */
    private int collectCandidates(Board board, int layer) {
        // reset candidate count
        candidateCount = 0;
        // get the starting address of given layer
        final int layerIndex = board.getLayerStart(layer);
        // get the starting address of next layer
        final int nextLayerIndex = board.getLayerStart(layer + 1);
        // get the organized free tiles
        BitSet freeTiles = board.getFreeTiles();
        // get the next free tile
        int next = freeTiles.nextSetBit(layerIndex);
        // for each next free tile on the board
        // that is before the next layer on the board...
        while (next != -1 && next < nextLayerIndex) {
            // cache the ID of the next free tile
            candidates[candidateCount++] = next;
            // get the next free tile
            next = freeTiles.nextSetBit(next + 1);
        }
        // random permute the candidates of the tiles
        shuffle(candidates, 0, candidateCount);
        return candidateCount;
    }

    // returns true when the cells above, below, left and right of the tile are all occupied
    private boolean isEnclosed(int row, int col) {
        // Needs grid set. With 20 rows, only rows 2 to 16 are tested, which keeps row + 2 at most
        // 18. A tile outside that band counts as not enclosed; columns follow the same rule.
        boolean result = true;
        // tiles near the border of the layer are never enclosed
        if ((row < 2) || (col < 2) || (row > grid.length - 4) || (col > grid[0].length - 4)) {
            result = false;
        // otherwise...
        } else {
            result = ((grid[row - 2][col] & (1 << 3)) != 0) &&
                    ((grid[row + 2][col] & (1 << 3)) != 0) &&
                    ((grid[row][col - 2] & (1 << 3)) != 0) &&
                    ((grid[row][col + 2] & (1 << 3)) != 0) &&
                    ((grid[row - 2][col] & (1 << 3)) != 0) &&
                    ((grid[row + 2][col] & (1 << 3)) != 0);
        }
        return result;
    }

    /**
     * Pairs tiles greedily, by position alone. For each layer from the top, it takes shuffled free
     * tiles one by one and removes the first partner found. It returns false as soon as one tile
     * finds no partner, which also stops all further layers. With no layers it returns true and
     * records no moves.
     */
    private boolean solve() {
        boolean solved = true;
        int candidateId;
        int partnerId;
        int row1;
        int col1;
        int tileId1;
        int tileData1;
        int wasted;
        int n = 0;
        // for each layer from the top while pairs keep being found...
        while (solved && layer-- > 0) {
            // collect and shuffle the free tiles of the current layer
            collectCandidates(board, layer);

            // while the solving can continue and free tiles are left...
            while (solved && candidateCount > 0) {
                // take the first tile from the collected free tiles
                candidateId = candidates[--candidateCount];
                // get the tile key on board
                tileData1 = board.tileKey(candidateId);
                // get the row of the first tile
                row1 = ((tileData1) & 0xFF00) >> 8;
                // get the column of the first tile
                col1 = ((tileData1) & 0xFF);
                // get the board data of 2D array
                grid = board.getLayerData()[layer];
                // whether the first tile is enclosed on all four sides
                boolean noFreeNeighbour = isEnclosed(row1, col1);
                // store the current candidate count
                wasted = candidateCount;
                // solved is reused: it becomes true again only when a partner is found for this
                // tile.
                solved = false;
                partnerId = 0;
                // index of an adjacent partner tile, if any
                tileId1 = -1;

                // for each remaining candidate while no partner has been found...
                while (!solved && wasted-- > 0) {
                    // get the candidate partner tile
                    partnerId = candidates[wasted];
                    // get the tile key on board
                    int tileData2 = board.tileKey(partnerId);
                    // get the row of the tile
                    int row2 = ((tileData2) & 0xFF00) >> 8;
                    // get the column of the tile
                    int col2 = ((tileData2) & 0xFF);
                    // if the two tiles are directly adjacent...
                    if (row1 == row2 && 2 == Math.abs(col1 - col2) ||
                            col1 == col2 && 2 == Math.abs(row1 - row2)) {
                        // An enclosed tile takes an adjacent partner at once. A tile that is not
                        // enclosed only notes the adjacent one as a fallback and keeps looking for
                        // a connectable partner.
                        solved = noFreeNeighbour;
                        // remember the index of the adjacent tile
                        tileId1 = wasted;
                    // otherwise...
                    } else {
                        // an enclosed tile can only be paired with an adjacent one
                        if (!noFreeNeighbour) {
                            // canConnect sets grid to null, and grid is not read again until the
                            // next candidate assigns it.
                            solved = canConnect(board, layer, row1, col1, row2, col2);
                        }
                    }
                }

                // fall back to the adjacent tile if no other partner was found
                if (!solved && tileId1 != -1) {
                    partnerId = candidates[tileId1];
                    solved = true;
                } else {
                    // When the loop ends on a found partner, the !solved short-circuit skips the
                    // last decrement, so wasted still holds that partner's index.
                    tileId1 = wasted;
                }
                // remove the pair from the board and store the move
                if (solved) {
                    // mark the tiles as not free
                    board.setTileFree(candidateId, false);
                    // The partner then leaves candidates by swapping with the last entry; the
                    // first tile already left when it was taken. The move packs both ids into 8
                    // bits each, so candidate 0x12 and partner 0x34 give 0x1234.
                    board.setTileFree(partnerId, false);
                    // remove the partner from the list of candidates
                    candidates[tileId1] = candidates[--candidateCount];
                    // store the pair as a move
                    moves[n++] = partnerId | (candidateId << 8);
                }
            }
        }

        // reset the tiles to their previous state after the solving
        while (n-- > 0) {
            // Undoes every setTileFree(false) in reverse, whether or not solving succeeded. move
            // >> 8 recovers the candidate and move & 0xFF the partner.
            final int move = moves[n];
            board.setTileFree(move >> 8, true);
            board.setTileFree(move & 0xFF, true);
        }

        return solved;
    }

    /**
     * Draws the trail of currentRoute as image views above the tile views, and fades out both the
     * tiles and the trail images.
     */
    private final class TrailPainter extends EffectBase {
        private int imageLevel = 0;
        private final int spinFrames = 3;
        private final Stack<Animation> pool = new Stack<>();

        public TrailPainter() {
            super(EffectStyle.SPIN_SHRINK);
        }

        @Override
        protected void layoutViews(Board board, View[] views, int[] indices, int numViews) {
            View startView, endView, prevView;
            Rect prevBounds = new Rect();
            // All tile views must share one FrameLayout parent, which also receives the trail
            // images.
            FrameLayout parent = (FrameLayout) views[indices[0]].getParent();
            Context ctx = parent.getContext();
            // The start tile is found by matching the low 16 bits of its view id against the
            // route's start cell. Tile view ids must therefore carry row << 8 | column there.
            int tid = (views[indices[0]].getId() & 0xFFFF);

            if (currentRoute.startCell() == tid) {
                startView = views[indices[0]];
                endView = views[indices[1]];
            } else {
                startView = views[indices[1]];
                endView = views[indices[0]];
            }

            int idx = 0;
            prevView = startView;

            for (int i = 0; i < numViews; i++) {
                int pos = parent.indexOfChild(views[indices[i]]);

                if (pos > idx) {
                    idx = pos;
                }
            }
            // idx ends one above the topmost tile view, so every trail image is inserted over the
            // tiles.
            idx = idx + 1;

            final int cols = board.getColumnCount(), rows = board.getRowCount();
            final Board.TileLayout setup = board.getTileLayout();
            final int tw = setup.getTileWidth(), th = setup.getTileHeight();
            // reduced size of cells outside the board
            final int edgeWidth = tw * 42 / 78, edgeHeight = th * 42 / 124;
            final boolean flipX = setup.isFlipX();

            // Tile views are faded with the flag true, so when the fade ends they are hidden but
            // stay attached.
            for (int i = 0; i < numViews; i++) {
                View view = views[indices[i]];
                startFade(view, true);
            }

            RouteCursor cursor = ShisenRoutePlanner.this.getCursor();
            ImageView iv;
            FrameLayout.LayoutParams layoutParams;
            Direction dir;
            int len, currentCell, currentPosX, prevCell = -1;
            byte currentPosY;

            while (cursor != null && cursor.hasNext()) {
                cursor.advance();
                currentCell = cursor.getCurrentCell();
                currentPosX = currentCell >> 8;
                currentPosY = (byte) (currentCell & 0xFF);

                if (prevCell != -1) {
                    int prevPosX = prevCell >> 8;
                    byte prevPosY = (byte) (prevCell & 0xFF);

                    // number of cells between the previous and the current cell
                    len = (Math.abs(prevPosX - currentPosX) + Math.abs(prevPosY - currentPosY)) / 2;

                    // Only gaps longer than one step get a bar. The bar spans len - 1 cells
                    // between the two corner images; for example, columns 2 and 10 give len 4 and
                    // a bar 3 tiles long.
                    if (len > 1) {
                        len = len - 1;
                        iv = new ImageView(ctx);
                        iv.setImageLevel(imageLevel);
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                        iv.setPadding(0,0,0,0);
                        dir = Direction.directionBetween(currentCell, prevCell);
                        layoutParams = null;

                        switch (dir) {
                            case NORTH:
                            case SOUTH:
                                int h = len * th, iw, img;

                                // The bar width follows the previous cell's column and is narrow
                                // when that column lies outside the board on either side.
                                if (prevPosY < 0) {
                                    iw = edgeWidth;
                                    img = R.drawable.route_bar_vertical_left;
                                } else if (prevPosY < cols) {
                                    iw = tw;
                                    img = R.drawable.route_bar_vertical;
                                } else {
                                    iw = edgeWidth;
                                    img = R.drawable.route_bar_vertical_right;
                                }

                                layoutParams = new FrameLayout.LayoutParams(iw, h, Gravity.TOP);
                                layoutParams.setMargins(
                                        flipX ? prevBounds.left : prevBounds.right - iw,
                                        dir == Direction.SOUTH ? prevBounds.bottom :
                                                prevBounds.top - h, 0, 0);
                                iv.setImageResource(img);
                                break;

                            case EAST:
                            case WEST:
                                int w = len * tw, ih, img2;

                                if (prevPosX < 0) {
                                    ih = edgeHeight;
                                    img2 = R.drawable.route_bar_horizontal_left;
                                } else if (prevPosX < rows) {
                                    ih = th;
                                    img2 = R.drawable.route_bar_horizontal;
                                } else {
                                    ih = edgeHeight;
                                    img2 = R.drawable.route_bar_horizontal_right;
                                }

                                layoutParams = new FrameLayout.LayoutParams(w, ih, Gravity.TOP);
                                layoutParams.setMargins(dir == Direction.WEST ?
                                        prevBounds.left - w : prevBounds.right, prevBounds.top,
                                        0, 0);
                                iv.setImageResource(img2);
                                break;
                        }

                        // prevBounds always holds the bounds of the last image placed, and every
                        // following image is positioned against it.
                        prevBounds.set(layoutParams.leftMargin, layoutParams.topMargin,
                                layoutParams.leftMargin + layoutParams.width,
                                layoutParams.topMargin + layoutParams.height);

                        parent.addView(iv, idx, layoutParams);
                        startFade(iv, false);
                    }
                }

                // Each route cell, end or corner, gets one image after any bar leading to it.
                iv = new ImageView(ctx);
                iv.setImageLevel(imageLevel);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setPadding(0,0,0,0);
                // currentPosX is the row and currentPosY the signed column, so cells outside the
                // board get the reduced size.
                int h = (currentPosX >= 0 && currentPosX < rows) ? th : edgeHeight;
                int w = (currentPosY >= 0 && currentPosY < cols) ? tw : edgeWidth;

                layoutParams = new FrameLayout.LayoutParams(w, h, Gravity.TOP);
                PathSegment step = cursor.getStep();

                switch (step) {
                    case NORTH_END_STEP:
                    case SOUTH_END_STEP:
                    case EAST_END_STEP:
                    case WEST_END_STEP:
                        iv.setImageResource(step.getImage());
                        layoutParams.setMargins(flipX ? prevView.getLeft() :
                                prevView.getRight() - w, prevView.getTop(),0,0);
                        // The first cap sits on the start tile; switching prevView puts the
                        // closing cap on the end tile.
                        prevView = endView;
                        break;
                    // For corners, pickImage returns the alternative image when the row check
                    // holds, the last image when only the column check holds, and otherwise the
                    // base image.
                    case WEST_NORTH_STEP:
                        iv.setImageResource(step.pickImage(currentPosX >= rows, currentPosY >= cols));
                        layoutParams.setMargins(prevBounds.right, prevBounds.top,0,0);
                        break;
                    case WEST_SOUTH_STEP:
                        iv.setImageResource(step.pickImage(currentPosX < 0, currentPosY >= cols));
                        layoutParams.setMargins(prevBounds.right, prevBounds.top,0,0);
                        break;
                    case EAST_NORTH_STEP:
                        iv.setImageResource(step.pickImage(currentPosX >= rows, currentPosY < 0));
                        layoutParams.setMargins(prevBounds.left - w, prevBounds.top,0,0);
                        break;
                    case EAST_SOUTH_STEP:
                        iv.setImageResource(step.pickImage(currentPosX < 0, currentPosY < 0));
                        layoutParams.setMargins(prevBounds.left - w, prevBounds.top,0,0);
                        break;
                    case NORTH_EAST_STEP:
                        iv.setImageResource(step.pickImage(currentPosX >= rows, currentPosY < 0));
                        layoutParams.setMargins(flipX ? prevBounds.left :
                                prevBounds.right - w, prevBounds.bottom, 0, 0);
                        break;
                    case NORTH_WEST_STEP:
                        iv.setImageResource(step.pickImage(currentPosX >= rows, currentPosY >= cols));
                        layoutParams.setMargins(flipX ? prevBounds.left :
                                prevBounds.right - w, prevBounds.bottom, 0, 0);
                        break;
                    case SOUTH_EAST_STEP:
                        iv.setImageResource(step.pickImage(currentPosX < 0, currentPosY < 0));
                        layoutParams.setMargins(flipX ? prevBounds.left :
                                prevBounds.right - w, prevBounds.top - h, 0, 0);
                        break;
                    case SOUTH_WEST_STEP:
                        iv.setImageResource(step.pickImage(currentPosX < 0, currentPosY >= cols));
                        layoutParams.setMargins(flipX ? prevBounds.left :
                                prevBounds.right - w, prevBounds.top - h, 0, 0);
                        break;
                    default:
                        break;
                }

                prevBounds.set(layoutParams.leftMargin, layoutParams.topMargin,
                        layoutParams.leftMargin + layoutParams.width,
                        layoutParams.topMargin + layoutParams.height);
                parent.addView(iv, idx, layoutParams);
                startFade(iv, false);
                prevCell = currentCell;
            }

            // Cycles through levels 0, 1 and 2 across calls.
            imageLevel = (imageLevel + 1) % spinFrames;
        }

        @Override
        protected void updateViews(final Board board, final View[] views, final int[] indices,
                int numViews) {
            View view;
            Animation animation;
            for (int i = 0; i < numViews; i++) {
                view = views[indices[i]];
                animation = createAnimation(false);
                animation.setAnimationListener(listener);
                // The end callback finds the view again by the animation's hash code.
                viewsByAnimation.put(animation.hashCode(), view);
                view.setVisibility(View.VISIBLE);
                view.startAnimation(animation);
            }
        }

        @Override
        public void release() {
            super.release();
            imageLevel = 0;
        }

        /**
         * A true flag marks a tile view, which is hidden at the end and kept. False marks a trail
         * image, which is removed. The tag therefore holds TRUE or null, never FALSE.
         */
        private void startFade(View view, Boolean isTile) {
            Animation delay;

            // Animations go back to the pool when they end and are reused here.
            if (pool.isEmpty()) {
                delay = new AlphaAnimation(1.0f, 0.0f);
                delay.setInterpolator(interpolator);
            } else {
                delay = pool.pop();
                delay.setStartTime(-1); // set the animation state as "pending start"
            }

            delay.setDuration(425);
            delay.setStartOffset(50);
            delay.setFillAfter(false);
            delay.setFillEnabled(false);
            delay.setAnimationListener(new TrailAnimationListener());
            view.setTag(isTile ? isTile : null);
            view.startAnimation(delay);
            viewsByAnimation.put(delay.hashCode(), view);
        }

        private final class TrailAnimationListener implements Animation.AnimationListener {
            private static void detachView(View view) {
                final ViewGroup parent = (ViewGroup) view.getParent();

                if (parent != null) {
                    parent.removeView(view);
                }
            }

            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An animation with no registered view is not returned to the pool.
                final View view = viewsByAnimation.remove(animation.hashCode());

                if (view != null) {
                    pool.push(animation);
                    final Boolean isTile = (Boolean) view.getTag();

                    if (isTile != null && isTile.booleanValue()) {
                        view.setVisibility(View.INVISIBLE);
                        view.clearAnimation();
                    } else {
                        view.setVisibility(View.GONE);
                        view.clearAnimation();
                        // Removal is posted so the parent's children are not changed from within
                        // the animation callback.
                        view.post(() -> detachView(view));
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        }
    }

    /**
     * Walks a route cell by cell. Call hasNext before each advance, then read the cell and its
     * image step.
     */
    public static class RouteCursor {
        private final Route route;
        private int index;
        private int cell;
        private PathSegment step;

        public RouteCursor(Route route) {
            this.route = route;
            this.index = 0; // head of route
        }

        public int getCurrentCell() {
            return this.cell;
        }

        /**
         * Sets the current cell and picks its step: end caps for the first and last cells, a turn
         * for inner cells. Always returns true.
         */
        public boolean advance() {
            this.cell = route.cells[index];

            if (this.index == 0) { // head of route
                int[] c = route.cells;
                Direction dir = Direction.directionBetween(c[1], c[0]);
                switch (dir) {
                    case WEST:
                        step = PathSegment.WEST_END_STEP;
                        break;
                    case NORTH:
                        step = PathSegment.NORTH_END_STEP;
                        break;
                    case EAST:
                        step = PathSegment.EAST_END_STEP;
                        break;
                    case SOUTH:
                        step = PathSegment.SOUTH_END_STEP;
                        break;
                }

            } else if (this.index == route.cells.length - 1) { // end of route
                int[] c = route.cells;
                Direction dir = Direction.directionBetween(c[c.length - 2], c[c.length - 1]);
                switch (dir) {
                    case WEST:
                        step = PathSegment.WEST_END_STEP;
                        break;
                    case NORTH:
                        step = PathSegment.NORTH_END_STEP;
                        break;
                    case EAST:
                        step = PathSegment.EAST_END_STEP;
                        break;
                    case SOUTH:
                        step = PathSegment.SOUTH_END_STEP;
                        break;
                }
            } else {
                // a cell inside the route is a turn
                Direction prevDir = Direction.directionBetween(route.cells[index-1], route.cells[index]);
                Direction nextDir;

                // A direction pair not listed here leaves step as it was for the previous cell.
                switch (prevDir) {
                    case EAST:
                        nextDir = Direction.directionBetween(route.cells[index+1], cell);
                        switch (nextDir) {
                            case NORTH:
                                step = PathSegment.EAST_NORTH_STEP;
                                break;
                            case SOUTH:
                                step = PathSegment.EAST_SOUTH_STEP;
                                break;
                        }
                        break;
                    case WEST:
                        nextDir = Direction.directionBetween(route.cells[index+1], cell);
                        switch (nextDir) {
                            case NORTH:
                                step = PathSegment.WEST_NORTH_STEP;
                                break;
                            case SOUTH:
                                step = PathSegment.WEST_SOUTH_STEP;
                                break;
                        }
                        break;
                    case NORTH:
                        nextDir = Direction.directionBetween(route.cells[index+1], cell);
                        switch (nextDir) {
                            case EAST:
                                step = PathSegment.NORTH_EAST_STEP;
                                break;
                            case WEST:
                                step = PathSegment.NORTH_WEST_STEP;
                                break;
                        }
                        break;
                    case SOUTH:
                        nextDir = Direction.directionBetween(route.cells[index+1], cell);
                        switch (nextDir) {
                            case EAST:
                                step = PathSegment.SOUTH_EAST_STEP;
                                break;
                            case WEST:
                                step = PathSegment.SOUTH_WEST_STEP;
                                break;
                        }
                        break;
                }
            }
            index++;
            return true;
        }

        public PathSegment getStep() {
            return step;
        }

        public boolean hasNext() {
            return index < route.cells.length;
        }
    }

    // drawable resource ids of the trail images
    public enum PathSegment {
        NORTH_END_STEP(R.drawable.route_north_end),
        SOUTH_END_STEP(R.drawable.route_south_end),
        EAST_END_STEP(R.drawable.route_east_end),
        WEST_END_STEP(R.drawable.route_west_end),
        WEST_NORTH_STEP(R.drawable.route_west_north, R.drawable.route_west_north_alt,
                R.drawable.route_west_north_last),
        WEST_SOUTH_STEP(R.drawable.route_west_south, R.drawable.route_west_south_alt,
                R.drawable.route_west_south_last),
        EAST_NORTH_STEP(R.drawable.route_east_north, R.drawable.route_east_north_alt,
                R.drawable.route_east_north_last),
        EAST_SOUTH_STEP(R.drawable.route_east_south, R.drawable.route_east_south_alt,
                R.drawable.route_east_south_last),
        NORTH_EAST_STEP(R.drawable.route_east_north, R.drawable.route_east_north_alt,
                R.drawable.route_east_north_last),
        NORTH_WEST_STEP(R.drawable.route_west_north, R.drawable.route_west_north_alt,
                R.drawable.route_west_north_last),
        SOUTH_EAST_STEP(R.drawable.route_east_south, R.drawable.route_east_south_alt,
                R.drawable.route_east_south_last),
        SOUTH_WEST_STEP(R.drawable.route_west_south, R.drawable.route_west_south_alt,
                R.drawable.route_west_south_last);

        private final int baseImage, altImage, lastImage;

        PathSegment(int image) {
            this.lastImage = image;
            this.altImage = image;
            this.baseImage = image;
        }

        PathSegment(int image, int altImage, int lastImage) {
            this.baseImage = image;
            this.altImage = altImage;
            this.lastImage = lastImage;
        }

        int getImage() {
            return baseImage;
        }
        int pickImage(boolean altCheck, boolean lastCheck) {
            return altCheck ? altImage : lastCheck ? lastImage : baseImage;
        }
    }

    public enum Direction {
        NORTH, SOUTH, EAST, WEST, SAME;

        /**
         * The row comes back through the signed shift and the column through the byte cast, so
         * off-board values survive. For example, (-2 << 8) | 4 is -508, which gives row -2 and
         * column 4; column -2 is stored as 0xFE and read back as -2. NORTH means the first row is
         * smaller and WEST the first column is smaller, with rows tested before columns.
         */
        public static Direction directionBetween(int first, int second) {
            int y1 = first >> 8;
            byte x1 = (byte) (first & 0xff);
            int y2 = second >> 8;
            byte x2 = (byte) (second & 0xff);

            return y1 < y2 ? NORTH : y1 > y2 ? SOUTH :
                    x1 < x2 ? WEST : x1 > x2 ? EAST : SAME;
        }
    }
}
