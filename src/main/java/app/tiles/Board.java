/*
 * Keeps a registry of tile boards read from XML resources, the tile grid of the board being
 * played, and each board's best times. loadAllBoards creates one Board for each matching
 * colon-separated variant string. loadLayout later parses that board's XML into sorted packed tile
 * rows, and openBoard or reload turns them into the shared static grid, tile keys and layer starts
 * through buildTileGrid. computeFreeTiles then sets the free-tile bits from the whole grid, and
 * setTileFree keeps them current by rechecking only the neighbors of a changed tile. Because the
 * grid, its backup and the category counts are static, only one board's grid exists at a time, and
 * backup must run before restore.
 */
package app.tiles;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.game.GameVariant;

import com.syvorio.mahjong.R;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

import app.util.BoxSides;
import app.util.GridPosition;
import app.util.ResourceLoader;

/**
 * Static fields hold the board registry, the grid of the one board in play and its backup;
 * instance fields hold one board's layout data, labels and scores, so instance methods that touch
 * the grid assume this board built it last.
 */
@SuppressWarnings({"WeakerAccess", "CanBeFinal", "FieldCanBeLocal", "ConstantConditions", "RedundantSuppression", "JavaDoc"})
public class Board
{
	// Horizontal and vertical skew applied to the scaled tile edges in TileLayout, which sets how
	// far each layer is shifted; both default to 1.
	public float xSkewFactor;
	public float ySkewFactor;
	// View size stored by setViewSize and passed to createTileLayout by openBoard.
	private static int viewWidth;
	private static int viewHeight;
	// grid saved by backup()
	private static byte[][][] backupLayers;
	// grid values of the wall types, combined with the occupied bit 8
	private final static byte[] WALL_BITS = {0, 20, 36, 52};
	// All registered boards keyed by board id; being a TreeMap, it makes filterBoards and the
	// other loops over it visit boards in id order.
	private static final Map BOARDS = new TreeMap();
	// packed tile rows of the layout being parsed: layer, row, column, length and wall type
	private final static int[] TILE_POSITIONS = new int[256 * 2];
	// packed tile rows of the named shapes
	private static final int[] SHAPE_TILES = new int[256 * 2];
	// Per-layer count of non-wall tiles in the layout being parsed, used only for the ShisenSho
	// per-layer check; 30 slots match the layer limit checked on BoardDefinition.
	private final static int[] layerTileCounts = new int[30];
	// shape name to the start of the shape in SHAPE_TILES (upper 16 bits) and its number of rows (lower 16 bits)
	private final static Map shapes = new HashMap();
	private static boolean loaded = false;

	// Copy of tileKeys taken by backup() and written back by restore().
	private final static int[] backupTiles = new int[256];
	// Copy of layerStarts taken by backup() and written back by restore().
	private final static int[] backupLayerStarts = new int[31];
	// Offsets {row, column} of the top left cells of tiles touching a tile's left or right side on
	// the same layer: two columns away, and one row up, level or one row down.
	private static final int[][] FAR_NEIGHBORS = new int[][]{{-1, -2}, {0, -2}, {1, -2}, {-1, 2}, {0, 2}, {1, 2}};
	// Offsets {row, column} of the top left cells on the layer below whose 2x2 footprint overlaps
	// a tile's footprint, so those tiles can be rechecked when the tile changes.
	private static final int[][] NEAR_NEIGHBORS = new int[][]
			{{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {0, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
	// sorted packed positions of the tiles
	private final static int[] tileKeys = new int[256];
	// grid of the current board by layer, row and column: 9 is the top left cell of a tile,
	// 10 one of its other cells, bit 8 marks an occupied cell
	private static byte[][][] layers = null;
	// index of the first tile of each layer
	private final static int[] layerStarts = new int[31];

	// Category name to bit flag, filled once from the tile_categories array by the first
	// constructor; "All" maps to -1, so it overlaps any non-zero flag set.
	private final static Map CATEGORY_FLAGS = new TreeMap();
	// number of boards with scores for each category
	private static final Map categoryScores = new TreeMap();
	private final static int[] DEFAULT_SOUND_IDS = {R.raw.mahjongsoundstile1, R.raw.mahjongsoundstile2};

	// Copy of blockedTiles taken by backup() and put back by restore().
	private final BitSet savedBlockedTiles = new BitSet(256);

	// True when the pivot lies inside the grid, so some tiles are on the blocked side; set by
	// applyLayout.
	private boolean hasHiddenTiles;

	// Whole seconds since boot, shared by all boards; a random layout takes its variant from the
	// value current when it is parsed and then renews it.
	private static long seedTime = SystemClock.elapsedRealtime() / 1000;

	// Counts variant strings that matched the game variant and have an XML resource, including
	// ones marked Ignore or with an unexpected field count.
	private static int boardCount = 0;

	// Free state per tile index, the index being the tile's position in tileKeys; filled by
	// computeFreeTiles and updated by setTileFree and updateWall.
	private final BitSet freeTiles = new BitSet(256);
	// tiles on the near side of the pivot
	private final BitSet blockedTiles = new BitSet(256);

	// Cached layout for the current view size; setViewSize clears it on every board and openBoard
	// rebuilds it.
	private TileLayout tileLayout = null;
	private final String boardId;
	// hex string of the hash code of the board id
	private final String hashId;
	private final String title;
	private String displayName;
	private final String sizeLabel;
	private final String layoutLabel;
	private final String layoutName;
	private final String description;
	private final boolean freeVersion;
	// title with whitespace replaced by underscores
	private final String storageKey;
	// preference key of the high scores
	private final String scoresKey;
	private final String sizeName;
	// Number of non-wall tiles; the loop bound of computeFreeTiles and the base of scoreTarget.
	private int tileCount;
	// Tiles taken per match: 2 by default, and 2 whenever ShisenSho rules are set.
	private int tilesPerMatch;
	private int layerCount;
	// Grid width in cells. Each tile covers two columns and two rows, so a row of n tiles spans 2n
	// columns.
	private int columnCount;
	private int rowCount;
	// time returned as target when there are no scores
	private long scoreTarget;
	// Union of this board's category bits; the Unsolved bit is added or cleared as scores appear
	// and disappear.
	private int categoryFlags;
	// Packed tile rows in ascending order: layer in bits 24 and up, row in bits 16-23, first
	// column in bits 8-15, tile count in bits 2-7 and wall type in bits 0-1.
	private int[] packedTiles;
	private int infoMessage;
	private int backgroundId;
	private int wonSoundId;
	private int lostSoundId;
	private int[] soundIds;
	// pivot row or column
	private int shapeThreshold;
	// best times in seconds, ended by WORST_TIME
	private final long[] highScores = new long[11];
	// Marks an empty score slot and sorts after every real time.
	private static final long WORST_TIME = Long.MAX_VALUE;
	// Scores moved aside by undo() so restoreUndoScores() can bring them back; slot 0 at
	// WORST_TIME means there is nothing to restore.
	private final long[] undoScores = new long[11];
	// True once applyLayout or copyLayoutFrom has filled the layout fields; openBoard and reload
	// parse the XML while it is false.
	private boolean initialized = false;
	// set for ShisenSho rules
	private boolean randomLayout;
	private int randomSets;
	// Seed this board's current variant was chosen from, saved and restored through the state
	// bundle.
	private long lastSeed = seedTime;

	// Creates a registered board without parsing its layout, which loadLayout reads later. When
	// stored scores exist, constructing a board also raises the shared category score counts.
	private Board(Context context, String id, String name, String size, String layout, String unlockType,
	              String parentName, String category)
	{
		boardId = id;
		hashId = Integer.toHexString(id.hashCode());
		title = name;
		this.displayName = name;
		sizeName = size;
		layoutName = layout;
		description = parentName;
		freeVersion = !unlockType.endsWith("Free");
		storageKey = name.replaceAll("\\s", "_");
		// Shared preference key of the scores, e.g. the title "Red Tower" gives
		// Red_Tower_HIGH_SCORES.
		scoresKey = storageKey + "_HIGH_SCORES";
		// translated labels of layout and size
		Resources resources = context.getResources();
		// Known layout names map to translated strings; any other name is shown as given.
		switch (layoutName.toLowerCase())
		{
			case "halves":
				layoutLabel = resources.getString(R.string.s1x2);
				break;
			case "layered":
				layoutLabel = resources.getString(R.string.shql);
				break;
			case "trio":
				layoutLabel = resources.getString(R.string.trio);
				break;
			case "standard":
				layoutLabel = resources.getString(R.string.std);
				break;
			default:
				layoutLabel = layout;
				break;
		}
		switch (sizeName.toLowerCase())
		{
			case "large":
				sizeLabel = resources.getString(R.string.large);
				break;
			case "medium":
				sizeLabel = resources.getString(R.string.med);
				break;
			case "small":
				sizeLabel = resources.getString(R.string.small);
				break;
			default:
				sizeLabel = size;
				break;
		}
		// Populate the category flags map
		// The map is static and filled once, by the first board created. Entry 0 of the array gets
		// no flag and "All" matches every bit; later entries get 1, 2, 4 and so on.
		if (CATEGORY_FLAGS.isEmpty())
		{
			String[] cats = context.getResources().getStringArray(R.array.tile_categories);
			CATEGORY_FLAGS.put("All", -1);
			int flags = 1;
			for (int i = 1; i < cats.length; ++i)
			{
				CATEGORY_FLAGS.put(cats[i], flags);
				// Each later category gets the next higher bit, so categories can be combined in
				// one int.
				flags <<= 1;
			}
		}
		// Looked up by name, so the tile_categories array must contain an "Unsolved" entry or the
		// unboxing fails.
		int unsolved = (Integer) CATEGORY_FLAGS.get("Unsolved");
		categoryFlags = 0;
		// category flags of the board
		for (String part : category.split(","))
		{
			// Unknown category names are ignored; "All" contributes -1, which sets every bit,
			// Unsolved included.
			Integer flag = (Integer) CATEGORY_FLAGS.get(part);
			if (flag != null)
			{
				categoryFlags |= flag;
			}
		}
		// A board with stored scores is counted once in each category it belongs to; otherwise it
		// is marked Unsolved and not counted.
		if (restoreScores(context))
		{
			updateCategoryScores(1);
		}
		else
		{
			// boards without scores are unsolved
			categoryFlags |= unsolved;
		}
		resetBackup();
	}

	private String getDescription()
	{
		return description;
	}

	// Formats seconds as " h:mm:ss " from one hour up, else as " mm:ss ", with a space on each
	// side; e.g. 3725 gives " 1:02:05 " and 125 gives " 02:05 ".
	private String formatTime(long time)
	{
		int secs = (int) (time % 60);
		int mins = (int) ((time / 60) % 60);
		int hours = (int) (time / 3600);
		String formattedTime;
		if (hours > 0)
			formattedTime = String.format(Locale.US, " %d:%02d:%02d ", hours, mins, secs);
		else
			formattedTime = String.format(Locale.US, " %02d:%02d " , mins, secs);
		return formattedTime;
	}

	public static boolean isLoaded(String name)
	{
		return BOARDS.containsKey(name);
	}

	// Stores the view size for all boards and drops every cached TileLayout, so the next openBoard
	// without backup sizes tiles for the new view.
	public static void setViewSize(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
		// layouts depend on the view size, so they are computed again
		for (Object o : BOARDS.values())
		{
			Board board = (Board) o;
			board.tileLayout = null;
		}
	}

	// Returns the packed tile rows read by TileLayout.computeBounds; the field itself is returned,
	// not a copy.
	static int[] getTiles(Board board)
	{
		return board.packedTiles;
	}

	// Stores a freshly parsed layout and marks the board initialized; called at the end of each
	// successful parse of a definition without crossReference.
	private void applyLayout(String displayName, int infoMessage, int backgroundId, int[] packedTiles,
	                         int layerCount, int rowCount, int columnCount, int tilesPerMatch, int tileCount,
	                         float xSkewFactor, float ySkewFactor, int shapeThreshold, int wonSoundId,
	                         int lostSoundId, int[] soundIds, boolean randomLayout, int randomSets)
	{
		this.displayName = displayName;
		this.infoMessage = infoMessage;
		this.backgroundId = backgroundId;
		this.wonSoundId = wonSoundId;
		this.lostSoundId = lostSoundId;
		this.soundIds = soundIds != null ? soundIds : DEFAULT_SOUND_IDS;
		this.packedTiles = packedTiles;
		this.layerCount = layerCount;
		this.columnCount = columnCount;
		this.rowCount = rowCount;
		this.tilesPerMatch = tilesPerMatch;
		this.xSkewFactor = xSkewFactor;
		this.ySkewFactor = ySkewFactor;
		this.shapeThreshold = shapeThreshold;
		this.randomLayout = randomLayout;
		this.randomSets = randomSets;
		this.tileCount = tileCount;
		// The pivot defaults to the larger of the row and column counts, so a definition without a
		// pivot attribute has no hidden tiles.
		hasHiddenTiles = shapeThreshold < Math.max(rowCount, columnCount);
		// Fallback target of five seconds per match, e.g. 144 tiles in pairs give 72 * 5 = 360.
		scoreTarget = tileCount / tilesPerMatch * 5;
		initialized = true;
	}

	static int columnCountOf(Board board)
	{
		return board.columnCount;
	}

	static int layerCountOf(Board board)
	{
		return board.layerCount;
	}

	static int rowCountOf(Board board)
	{
		return board.rowCount;
	}

	static boolean isRandomOf(Board board)
	{
		return board.randomLayout;
	}

	// Returns the static grid, which belongs to whichever board ran buildTileGrid last.
	static byte[][][] getCurrentLayers()
	{
		return layers;
	}

	private boolean isInitialized()
	{
		return initialized;
	}

	// Builds a fresh grid from packedTiles, gives each non-wall tile its index, and fills tileKeys
	// and layerStarts. It also marks tiles on the blocked side of the pivot. The static grid is
	// replaced, so backup() must run first if the previous grid is to be kept.
	private void buildTileGrid(Context context)
	{
		// Orientation value 2 is landscape, where the pivot applies to columns instead of rows.
		boolean rotateOffAxis = 2 == context.getResources().getConfiguration().orientation;
		int layerTotal = layerCount;
		int rowTotal = rowCount;
		int columnTotal = columnCount;
		// A new array on every call, so an array kept by backup() is not overwritten.
		layers = new byte[layerTotal][rowTotal][columnTotal];
		// Slots past the last tile hold Integer.MAX_VALUE, so they sort after every real key in
		// the binary searches of indexOf.
		Arrays.fill(tileKeys, Integer.MAX_VALUE);
		blockedTiles.clear();
		int trueTile = 0;
		int lastLayer = -1;
		for (int position : packedTiles)
		{
			// Unpacks one row, e.g. 0x0102040C gives layer 1, row 2, first column 4, three tiles
			// and wall type 0, so x1 is 10 and tiles start at columns 4, 6 and 8.
			int layer = position >>> 24;
			int y = 0xff & (position >> 16);
			int x0 = 0xff & (position >> 8);
			int tileLength = (position >> 2) & 0x3f;
			int x1 = tileLength * 2 + x0;
			int wallType = position & 3;
			// Records the index of the first tile of each layer; this relies on packedTiles being
			// sorted with the layer in the top bits.
			if (lastLayer != layer)
			{
				layerStarts[layer] = trueTile;
				lastLayer = layer;
			}
			byte[][] grid = layers[layer];
			for (int x = x0; x < x1; x += 2)
			{
				// the cells of the tile other than its top left one
				grid[y + 1][x] = 10;
				grid[y][x + 1] = 10;
				grid[y + 1][x + 1] = 10;
				// A wall segment marks its top left cell with its wall bits and the occupied bit,
				// gets no index, and stays out of tileKeys, blockedTiles and the tile count.
				if (wallType > 0)
					grid[y][x] = (byte) (WALL_BITS[wallType] | 8);
				else
				{
					grid[y][x] = 9;
					// Tiles whose row (portrait) or column (landscape) is at or before the pivot
					// go into blockedTiles, e.g. pivot 6 marks rows 0 to 6.
					if ((rotateOffAxis && x <= shapeThreshold) || (!rotateOffAxis && y <= shapeThreshold))
						blockedTiles.set(trueTile);
					// A tile's index is the order in which it is reached here; indexOf later finds
					// it by binary search, so the keys must come out ascending.
					tileKeys[trueTile] = GridPosition.packArgb(layer, x, y);
					trueTile++;
				}
			}
		}
		// Slots from layerCount to the array end hold the total tile count, so the tiles of the
		// last layer end at getLayerStart(layerCount).
		Arrays.fill(layerStarts, layerCount, layerStarts.length, trueTile);
	}

	// Parses the XML definition named by id into board and returns board. Shape blocks are read
	// into TILE_POSITIONS, moved to SHAPE_TILES and replayed with offsets by UseShape. Set blocks
	// give offsets to the Layer and Row tags inside them, and Row text adds packed tile rows. At
	// the end of BoardDefinition the layout is checked and applied, or copied from the
	// crossReference board. Any error is printed and the board is returned as it stands.
	private static Board loadLayout(Context context, String id, Board board)
	{
		Resources resources = context.getResources();
		// the pivot is read from another attribute in landscape orientation
		String pivotAttribute = 2 == resources.getConfiguration().orientation ? "pivotColumn" : "pivotRow";
		// getIdentifier returns 0 when no XML resource has this name.
		int shapeRef = resources.getIdentifier(id, "xml", context.getPackageName());
		// Shape names belong to one definition, so the table starts empty and is cleared again
		// after parsing.
		shapes.clear();
		XmlResourceParser parser = null;
		try
		{
			if (shapeRef == 0)
			{
				throw new Exception("Missing Board Definition File " + id);
			}
			parser = resources.getXml(shapeRef);

			// attribute names, suffixed with the chosen variant for random layouts
			String ignoreAttribute = "ignoreSet";
			String rowOffsetAttribute = "rowOffset";
			String columnOffsetAttribute = "columnOffset";
			boolean skip = false;
			// Row and layer of -1 mean no Row or Layer tag is open; Row text outside them is
			// rejected.
			int row = -1;
			int currentLayer = -1;
			// Next free slot in TILE_POSITIONS; inside a Shape it runs on past the board's rows
			// and is rolled back when the shape ends.
			int trueTile = 0;
			int layerOffset = 0;
			int rowOffset = 0;
			int colOffset = 0;
			int repCount = 1;
			int firstRow = 0;
			int firstColumn = 0;
			int wallType = 0;
			int layerCountTotal = 0;
			int columnCountTotal = 0;
			int rowCountTotal = 0;
			// highest layer, row and column that hold tiles
			int layerRange = 0;
			int rowRange = 0;
			int colRange = 0;
			int shapeReadStart = 0;
			// Next free slot in SHAPE_TILES, growing across all shapes of the definition.
			int shapeStoreStart = 0;
			String shapeName = null;
			boolean inShape = false;
			int tileTotal = 0;
			String source = null;
			String displayName = null;
			int boardHint = 0;
			boolean shisenRules = false;
			int randomSets = 0;
			int background = 0;
			int wonSound = 0;
			int lostSound = 0;
			int[] sounds = null;
			int tilesPerMatch = 2;
			float skewXfactor = 1;
			float skewYfactor = 1;
			int pivot = -1;
			// Handles start tags, Row text and end tags in document order; state set by a start
			// tag lasts until the matching end tag resets it.
			int next = parser.next();
			while (next != XmlPullParser.END_DOCUMENT)
			{
				switch (next)
				{
					case XmlPullParser.START_TAG:
						String token = parser.getName();
						if (token.equalsIgnoreCase("BoardDefinition"))
						{
							// The description attribute, when present, overrides the name, and the
							// id is used when both are missing.
							displayName = parser.getAttributeValue(null, "name");
							if (displayName == null)
								displayName = id;
							String descriptionText = parser.getAttributeValue(null, "description");
							if (descriptionText != null)
								displayName = descriptionText;
							boardHint = ResourceLoader.getResourceId(context, id, parser, "string",
									"infoMessage", false);
							shisenRules = parser.getAttributeBooleanValue(null, "shisenRules", false);
							randomSets = parser.getAttributeIntValue(null, "randomSets", 0);
							// a random layout picks its variant from the last seed and takes a new seed
							if (randomSets > 0)
							{
								board.lastSeed = seedTime;
								seedTime = SystemClock.elapsedRealtime() / 1000;
								// Picks the variant, e.g. a seed of 12345 with 4 sets gives index
								// 1, so attributes such as rowOffset-1 and ignoreSet-1 are read in
								// place of the plain names.
								int index = (int) (board.lastSeed % randomSets);
								columnOffsetAttribute = "columnOffset-" + index;
								rowOffsetAttribute = "rowOffset-" + index;
								ignoreAttribute = "ignoreSet-" + index;
							}
							background = ResourceLoader.getResourceId(context, id, parser, "drawable",
									"background", false);
							wonSound = ResourceLoader.getResourceId(context, id, parser,
									"raw", "gameWonSound", false);
							lostSound = ResourceLoader.getResourceId(context, id, parser,
									"raw", "gameLostSound", false);
							sounds = ResourceLoader.getResourceIds(context, id, parser, "raw",
									"soundEffects", false);

							tilesPerMatch = parser.getAttributeIntValue(null, "tilesPerMatch", 2);
							// Under ShisenSho rules tiles always match in pairs, whatever
							// tilesPerMatch says.
							if (shisenRules)
							{
								tilesPerMatch = 2;
							}
							// A crossReference definition reads no grid of its own; its layout is
							// copied at the end tag.
							source = parser.getAttributeValue(null, "crossReference");
							if (source == null)
							{
								skewXfactor = parser.getAttributeFloatValue(null, "xSkewFactor", 1);
								skewYfactor = parser.getAttributeFloatValue(null, "ySkewFactor", 1);
								layerCountTotal = parser.getAttributeIntValue(null, "layers", -1);
								columnCountTotal = parser.getAttributeIntValue(null, "columns", -1);
								rowCountTotal = parser.getAttributeIntValue(null, "rows", -1);
								pivot = parser.getAttributeIntValue(null, pivotAttribute, Math.max(rowCountTotal, columnCountTotal));

								Arrays.fill(layerTileCounts, 0);
								// Accepts 1 to 30 layers and 1 to 50 rows and columns, which keeps
								// layer, row and column inside their 8-bit packed fields and gives
								// every layer a slot in layerTileCounts.
								if (layerCountTotal <= 0 || layerCountTotal > 30
									|| rowCountTotal <= 0 || rowCountTotal > 50
									|| columnCountTotal <= 0 || columnCountTotal > 50)
								{
									throw new Exception("Invalid layer, row or column count at line " + parser.getLineNumber() + ": file " + id);
								}
								trueTile = 0;
								tileTotal = 0;
							}
						} else if (token.equalsIgnoreCase("Shape"))
						{
							shapeName = parser.getAttributeValue(null, "name");
							if (shapeName == null)
							{
								throw new Exception("Shape must have a name attribute at line " + parser.getLineNumber() + ": file " + id);
							}
							// setHeight on a Shape stacks each of its rows onto that many layers.
							repCount = parser.getAttributeIntValue(null, "setHeight", 1);
							// the tiles of the shape are read after the tiles read so far
							shapeReadStart = trueTile;
							layerOffset = 0;
							rowOffset = 0;
							colOffset = 0;
							inShape = true;
						} else if (token.equalsIgnoreCase("Set"))
						{
							// Set attributes apply to the Layer and Row tags inside it until its
							// end tag; ignoreSet, or ignoreSet-n for a random variant, skips its
							// Row text.
							skip = parser.getAttributeBooleanValue(null, ignoreAttribute, false);
							layerOffset = parser.getAttributeIntValue(null, "layerOffset", 0);
							rowOffset = parser.getAttributeIntValue(null, rowOffsetAttribute, 0);
							colOffset = parser.getAttributeIntValue(null, columnOffsetAttribute, 0);
							repCount = parser.getAttributeIntValue(null, "setHeight", 1);
							// The Set must fit the grid: its offsets must lie inside the declared
							// counts, and all of its setHeight layers must be below
							// layerCountTotal.
							if ((layerOffset < 0) || ((layerOffset + repCount - 1) >= layerCountTotal)
									|| (rowOffset < 0) || (rowOffset >= rowCountTotal)
									|| (colOffset < 0) || (colOffset >= columnCountTotal))
							{
								throw new Exception("layerOffset, rowOffset or columnOffset invalid in Set tag at line " + parser.getLineNumber() + ": file " + id);
							}
						} else if (token.equalsIgnoreCase("Layer"))
						{
							currentLayer = parser.getAttributeIntValue(null, "id", -1);
							// The layer id is shifted by the Set's layerOffset in place, and every
							// layer that setHeight fills must exist.
							if ((currentLayer < 0) || ((currentLayer += layerOffset) + repCount - 1 >= layerCountTotal))
							{
								throw new Exception("Layer id out of range at line " + parser.getLineNumber() + ": file " + id);
							}
							// layerRange tracks the highest layer used, which is checked against
							// the declared count at the end.
							if (currentLayer + repCount - 1 > layerRange)
								layerRange = currentLayer + repCount - 1;
							int rowIndent = parser.getAttributeIntValue(null, "rowIndent", 0);
							// firstRow becomes the Layer's rowIndent plus the Set's rowOffset; Row
							// ids are counted from it.
							if ((rowIndent < 0) || ((firstRow = rowIndent + rowOffset) >= rowCountTotal))
							{
								throw new Exception("rowIndent (plus rowOffset) out of range at line " + parser.getLineNumber() + ": file " + id);
							}
						} else if (token.equalsIgnoreCase("Row"))
						{
							row = parser.getAttributeIntValue(null, "id", -1);
							// The Row id is made absolute by adding firstRow, e.g. id 3 with
							// rowIndent 2 and rowOffset 1 gives row 6.
							if ((row < 0) || ((row += firstRow) >= rowCountTotal))
							{
								throw new Exception("Row id out of range at line " + parser.getLineNumber() + ": file " + id);
							}
							if (row > rowRange)
								rowRange = row;
							int columnIndent = parser.getAttributeIntValue(null, "columnIndent", 0);
							// firstColumn is the columnIndent plus the Set's columnOffset; column
							// numbers in the text are counted from it.
							if ((columnIndent < 0) || ((firstColumn = columnIndent + colOffset) >= columnCountTotal))
							{
								throw new Exception("columnIndent (plus columnOffset) out of range at line " + parser.getLineNumber() + ": file " + id);
							}
							// wallType defaults to 1 when the boolean wallSegment is true, else to
							// 0; only 0 to 3 are accepted.
							wallType = parser.getAttributeIntValue(null, "wallType",
									parser.getAttributeBooleanValue(null, "wallSegment", false) ? 1 : 0);
							if ((wallType < 0) || (wallType > 3))
							{
								throw new Exception("wallType must be integer value 1-3 at  " + parser.getLineNumber() + ": file " + id);
							}
						} else if (token.equalsIgnoreCase("UseShape"))
						{
							// UseShape needs a shape defined earlier in the same file.
							shapeName = parser.getAttributeValue(null, "name");
							if (shapeName == null || !shapes.containsKey(shapeName))
							{
								throw new Exception("UseShape must have a known 'name' attribute at line " + parser.getLineNumber() + ": file " + id);
							}
							skip = parser.getAttributeBooleanValue(null, ignoreAttribute, false);
							if (!skip)
							{
								layerOffset = parser.getAttributeIntValue(null, "layerOffset", 0);
								rowOffset = parser.getAttributeIntValue(null, rowOffsetAttribute, 0);
								colOffset = parser.getAttributeIntValue(null, columnOffsetAttribute, 0);
								// A shape entry holds its start in SHAPE_TILES in the upper 16
								// bits and its row count in the lower 16, e.g. 0x00050003 means
								// three rows starting at slot 5.
								int entry = (Integer) shapes.get(shapeName);
								int count = entry & 0xffff;
								int start = (entry >> 16) & 0xffff;
								for (int tile = 0; tile < count; ++tile)
								{
									int rawXY = SHAPE_TILES[start++];
									int layer = layerOffset + ((rawXY >> 24) & 0xff);
									int y = rowOffset + ((rawXY >> 16) & 0xff);
									int x = colOffset + ((rawXY >> 8) & 0xff);
									int elements = (rawXY >> 2) & 0x3f;
									int tileType = rawXY & 3;
									// outerX and outerY are the last column and the lower row the
									// shape row covers once offsets are added, e.g. column 4 with
									// three tiles gives 9.
									int outerX = x + (elements * 2) - 1;
									int outerY = y + 1;
									if ((layer >= layerCountTotal) || (outerY >= rowCountTotal) || (outerX >= columnCountTotal))
									{
										throw new Exception("UseShape layer, row or column our of range at line " + parser.getLineNumber() + ": file " + id);
									}
									if (layer > layerRange)
										layerRange = layer;
									if (outerY > rowRange)
										rowRange = outerY;
									if (outerX > colRange)
										colRange = outerX;
									// The shape row is repacked with the offsets added; the column
									// field takes its first column x, not outerX.
									TILE_POSITIONS[trueTile++] = (layer << 24) | (y << 16) | (x << 8) | (elements << 2) | tileType;
									// Shape tiles are counted here, once per use, because nothing
									// was counted while the shape was read.
									if (tileType == 0)
									{
										tileTotal += elements;
										layerTileCounts[layer] += elements;
									}
								}
							}
						}
						break;
					case XmlPullParser.TEXT:
						if (!skip)
						{
							// All whitespace is removed, so row text can span lines and be
							// indented.
							String definitions = parser.getText().replaceAll("\\s", "");
							// Text is only valid inside an open Layer and Row, and must not be
							// empty.
							if (-1 == currentLayer || -1 == row || definitions.length() == 0)
							{
								throw new Exception("Missing Layer or Row tag or empty Row tag at line " + parser.getLineNumber() + ": file " + id);
							}
							// Each '+' group is placed one grid row below the previous one, since
							// row advances after every group; e.g. "0-2+1" puts two tiles at row r
							// and one tile at row r + 1.
							for (String def : definitions.split("\\+"))
							{
								if (def.length() > 0)
								{
									// Each comma item is start or start-count; appending "-1"
									// makes "5" read as "5-1" and turns "5-3" into "5-3-1", whose
									// third part is ignored.
									for (String column : def.split(","))
									{
										// a single column becomes a span of one by the added -1
										String[] colSpan = (column + "-1").split("-");
										if (colSpan.length < 2 || !colSpan[0].matches("\\d+") || !colSpan[1].matches("[1-9]\\d*"))
										{
											throw new Exception("Invalid column range format at line " + parser.getLineNumber() + ": file " + id);
										}
										// e.g. "4-3" with firstColumn 2 starts at column 6 and
										// ends at column 6 + 3 * 2 - 1 = 11.
										int startColumnIndex = Integer.valueOf(colSpan[0]) + firstColumn;
										int size = Integer.valueOf(colSpan[1]);
										int lastColumnIndex = startColumnIndex + (size * 2) - 1;
										if (lastColumnIndex > colRange)
										{
											colRange = lastColumnIndex;
										}
										if (lastColumnIndex >= columnCountTotal)
										{
											throw new Exception("Invalid column range definition at line " + parser.getLineNumber() + ": file " + id + " " + definitions);
										}
										// One packed row is written per setHeight layer, each on
										// the next layer up.
										for (int layer = 0; layer < repCount; ++layer)
											TILE_POSITIONS[trueTile++] = ((currentLayer + layer) << 24) // 8 bit layer
													| (row << 16) // 8 bit row
													| (startColumnIndex << 8) // 8 bit column
													| (size << 2) // 6 bits for size
													| wallType; // 2 bits for wall type
										// tiles of a shape are counted where the shape is used
										if (!inShape && (wallType == 0))
										{
											tileTotal += size * repCount;
											for (int layer = 0; layer < repCount; ++layer)
											{
												layerTileCounts[currentLayer + layer] += size;
											}
										}
									}
								}
								// The row reached here counts toward rowRange, so after a single
								// group it is the lower row of its tiles.
								if (++row > rowRange)
									rowRange = row;
							}
						}
						break;
					// End tags undo what their start tags set, so sibling Sets, Layers, Rows and
					// UseShapes start from the defaults.
					case XmlPullParser.END_TAG:
						token = parser.getName();
						if (token.equalsIgnoreCase("UseShape"))
						{
							skip = false;
							layerOffset = 0;
							rowOffset = 0;
							colOffset = 0;
							repCount = 1;
						} else if (token.equalsIgnoreCase("Row"))
						{
							// A closed Row leaves no current row, so text after it is rejected.
							row = -1;
						} else if (token.equalsIgnoreCase("Layer"))
						{
							currentLayer = -1;
						} else if (token.equalsIgnoreCase("Set"))
						{
							skip = false;
							layerOffset = 0;
							rowOffset = 0;
							colOffset = 0;
							repCount = 1;
						} else if (token.equalsIgnoreCase("Shape"))
						{
							// move the tiles read for the shape into the shape table
							int tiles = trueTile - shapeReadStart;
							System.arraycopy(TILE_POSITIONS, shapeReadStart, SHAPE_TILES, shapeStoreStart, tiles);
							// Registers the shape, e.g. three rows stored from slot 5 give (5 <<
							// 16) | 3.
							shapes.put(shapeName, (shapeStoreStart << 16) | tiles);
							shapeStoreStart += tiles;
							// Rolls back TILE_POSITIONS, so the shape's rows are not part of the
							// board until a UseShape adds them.
							trueTile = shapeReadStart;
							inShape = false;
						} else if (token.equalsIgnoreCase("BoardDefinition"))
						{
							if (source == null)
							{
								// More than 256 tiles would not fit tileKeys or the 256-slot index
								// arrays.
								if (tileTotal > 256)
								{
									throw new Exception("Invalid definition, layout has more than maximum number of tiles: file " + id + " Tiles: " + tileTotal);
								}
								// The tile count must split into whole matches, e.g. 144 tiles
								// with tilesPerMatch 3 pass, 145 do not.
								if ((tileTotal % tilesPerMatch) != 0)
								{
									throw new Exception("Invalid definition, layout must have a multiple of " + tilesPerMatch + " tiles: file " + id);
								}
								if (shisenRules)
								{
									for (int layer = 0; layer < layerCountTotal; ++layer)
									{
										if ((layerTileCounts[layer] % tilesPerMatch) != 0)
										{
											throw new Exception("Invalid definition, ShisenSho layouts must have, on each layer, a multiple of " + tilesPerMatch + " tiles: file " + id);
										}
									}
								}
								// The declared counts must match the extent actually used, e.g. a
								// lowest tile row ending at cell 15 requires rows="16".
								if ((layerCountTotal != layerRange + 1)
										|| (rowCountTotal != rowRange + 1)
										|| (columnCountTotal != colRange + 1))
								{
									throw new Exception("Invalid definition, Number of layers, rows or columns invalid " + id);
								}
								// The rows are copied out of the shared scratch array and sorted,
								// which orders them by layer, then row, then column, as
								// buildTileGrid's layerStarts step needs.
								int[] tiles = new int[trueTile];
								System.arraycopy(TILE_POSITIONS, 0, tiles, 0, trueTile);
								Arrays.sort(tiles);
								board.applyLayout(displayName, boardHint, background, tiles, layerCountTotal,
										rowCountTotal, columnCountTotal, tilesPerMatch, tileTotal,
										skewXfactor, skewYfactor, pivot, wonSound, lostSound, sounds, shisenRules,
										randomSets);
							} else
							{
								// The referenced board must already be registered; if it has no
								// layout yet, its own XML is parsed first.
								Board fromBoard = (Board) BOARDS.get(source);
								if (fromBoard != null)
								{
									if (!fromBoard.isInitialized())
									{
										loadLayout(context, fromBoard.boardId, fromBoard);
									}
									// copy the referenced layout and override what this definition specifies
									board.copyLayoutFrom(fromBoard);
									board.displayName = displayName;
									board.infoMessage = boardHint;
									if (background != 0)
										board.backgroundId = background;
									if (wonSound != 0)
										board.wonSoundId = wonSound;
									if (lostSound != 0)
										board.lostSoundId = lostSound;
									if (sounds != null)
										board.soundIds = sounds;
									// tilesPerMatch always comes from this definition, while
									// background and sounds only override when given.
									board.tilesPerMatch = tilesPerMatch;
								} else
								{
									throw new Exception("Cross referenced board not found in list of boards: file  " + id);
								}
							}
						}
						break;
				}
				next = parser.next();
			}
		} catch (Exception e)
		{
			// Errors of any kind end parsing here; the board keeps whatever fields were already
			// set, including its earlier initialized state.
			e.printStackTrace();
		} finally
		{
			// The parser is closed whether parsing ended normally or by an error.
			if (parser != null) parser.close();
		}
		shapes.clear();
		return board;
	}

	// Parses a board by id into a new Board that is not added to the registry and has placeholder
	// title, size, layout and category values.
	public static Board loadBoard(Context context, String id)
	{
		return loadLayout(context, id, new Board(context, id, "", "Small", "Standard", "", "MAHJONG_GENIUS", "Standard"));
	}

	// Reads the colon-separated times stored under scoresKey into highScores, leaves the other
	// slots at WORST_TIME, and reports whether anything was stored.
	private boolean restoreScores(Context context)
	{
		String prefStr = PreferenceManager.getDefaultSharedPreferences(context).getString(scoresKey, "");
		Arrays.fill(highScores, WORST_TIME);
		boolean found = !prefStr.isEmpty();
		if (found)
		{
			String[] scores = prefStr.split(":");
			for (int i = 0; i < scores.length; ++i)
			{
				highScores[i] = Long.parseLong(scores[i]);
			}
		}
		return found;
	}

	// Clears the undo scores of every registered board.
	public static void resetAllBackups()
	{
		for (Object elt : BOARDS.values())
		{
			Board board = (Board) elt;
			board.resetBackup();
		}
	}

	// Builds the registry on the first call only, from strings of the form
	// id:title:size:layout:unlock:parent with an optional seventh field of comma-separated
	// categories. Only variants whose parent matches gameVariant and whose XML resource exists
	// become boards, and those whose unlock field is Ignore are skipped. No layout is parsed here.
	public static void loadAllBoards(Context context, GameVariant gameVariant, String[] boardVariants)
	{
		if (!loaded)
		{
			Resources res = context.getResources();
			String packageName = context.getPackageName();
			BOARDS.clear();
			// The category counts are rebuilt by the Board constructors below.
			categoryScores.clear();
			boardCount = 0;

			for (String boardVariant : boardVariants)
			{
				String[] boardFields = boardVariant.split(":");
				if (gameVariant.matchesParentName(boardFields[5]))
				{
					if (res.getIdentifier(boardFields[0], "xml", packageName) != 0)
					{
						boardCount++;
						Board board = null;
						// Six fields put the board in every category through "All"; seven fields
						// give it its own list; any other length makes no board.
						if (boardFields.length == 6)
						{
							if (!boardFields[4].equals("Ignore"))
							{
								board = new Board(context, boardFields[0], boardFields[1],
										boardFields[2], boardFields[3], boardFields[4],
										boardFields[5], "All");
							}
						} else if (boardFields.length == 7)
						{
							if (!boardFields[4].equals("Ignore"))
							{
								board = new Board(context, boardFields[0], boardFields[1],
										boardFields[2], boardFields[3], boardFields[4],
										boardFields[5], boardFields[6]);
							}
						}
						if (board != null)
						{
							// A later variant with the same id replaces the earlier board.
							BOARDS.put(board.boardId, board);
						}
					}
				}
			}
			loaded = true;
		}
	}

	private void resetBackup()
	{
		// clear the scores kept for undo
		Arrays.fill(undoScores, WORST_TIME);
	}

	// Copies the layout fields of source and marks this board initialized; the tile array is
	// shared, not copied. It throws when source is a random layout, since that layout is parsed
	// again with a new variant for each new game.
	private void copyLayoutFrom(Board source) throws Exception
	{
		if (source.randomSets > 0)
		{
			throw new Exception("Cannot cross reference a random layout " + boardId);
		}
		displayName = source.displayName;
		infoMessage = source.infoMessage;
		backgroundId = source.backgroundId;
		wonSoundId = source.wonSoundId;
		lostSoundId = source.lostSoundId;
		soundIds = source.soundIds;
		packedTiles = source.packedTiles;
		layerCount = source.layerCount;
		columnCount = source.columnCount;
		rowCount = source.rowCount;
		tilesPerMatch = source.tilesPerMatch;
		tileCount = source.tileCount;
		xSkewFactor = source.xSkewFactor;
		ySkewFactor = source.ySkewFactor;
		shapeThreshold = source.shapeThreshold;
		randomLayout = source.randomLayout;
		randomSets = source.randomSets;
		scoreTarget = source.scoreTarget;
		initialized = true;
	}

	public static Board getBoard(String boardKey)
	{
		return (Board) BOARDS.get(boardKey);
	}

	// Returns the registered board, or null for an unknown name, after parsing it if needed and
	// building the static grid. A random layout is parsed again for each new game and so gets a
	// new variant. With useBackup, an already parsed layout keeps its variant and no TileLayout is
	// created.
	public static Board openBoard(Context context, TileSet tileSet, String name, boolean useBackup)
	{
		Board board = (Board) BOARDS.get(name);
		if (board != null)
		{
			if (!board.isInitialized() || (!useBackup && board.randomSets > 0))
			{
				loadLayout(context, name, board);
			}
			// The grid is rebuilt on every call, replacing the one any previous board used.
			board.buildTileGrid(context);
			if (!useBackup)
			{
				if (board.tileLayout == null)
				{
					board.tileLayout = board.createTileLayout(tileSet, viewWidth, viewHeight);
				}
			}
		}
		return board;
	}

	// Returns the registered boards that have no excluded category, whose description (the parent
	// name) equals layoutName unless that is null, empty or All, and that carry every included
	// category. Flags are names joined by '|', e.g. include "A|B" needs both bits, while exclude
	// "C" drops boards that have C.
	public static Board[] filterBoards(String layoutName, String flagsInclude, String flagsExclude)
	{
		boolean all = layoutName == null || layoutName.isEmpty() || layoutName.equalsIgnoreCase("All");
		// When no known name is given, include becomes -1, which accepts every board, and exclude
		// becomes 0, which drops none.
		int flagsInc = parseFlags(flagsInclude, -1);
		int flagsExc = parseFlags(flagsExclude, 0);
		int count = 0;
		for (Object board : BOARDS.values())
		{
			Board b = (Board) board;
			if ((b.categoryFlags & flagsExc) == 0)
			{
				if (all || layoutName.equalsIgnoreCase(b.getDescription()))
				{
					if (flagsInc == -1 || flagsInc == (b.categoryFlags & flagsInc))
					{
						++count;
					}
				}
			}
		}
		Board[] result;
		// When nothing matches, an empty array is returned.
		if (count > 0)
		{
			// A second pass with the same tests fills an array sized by the first.
			result = new Board[count];
			int i = 0;
			for (Object board : BOARDS.values())
			{
				Board b = (Board) board;
				if ((b.categoryFlags & flagsExc) == 0)
				{
					if (all || layoutName.equalsIgnoreCase(b.getDescription()))
					{
						if (flagsInc == -1 || flagsInc == (b.categoryFlags & flagsInc))
						{
							result[i++] = b;
						}
					}
				}
			}
		} else
		{
			result = new Board[0];
		}
		return result;
	}

	// Writes up to ten times, colon-separated and stopping at the first empty slot (e.g.
	// "100:150:200"), then updates the Unsolved flag and the shared category counts.
	private void saveScores(Context context)
	{
		StringBuilder scoreList = new StringBuilder();
		for (int i = 0; i < 10; ++i)
		{
			long score = highScores[i];
			if (score != Long.MAX_VALUE)
			{
				if (i != 0)
				{
					scoreList.append(':');
				}
				scoreList.append(score);
			} else
			{
				break;
			}
		}
		// apply() updates the in-memory preferences at once and writes them to storage in the
		// background.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(scoresKey, scoreList.toString()).apply();
		int unsolved = (Integer) CATEGORY_FLAGS.get("Unsolved");
		if (Long.MAX_VALUE == highScores[0])
		{
			// The counts are lowered before Unsolved is added, so the Unsolved count itself is not
			// lowered.
			if ((categoryFlags & unsolved) == 0)
			{
				updateCategoryScores(-1);
			}
			// no scores left, the board is unsolved
			categoryFlags |= unsolved;
		} else
		{
			if ((categoryFlags & unsolved) != 0)
			{
				// the board has a score, so it is no longer unsolved; it is counted without that
				// category
				categoryFlags &= ~unsolved;
				updateCategoryScores(1);
			}
		}
	}

	// Recomputes the free state of the tile whose top left cell is at (layer, y, x), when that
	// cell lies in the grid and holds a tile with bit 8 set; any other cell is ignored. The tile
	// is free when no cell above it has bit 8 and, on fixed layouts, its two sides are not both
	// occupied.
	private void updateWall(int layer, int y, int x)
	{
		if (y >= 0 && x >= 0 && y < rowCount && x < columnCount)
		{
			byte[][] grid = layers[layer];
			byte[] row = grid[y];
			// only the top left cell of a present tile
			if (9 == (row[x] & 9))
			{
				// Tiles on the top layer have nothing above them.
				boolean fullyFreeAbove;
				if (layer != layerCount - 1)
				{
					byte[][] above = layers[layer + 1];
					fullyFreeAbove = 8 != ((above[y][x] | above[y][x + 1]
							| above[y + 1][x] | above[y + 1][x + 1]) & 8);
				} else
				{
					fullyFreeAbove = true;
				}
				if (!randomLayout && fullyFreeAbove)
				{
					// blocked when both sides are occupied
					if (x != 0 && x + 2 != columnCount
							&& 8 == ((row[x - 1] | grid[y + 1][x - 1]) & 8)
							&& 8 == ((row[x + 2] | grid[y + 1][x + 2]) & 8))
					{
						fullyFreeAbove = false;
					}
				}
				// A binary search of tileKeys gives the tile's index in freeTiles.
				int index = indexOf(GridPosition.packArgb(layer, x, y));
				freeTiles.set(index, fullyFreeAbove);
			}
		}
	}

	// Adds i to the count of each category whose bit this board has, never going below zero; "All"
	// maps to -1, so it is counted for any board with at least one bit.
	private void updateCategoryScores(int i)
	{
		Iterator iterator = CATEGORY_FLAGS.keySet().iterator();
		while (iterator.hasNext())
		{
			Object next = iterator.next();
			Integer counter = (Integer) CATEGORY_FLAGS.get(next);
			if (counter != null)
			{
				if ((counter & categoryFlags) != 0)
				{
					int newCount;
					if ((counter = (Integer) categoryScores.get(next)) == null)
					{
						newCount = i;
					} else
					{
						newCount = counter + i;
					}
					categoryScores.put(next, Math.max(newCount, 0));
				}
			}
		}
	}

	// ORs the bits of the '|'-separated category names, skipping All and unknown names, and
	// returns flagsDefault when no bit is left; e.g. ("All", -1) gives -1.
	private static int parseFlags(String flags, int flagsDefault)
	{
		int result = 0;
		if (flags != null)
		{
			String[] categories = flags.split("\\|");
			for (String category : categories)
			{
				if (!category.equals("All") && CATEGORY_FLAGS.containsKey(category))
				{
					result |= (Integer) CATEGORY_FLAGS.get(category);
				}
			}
		}
		return (result != 0) ? result : flagsDefault;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	// e.g. layout label Standard and 144 tiles give "Standard/144".
	public String getLabel()
	{
		return layoutLabel + '/' + getTileCount();
	}

	// Index of the first tile of a layer in tileKeys, taken from the static layerStarts of the
	// grid built last.
	int getLayerStart(int layer)
	{
		return layerStarts[layer];
	}

	// Returns the live set, so callers see later updates.
	public BitSet getFreeTiles()
	{
		return freeTiles;
	}

	public int getLostSoundOr(int ifNone)
	{
		int soundId = lostSoundId;
		if (soundId > 0)
		{
			return soundId;
		}
		return ifNone;
	}

	public int getWonSoundOr(int ifNone)
	{
		int soundId = wonSoundId;
		if (soundId > 0)
		{
			return soundId;
		}
		return ifNone;
	}

	public int getIdHash()
	{
		return boardId.hashCode();
	}

	public String[] formatScores()
	{
		String[] scores = new String[countScores()];
		for (int i = 0; i < scores.length; ++i)
		{
			scores[i] = formatTime(highScores[i]);
		}
		return scores;
	}

	public int getInfoMessage()
	{
		return infoMessage;
	}

	public byte[][][] getLayerData()
	{
		return layers;
	}

	public String getTitle()
	{
		return title;
	}

	public int getColumnCount()
	{
		return columnCount;
	}

	int getLayerCount()
	{
		return layerCount;
	}

	public int getRowCount()
	{
		return rowCount;
	}

	// Chooses the hint helper: random layouts get ShisenRoutePlanner, other pair-matching boards
	// ShisenHintStrategy, and all others DefaultHintStrategy.
	public TileRenderer createHinter()
	{
		return (isRandom()) ? new ShisenRoutePlanner() : (2 == getTilesPerMatch()) ?
				new ShisenHintStrategy() : new DefaultHintStrategy();
	}

	// Returns the worst stored time, e.g. 200 for [100, 150, 200], or scoreTarget when no time is
	// stored.
	public long getTargetScore()
	{
		int i = 10;
		while ((i > 0) && (highScores[i] == Long.MAX_VALUE))
		{
			--i;
		}
		long target = highScores[i];
		if (target < Long.MAX_VALUE)
			return target;
		return scoreTarget;
	}

	public int[] getSoundIds()
	{
		return soundIds;
	}

	public TileLayout getTileLayout()
	{
		return tileLayout;
	}

	public int getTilesPerMatch()
	{
		return tilesPerMatch;
	}

	public int getTileCount()
	{
		return tileCount;
	}

	public String getHashId()
	{
		return hashId;
	}

	public boolean hasScores()
	{
		return countScores() > 0;
	}

	// True for tiles on the pivot's blocked side, as marked by buildTileGrid.
	boolean isBlocked(int trueTile)
	{
		return blockedTiles.get(trueTile);
	}

	boolean hasHiddenTiles()
	{
		return hasHiddenTiles;
	}

	// On a board without hidden tiles every tile is accessible; otherwise only tiles off the
	// blocked side are.
	boolean isAccessible(int trueTile)
	{
		return !hasHiddenTiles || !blockedTiles.get(trueTile);
	}

	public boolean isRandom()
	{
		return randomLayout;
	}

	public boolean isFree(int trueTile)
	{
		return freeTiles.get(trueTile);
	}

	// returns the position of the time in the high scores, or -1 if it is not among them
	public int addScore(Context context, long time)
	{
		// Walks up from the end, shifting each worse time down one slot; e.g. scores [100, 200]
		// and time 150 move 200 to slot 2, stop at slot 1 and return 1. A time equal to a stored
		// one goes after it, and a time no better than all ten returns -1.
		int index = 10;
		while (index > 0)
		{
			long score = highScores[index - 1];
			if (time < score)
			{
				// move worse scores one place down
				highScores[index] = score;
				--index;
			} else
			{
				break;
			}
		}
		if (index < 10)
		{
			highScores[index] = time;
			// Slot 10 takes the time pushed out of the top ten and is reset, so only ten times are
			// kept.
			highScores[10] = Long.MAX_VALUE;
			saveScores(context);
		} else
		{
			index = -1;
		}
		return index;
	}

	public boolean hasBest()
	{
		return highScores[0] != Long.MAX_VALUE;
	}

	// finds the largest tile size whose layout fits into the view
	public TileLayout createTileLayout(TileSet tileSet, int width, int height)
	{
		// Caps the tile height at twice the tile set's tile height.
		int maxHeight = tileSet.getTileHeight() * 2;
		// A tile spans two grid cells, so rowCount / 2 tiles must fit the height; the result is
		// rounded down to a multiple of 3.
		int maxHeight1 = (int) (height / (rowCount / 2f));
		int layoutHeight = maxHeight1 - maxHeight1 % 3;
		int maxWidth1 = (int) (width / (columnCount / 2f));
		// Tile height is kept at 1.5 times tile width, and the width bound is turned into a height
		// so the smaller bound wins; e.g. a 1080x1920 view with 30 columns and 16 rows gives 240
		// from the height and 72 * 1.5 = 108 from the width, so tiles of 72 by 108.
		float layoutWidth = (maxWidth1 - (maxWidth1 % 2)) * 1.5f;
		if (layoutWidth < layoutHeight)
		{
			layoutHeight = (int) layoutWidth;
		}
		int layoutWidth2 = (int) (layoutHeight / 1.5f);
		TileLayout best = new TileLayout(tileSet, layoutWidth2, layoutHeight);
		// Scales the first guess by how far its bounds overshoot or undershoot the view, giving a
		// start for the search.
		int fitHeight = (int) (layoutHeight * (height / (float) best.getHeight()));
		float fitWidth = (int) (layoutWidth2 * (width / (float) best.getWidth())) * 1.5f;
		// Starting height of the search: the smaller of the two fits, capped at maxHeight.
		int cutOff = Math.min(fitWidth < fitHeight ? (int) fitWidth : fitHeight, maxHeight);
		boolean fits = false;
		// Tries heights in steps of 3 downward until a layout is strictly smaller than the view in
		// both directions; if none fits before the height reaches 3, the last layout built is
		// returned.
		while (!fits && cutOff > 3)
		{
			layoutWidth2 = (int) (cutOff / 1.5f);
			// Heights whose tiles cannot fit across the columns are skipped without building a
			// layout.
			if (columnCount * layoutWidth2 / 2.0f <= width)
			{
				best = new TileLayout(tileSet, layoutWidth2, cutOff);
				int currentWidth = best.getWidth();
				int currentHeight = best.getHeight();
				if (currentHeight - height < 0 && currentWidth - width < 0)
					fits = true;
			}
			cutOff -= 3;
		}
		return best;
	}

	public boolean hasUndo()
	{
		return undoScores[0] != WORST_TIME;
	}

	// under ShisenSho rules only tiles on the same layer can match
	public boolean canMatch(int tileId1, int tileId2)
	{
		// Random layouts compare the layer bits of the two keys, e.g. keys 0x1020406 and 0x1020A06
		// are both on layer 2.
		boolean match = !randomLayout ? canMatchPlain(tileId1, tileId2) :
				(tileKey(tileId1) & 0xff0000) == (tileKey(tileId2) & 0xff0000);
		return match;
	}

	// With hidden tiles, two tiles match only when exactly one of them is on the blocked side of
	// the pivot.
	boolean canMatchPlain(int tileId1, int tileId2)
	{
		return !hasHiddenTiles || blockedTiles.get(tileId1) ^ blockedTiles.get(tileId2);
	}

	// Saves the seed of the current variant so restoreState can bring back the same random layout.
	public void saveState(Bundle saveState)
	{
		saveState.putLong("lastUsedRandomizer", lastSeed);
	}

	// Keeps the current grid through backup(), parses the layout if needed and builds a fresh
	// grid; restore() returns to the kept one.
	public void reload(Context context)
	{
		backup();
		if (!isInitialized())
		{
			loadLayout(context, boardId, this);
		}
		buildTileGrid(context);
	}

	// Moves every score into undoScores, clears the stored list and saves, which also marks the
	// board Unsolved.
	public void undo(Context context)
	{
		int i = highScores.length;
		while (i-- > 0)
		{
			undoScores[i] = highScores[i];
			highScores[i] = WORST_TIME;
		}
		saveScores(context);
	}

	// Rebuilds freeTiles for every tile. It first rewrites the tile's four cells as 9 and 10,
	// which sets their bit 8 again. The tile is then marked free unless something covers it from
	// above or, on fixed layouts, both of its sides are filled.
	public void computeFreeTiles()
	{
		freeTiles.clear();
		for (int pos = 0; pos < tileCount; ++pos)
		{
			// Decodes a key, e.g. 0x1020406 gives layer 2, row 4, column 6.
			int positionRaw = tileKeys[pos] - 0x1000000;
			int z = positionRaw >> 16;
			int y = (0xff00 & positionRaw) >> 8;
			int x = positionRaw & 0xff;
			byte[][] grid = layers[z];
			byte[] row = grid[y];
			row[x] = 9;
			row[x + 1] = 10;
			byte[] below = grid[y + 1];
			below[x] = 10;
			below[x + 1] = 10;
			if (z < layerCount - 1)
			{
				byte[][] above = layers[z + 1];
				// These tests use the low three bits, which every tile cell and wall cell keeps
				// whatever bit 8 holds; updateWall tests bit 8 instead.
				int bits = above[y][x] | above[y][x + 1] | above[y + 1][x] | above[y + 1][x + 1];
				// covered by a tile on the layer above
				if ((bits & 7) != 0)
				{
					continue;
				}
			}
			// blocked when both sides are occupied
			if (!randomLayout && x != 0 && x + 2 != columnCount)
			{
				// The column left of the tile and the column right of it are checked in both of
				// its rows; tiles at the grid's left or right edge are never blocked from the
				// side.
				if (((row[x - 1] | below[x - 1]) & 7) != 0 && ((row[x + 2] | below[x + 2]) & 7) != 0)
				{
					continue;
				}
			}
			freeTiles.set(pos);
		}
	}

	public void restoreBackup()
	{
		restore();
	}

	public int getBackground()
	{
		return backgroundId;
	}

	// Puts back the grid, tile keys, layer starts and blocked set kept by backup(); freeTiles is
	// not part of the backup. It needs a backup() before it, because it also clears the kept grid.
	public void restore()
	{
		layers = backupLayers;
		System.arraycopy(backupTiles, 0, tileKeys, 0, tileKeys.length);
		System.arraycopy(backupLayerStarts, 0, layerStarts, 0, layerStarts.length);
		blockedTiles.clear();
		blockedTiles.or(savedBlockedTiles);
		backupLayers = null;
	}

	// Copies undoScores back into highScores, clears the undo marker and saves, which updates the
	// category counts again.
	public void restoreUndoScores(Context context)
	{
		int i = highScores.length;
		while (i-- > 0)
		{
			highScores[i] = undoScores[i];
		}
		undoScores[0] = WORST_TIME;
		saveScores(context);
	}

	public String getId()
	{
		return boardId;
	}

	// Sets both the board seed and the shared seed, so the next parse of a random layout picks the
	// variant that was saved.
	public void restoreState(Bundle input)
	{
		seedTime = lastSeed = input.getLong("lastUsedRandomizer", seedTime);
	}

	// Keeps the grid array itself and copies the tile keys, layer starts and blocked set. The kept
	// grid stays intact only because buildTileGrid allocates a new array; changes made to the
	// current grid before a rebuild also change the kept one.
	public void backup()
	{
		backupLayers = layers;
		System.arraycopy(tileKeys, 0, backupTiles, 0, tileKeys.length);
		System.arraycopy(layerStarts, 0, backupLayerStarts, 0, layerStarts.length);
		savedBlockedTiles.clear();
		savedBlockedTiles.or(blockedTiles);
	}

	@Override
	public String toString()
	{
		return title + " (" + columnCount + "x" + rowCount + ")";
	}

	final int tileKey(int trueTile)
	{
		return tileKeys[trueTile];
	}

	// Sets the tile's free bit, then sets bit 8 on its four cells when free is true and clears it
	// otherwise. It then rechecks the tiles beside it on the same layer (fixed layouts only) and
	// the tiles under it on the layer below, the tiles whose state depends on these cells.
	public void setTileFree(int index, boolean free)
	{
		int positionRaw = tileKeys[index] - 0x1000000;
		int z = positionRaw >> 16;
		int y = (0xff00 & positionRaw) >> 8;
		int x = positionRaw & 0xff;
		freeTiles.set(index, free);
		byte[][] grid = layers[z];
		if (free)
		{
			// mark the four cells of the tile as occupied
			byte[] row = grid[y];
			row[x] |= 8;
			row[x + 1] |= 8;
			row = grid[y + 1];
			row[x] |= 8;
			row[x + 1] |= 8;
		} else
		{
			// clear the occupied bit of the four cells of the tile
			byte[] row = grid[y];
			row[x] &= ~8;
			row[x + 1] &= ~8;
			row = grid[y + 1];
			row[x] &= ~8;
			row[x + 1] &= ~8;
		}
		if (!randomLayout)
		{
			for (int[] entry : FAR_NEIGHBORS)
			{
				updateWall(z, y + entry[0], x + entry[1]);
			}
		}
		if (z > 0)
		{
			for (int[] entry : NEAR_NEIGHBORS)
			{
				updateWall(z - 1, y + entry[0], x + entry[1]);
			}
		}
	}

	// Binary search of tileKeys; a negative result means the key is not a tile in the grid, e.g. a
	// wall cell.
	public final int indexOf(int positionPacked)
	{
		return Arrays.binarySearch(tileKeys, positionPacked);
	}

	// Takes the row before the column but passes the column first, the (layer, x, y) order
	// buildTileGrid uses with packArgb.
	int indexOfTile(int layer, int row, int column)
	{
		int key = GridPosition.packArgb(layer, column, row);
		return Arrays.binarySearch(tileKeys, key);
	}

	// Stored times are contiguous from slot 0, so counting stops at the first empty slot or at 10.
	public int countScores()
	{
		int count = 0;
		while ((count < 10) && (highScores[count] != Long.MAX_VALUE))
		{
			count++;
		}
		return count;
	}

	// Pixel geometry of this board at one tile size: tile spacing, drawn tile size with edges,
	// shift per layer, and bounding boxes for the four flip combinations.
	public class TileLayout
	{
		private final int marginY, marginX;
		private final BoxSides frame;
		private final int tileHeight, tileWidth;
		private final int pixelHeight, pixelWidth;
		private final BoxSides frameScaled;
		private int height, width;
		private boolean flipX, flipY;
		private BoxSides boundsNone, boundsFlipX, boundsFlipY, boundsBoth;

		TileLayout(TileSet tileSet, int layoutWidth, int layoutHeight)
		{
			tileWidth = layoutWidth;
			tileHeight = layoutHeight;
			// Scales the tile image so its face without edges matches the layout size, e.g. a
			// 60-pixel-wide image whose edges sum to 12 with a width of 72 gives 1.5 and a drawn
			// width of 90.
			float xScale = tileWidth / (float) (tileSet.getTileWidth() - tileSet.getEdges().horizontalSum());
			float yScale = tileHeight / (float) (tileSet.getTileHeight() - tileSet.getEdges().verticalSum());
			pixelWidth = (int) (tileSet.getTileWidth() * xScale);
			pixelHeight = (int) (tileSet.getTileHeight() * yScale);
			// Scaled edges, skewed by the board's factors; their left-right and top-bottom
			// differences give the shift of each layer.
			frameScaled = tileSet.getEdges().scale(xScale, yScale).scale(xSkewFactor, ySkewFactor);
			frame = tileSet.getPadding().scale(xScale, yScale);
			// Drawn size minus the scaled padding on both sides.
			marginX = pixelWidth - frame.horizontalSum();
			marginY = pixelHeight - frame.verticalSum();
			computeBounds();
			width = boundsNone.wider(boundsFlipX).wider(boundsFlipY).wider(boundsBoth).getWidth();
			height = boundsNone.taller(boundsFlipY).taller(boundsFlipY).taller(boundsBoth).getHeight();
			// Random layouts get two thirds of a tile of extra room in each direction.
			if (isRandomOf(Board.this))
			{
				width += tileWidth * 2 / 3;
				height += tileHeight * 2 / 3;
			}
		}

		/**
		 * For each packed row, combines its first and last tile with the layer shift into the
		 * corners of four boxes: unflipped, horizontal layer shift reversed, positions mirrored,
		 * and both.
		 */
		private void computeBounds()
		{
			// maxY and maxX are the last possible top left cell positions, the axes positions are
			// mirrored around.
			int maxY = rowCountOf(Board.this) - 2;
			int maxX = columnCountOf(Board.this) - 2;
			int minXnone = Integer.MAX_VALUE;
			int minYnone = Integer.MAX_VALUE;
			int maxXnone = 0;
			int maxYnone = 0;
			int minXflipX = Integer.MAX_VALUE;
			int minYflipX = Integer.MAX_VALUE;
			int maxXflipX = 0;
			int maxYflipX = 0;
			int minXflipY = Integer.MAX_VALUE;
			int minYflipY = Integer.MAX_VALUE;
			int maxXflipY = 0;
			int maxYflipY = 0;
			int minXboth = Integer.MAX_VALUE;
			int minYboth = Integer.MAX_VALUE;
			int maxXboth = 0;
			int maxYboth = 0;
			for (int index : getTiles(Board.this))
			{
				int z = index >>> 24;
				int y = (index >> 16) & 0xff;
				int x = (index >> 8) & 0xff;
				// Left cell of the row's last tile, e.g. column 4 with three tiles gives 8.
				int lastX = x + ((index >> 2) & 0x3f) * 2 - 2;
				// each layer is shifted by the scaled edges of a tile
				int stepY = (frameScaled.top - frameScaled.bottom) * z;
				int stepX = (frameScaled.left - frameScaled.right) * z;
				// A grid cell is half a tile, so cell positions scale by half the tile size.
				int top = y * tileHeight / 2;
				int left = x * tileWidth / 2;
				int right = lastX * tileWidth / 2;
				minYnone = Math.min(minYnone, top + stepY);
				maxYnone = Math.max(maxYnone, top + stepY + pixelHeight);
				minXnone = Math.min(minXnone, left + stepX);
				maxXnone = Math.max(maxXnone, right + stepX + pixelWidth);
				// The flipX box keeps positions and reverses only the horizontal layer shift.
				minYflipX = Math.min(minYflipX, top + stepY);
				maxYflipX = Math.max(maxYflipX, top + stepY + pixelHeight);
				minXflipX = Math.min(minXflipX, left - stepX);
				maxXflipX = Math.max(maxXflipX, right - stepX + pixelWidth);
				// positions with rows and columns reversed
				int topFlipped = (maxY - y) * tileHeight / 2;
				int rightFlipped = (maxX - x) * tileWidth / 2;
				// Mirroring swaps the ends, so the mirrored left edge comes from the row's last
				// tile.
				int leftFlipped = (maxX - lastX) * tileWidth / 2;
				minYflipY = Math.min(minYflipY, topFlipped + stepY);
				maxYflipY = Math.max(maxYflipY, topFlipped + stepY + pixelHeight);
				minXflipY = Math.min(minXflipY, leftFlipped + stepX);
				maxXflipY = Math.max(maxXflipY, rightFlipped + stepX + pixelWidth);
				// The both box uses mirrored positions with the horizontal layer shift reversed.
				minYboth = Math.min(minYboth, topFlipped + stepY);
				maxYboth = Math.max(maxYboth, topFlipped + stepY + pixelHeight);
				minXboth = Math.min(minXboth, leftFlipped - stepX);
				maxXboth = Math.max(maxXboth, rightFlipped - stepX + pixelWidth);
			}
			boundsNone = new BoxSides(minXnone, minYnone, maxXnone, maxYnone);
			boundsFlipX = new BoxSides(minXflipX, minYflipX, maxXflipX, maxYflipX);
			boundsFlipY = new BoxSides(minXflipY, minYflipY, maxXflipY, maxYflipY);
			boundsBoth = new BoxSides(minXboth, minYboth, maxXboth, maxYboth);
		}

		public BoxSides getBoundsNone()
		{
			return boundsNone;
		}

		/**
		 * Returns the box for the given flips and remembers them for isFlipX.
		 */
		public BoxSides getBounds(boolean horizontallyInverted, boolean verticallyInverted)
		{
			flipX = horizontallyInverted;
			flipY = verticallyInverted;
			if (horizontallyInverted && verticallyInverted)
			{
				return boundsBoth;
			} else if (verticallyInverted)
			{
				return boundsFlipY;
			} else if (horizontallyInverted)
			{
				return boundsFlipX;
			} else
			{
				return boundsNone;
			}
		}

		public int getTileWidth()
		{
			return tileWidth;
		}

		public int getSpanX()
		{
			return frameScaled.left - frameScaled.right;
		}

		public BoxSides getFrame()
		{
			return frame;
		}

		public int getTileHeight()
		{
			return tileHeight;
		}

		public int getMarginY()
		{
			return marginY;
		}

		public int getMarginX()
		{
			return marginX;
		}

		public int getPixelHeight()
		{
			return pixelHeight;
		}

		public int getPixelWidth()
		{
			return pixelWidth;
		}

		int getWidth()
		{
			return width;
		}

		int getHeight()
		{
			return height;
		}

		public int getSpanY()
		{
			return frameScaled.top - frameScaled.bottom;
		}

		boolean isFlipX()
		{
			return flipX;
		}

		@Override
		public String toString()
		{
			return "Tile size (" + pixelWidth + "x" + pixelHeight + ")";
		}
	}

	// walks the grid layer by layer along diagonals, returning tiles and walls
	public class PairIterator
	{
		/**
		 * next() returns this same object each time, so callers must copy what they need before
		 * calling next() again.
		 */
		private final GridPosition current = new GridPosition(0, 0, 0);
		private final boolean flipX, flipY;
		private final int maxRow, maxColumn;
		private final int startLayer, layerLimit, layerStep;
		private int layerIndex;
		private final int offsetEnd, offsetStep;
		private int offset;
		private int row;
		private final int firstDiagonal, diagonalEnd, diagonalStep;
		private int diagonal;
		private int column;

		/**
		 * Starts on layer 0 at the first cell of diagonal 0 and moves to the first tile or wall if
		 * that cell holds neither. It reads the static grid, so it walks the board whose grid was
		 * built last.
		 */
		public PairIterator(boolean inverted, boolean mirrored)
		{
			flipY = mirrored;
			flipX = inverted;
			// Top left cells lie at most at rowCount - 2 and columnCount - 2.
			maxRow = rowCountOf(Board.this) - 2;
			maxColumn = columnCountOf(Board.this) - 2;
			startLayer = 0;
			layerLimit = layerCountOf(Board.this);
			layerStep = 1;
			layerIndex = 0;
			offsetEnd = -1;
			offsetStep = -1;
			offset = 0;
			row = flipY ? maxRow : 0;
			firstDiagonal = 0;
			// Diagonals run past maxRow + maxColumn; their cells fall outside the columns and are
			// skipped.
			diagonalEnd = columnCountOf(Board.this) + rowCountOf(Board.this) - 1;
			diagonalStep = 1;
			diagonal = 0;
			// Exactly one flip starts from column 0; no flips or both flips start from the last
			// column.
			column = (flipX ^ flipY) ? 0 : maxColumn;
			// Mask 5 keeps bit 1 of a tile's top left cell and bit 4 of a wall's top left cell;
			// the other cells of tiles and walls (10) give 0.
			if (0 == (getCurrentLayers()[layerIndex][row][column] & 5))
				advance();
		}

		/**
		 * Steps along the current diagonal by lowering offset. Past offset 0 it moves to the next
		 * diagonal at offset min(diagonal, maxRow), and past the last diagonal to the next layer.
		 * It repeats until it reaches the top left cell of a tile or wall, or stops with
		 * layerIndex at layerLimit; e.g. with maxRow 4 and maxColumn 6, unflipped, diagonal 2
		 * visits (2,6), (1,5) and (0,4), then diagonal 3 starts at (3,6).
		 */
		private void advance()
		{
			do
			{
				if ((offset += offsetStep) == offsetEnd)
				{
					if ((diagonal += diagonalStep) == diagonalEnd)
					{
						diagonal = firstDiagonal;
						// Returns without updating row and column; hasNext() is then false.
						if ((layerIndex += layerStep) == layerLimit)
							return;
					}
					offset = Math.min(diagonal, maxRow);
				}
				row = flipY ? maxRow - offset : offset;
				column = (flipX ^ flipY) ? diagonal - offset : maxColumn - (diagonal - offset);
			} while (column < 0 || column > maxColumn
					|| 0 == (getCurrentLayers()[layerIndex][row][column] & 5));
		}

		public boolean hasNext()
		{
			return layerIndex != layerLimit;
		}

		/**
		 * Fills the shared position with layer, row, column and wall type, then moves on.
		 */
		public GridPosition next()
		{
			byte flags = getCurrentLayers()[layerIndex][row][column];
			// Bits 4-5 hold the wall type: 1 to 3 for walls, 0 for tiles.
			current.set(layerIndex, row, column, (flags & 0x30) >> 4);
			advance();
			return current;
		}
	}
}
