package app.tiles;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShisenRoutePlannerTest {
    /**
     * Turns of the route joining tiles a and b (row, column) of shisen_small, four rows of eight
     * tiles, after the listed tiles are removed; -1 when the planner finds none.
     */
    private int turns(int[] a, int[] b, int[]... removed) {
        Context context = RuntimeEnvironment.getApplication();
        Board.loadAllBoards(context, AppConfig.flavor, context.getResources().getStringArray(R.array.BoardLayouts));
        Board board = Board.openBoard(context, null, "shisen_small", true);
        board.computeFreeTiles();
        for (int[] tile : removed) board.setTileFree(board.indexOfTile(0, tile[0], tile[1]), false);
        byte[] kinds = new byte[256];
        for (int i = 0; i < kinds.length; i++) kinds[i] = (byte) i;
        int first = board.indexOfTile(0, a[0], a[1]), second = board.indexOfTile(0, b[0], b[1]);
        kinds[first] = kinds[second] = 100;
        ShisenRoutePlanner planner = (ShisenRoutePlanner) board.createHinter();
        planner.onPrepare(board, kinds);
        planner.decodeTiles(board, kinds);
        if (!planner.drawTile(board, new int[]{first, second}, 2)) return -1;
        ShisenRoutePlanner.RouteCursor cursor = planner.getCursor();
        int cells = 0;
        for (; cursor.hasNext(); cells++) cursor.advance();
        return cells - 2;
    }

    @Test
    public void pathsWithUpToTwoTurns() {
        assertEquals("straight across a gap", 0, turns(new int[]{4, 0}, new int[]{4, 4}, new int[]{4, 2}));
        assertEquals("one corner", 1, turns(new int[]{0, 0}, new int[]{2, 2}, new int[]{0, 2}));
        assertEquals("around the top edge", 2, turns(new int[]{0, 0}, new int[]{0, 14}));
    }

    @Test
    public void pathNeedingThreeTurnsIsRefused() {
        // the only way from (2, 2) to (6, 6) is east, south, east, south
        assertEquals(-1, turns(new int[]{2, 2}, new int[]{6, 6}, new int[]{2, 4}, new int[]{4, 4}, new int[]{4, 6}));
    }
}
