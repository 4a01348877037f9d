package app.tiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.robolectric.RuntimeEnvironment;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.BitSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BoardTest {
    private Context context;

    @Before
    public void loadBoards() {
        context = RuntimeEnvironment.getApplication();
        Board.loadAllBoards(context, AppConfig.flavor, context.getResources().getStringArray(R.array.BoardLayouts));
    }

    private Board open(String id) {
        Board board = Board.openBoard(context, null, id, true);
        board.computeFreeTiles();
        return board;
    }

    @Test
    public void flavorLoadsEveryListedBoard() {
        for (String id : new String[]{"pyramid", "fortress", "triangle", "shisen_small", "shisen_large"}) {
            assertNotNull(id, Board.getBoard(id));
        }
        Board[] trio = Board.filterBoards(null, "Trio", null);
        assertEquals(1, trio.length);
        assertEquals("triangle", trio[0].getId());
        assertEquals(5, Board.filterBoards(null, "Unsolved", null).length);
    }

    @Test
    public void dealByTileIndicesIsFullyRemovable() {
        for (String id : new String[]{"pyramid", "triangle"}) {
            Board board = open(id);
            TileRenderer hinter = board.createHinter();
            int perMatch = board.getTilesPerMatch();
            assertEquals(perMatch == 2 ? ShisenHintStrategy.class : DefaultHintStrategy.class, hinter.getClass());
            BitSet before = (BitSet) board.getFreeTiles().clone();
            int[] moves = null;
            for (int tries = 0; moves == null && tries < 50; tries++) {
                moves = hinter.getTileIndices(board, board.getTileCount() / perMatch);
            }
            assertNotNull(id, moves);
            assertEquals("planning leaves the board as it was", before, board.getFreeTiles());
            BitSet removed = new BitSet();
            for (int move : moves) {
                for (int i = 0; i < perMatch; i++, move >>= 8) {
                    int tile = move & 0xff;
                    assertTrue(id + " tile " + tile + " free when its match comes", board.isFree(tile));
                    board.setTileFree(tile, false);
                    removed.set(tile);
                }
            }
            assertEquals(board.getTileCount(), removed.cardinality());
        }
    }

    @Test
    public void freeTileRuleBlocksSidesAndTop() {
        Board flat = open("fortress");
        // row 0: columns 0 and 14 end the row, column 2 has neighbours on both sides
        assertTrue(flat.isFree(flat.indexOfTile(0, 0, 0)));
        assertTrue(flat.isFree(flat.indexOfTile(0, 0, 14)));
        assertFalse(flat.isFree(flat.indexOfTile(0, 0, 2)));
        flat.setTileFree(flat.indexOfTile(0, 0, 0), false);
        assertTrue("one open side frees a tile", flat.isFree(flat.indexOfTile(0, 0, 2)));

        Board pyramid = open("pyramid");
        int covered = pyramid.indexOfTile(1, 2, 4);
        assertTrue(pyramid.isFree(pyramid.indexOfTile(1, 2, 2)));
        assertFalse(pyramid.isFree(covered));
        pyramid.setTileFree(pyramid.indexOfTile(1, 2, 2), false);
        assertFalse("still covered by layer 2", pyramid.isFree(covered));
        pyramid.setTileFree(pyramid.indexOfTile(2, 3, 4), false);
        pyramid.setTileFree(pyramid.indexOfTile(2, 3, 6), false);
        assertTrue(pyramid.isFree(covered));
    }

    @Test
    public void canMatchAndHintPair() {
        Board board = open("fortress");
        TileRenderer hinter = board.createHinter();
        byte[] kinds = new byte[256];
        for (int i = 0; i < kinds.length; i++) kinds[i] = (byte) i;
        int left = board.indexOfTile(0, 2, 0), right = board.indexOfTile(0, 4, 14), blocked = board.indexOfTile(0, 6, 2);
        kinds[left] = kinds[right] = kinds[blocked] = 100;
        hinter.onPrepare(board, kinds);
        assertEquals("one free pair", 1, hinter.decodeTiles(board, kinds));
        assertTrue(hinter.isReady());
        assertEquals(left << 8 | right, hinter.getTileCount(board));
        assertTrue(board.canMatch(left, right));
        assertTrue(hinter.drawTile(board, new int[]{left, right}, 2));
        assertFalse("a blocked tile", hinter.drawTile(board, new int[]{left, blocked}, 2));
        assertFalse("another kind", hinter.drawTile(board, new int[]{left, board.indexOfTile(0, 0, 0)}, 2));

        Board trio = open("triangle");
        TileRenderer trioHinter = trio.createHinter();
        for (int i = 0; i < kinds.length; i++) kinds[i] = (byte) i;
        int a = trio.indexOfTile(0, 0, 0), b = trio.indexOfTile(0, 2, 10), c = trio.indexOfTile(1, 2, 3);
        kinds[a] = kinds[b] = kinds[c] = 100;
        assertEquals(1, trioHinter.decodeTiles(trio, kinds));
        assertEquals(a << 16 | b << 8 | c, trioHinter.getTileCount(trio));
        assertFalse("two of three", trioHinter.drawTile(trio, new int[]{a, b}, 2));
        assertTrue(trioHinter.drawTile(trio, new int[]{a, b, c}, 3));
    }

    @Test
    public void layoutParserRefusesBadDefinitions() throws Exception {
        String head = "<BoardDefinition layers=\"1\" rows=\"2\" columns=\"6\"><Layer id=\"0\"><Row id=\"0\">";
        assertEquals("two pairs load", 4, parse(head.replace("6", "8") + "0-4</Row></Layer></BoardDefinition>"));
        assertEquals("three tiles in pairs", 0, parse(head + "0-3</Row></Layer></BoardDefinition>"));
        assertEquals("rows larger than the tiles need", 0,
                parse(head.replace("rows=\"2\"", "rows=\"4\"").replace("6", "4") + "0-2</Row></Layer></BoardDefinition>"));
        assertEquals("row past the columns", 0, parse(head.replace("6", "4") + "0-3</Row></Layer></BoardDefinition>"));
    }

    /** Loads a board from the given definition text through Board.loadBoard; 0 tiles when refused. */
    private int parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        AttributeSet attributes = Xml.asAttributeSet(parser);
        XmlResourceParser resourceParser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{XmlResourceParser.class}, (proxy, method, args) -> {
                    if (method.getName().equals("close")) return null;
                    try {
                        return XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(parser, args);
                    } catch (NoSuchMethodException e) {
                        return AttributeSet.class.getMethod(method.getName(), method.getParameterTypes()).invoke(attributes, args);
                    }
                });
        Resources real = context.getResources();
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                return name.equals("test_board") ? 1 : super.getIdentifier(name, defType, defPackage);
            }

            @Override
            public XmlResourceParser getXml(int id) {
                return id == 1 ? resourceParser : super.getXml(id);
            }
        };
        Context wrapped = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        return Board.loadBoard(wrapped, "test_board").getTileCount();
    }

    @Test
    public void scoresAreKeptInOrder() {
        Board board = Board.loadBoard(context, "fortress");
        assertEquals(0, board.addScore(context, 200));
        assertEquals(0, board.addScore(context, 100));
        assertEquals(1, board.addScore(context, 150));
        assertEquals("an equal time goes after", 2, board.addScore(context, 150));
        assertArrayEquals(new String[]{" 01:40 ", " 02:30 ", " 02:30 ", " 03:20 "}, board.formatScores());
        assertEquals(200, board.getTargetScore());
        for (int i = 0; i < 6; i++) board.addScore(context, 300);
        assertEquals("a time worse than the ten best", -1, board.addScore(context, 400));
        assertEquals(10, Board.loadBoard(context, "fortress").countScores());
        assertEquals(" 01:40 ", Board.loadBoard(context, "fortress").formatScores()[0]);
    }

    @Test
    public void tileSetsLoadWithFortyTwoFaces() {
        for (String name : new String[]{context.getString(R.string.default_tile_set), "christmas"}) {
            TileSet tileSet = TileSet.loadTileSet(context, name);
            assertNotNull(name, tileSet);
            assertEquals(42, tileSet.getTiles(40, 60).length);
            assertEquals(3, tileSet.scaleWalls(40, 60).length);
            Board.TileLayout layout = open("pyramid").createTileLayout(tileSet, 800, 600);
            assertTrue(layout.getWidth() < 800 && layout.getHeight() < 600 && layout.getTileWidth() > 20);
        }
    }
}
