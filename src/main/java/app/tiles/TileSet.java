package app.tiles;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import org.xmlpull.v1.XmlPullParser;

import java.lang.ref.SoftReference;
import java.util.Random;

import app.util.BoxSides;
import app.util.ResourceLoader;

public class TileSet
{

	/** Index order for mapping tiles from a tile set graphic resource. */
	private static final byte[] TILE_ORDER = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 
				13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33,
			    36, 37, 38, 39, 40, 41, 42, 43 };
	
	/**
	 * Holds a single set, keyed by name. getTileSet replaces it and recycle clears it; loadTileSet
	 * bypasses it.
	 */
	private static TileSet cachedTileSet = null;

	/** The definition (xml) name of the tile set */
	private final String	tileSetName;

	/** The description attribute from the tile set definition */
	private final String	description;

	/** The tile set background image */
	private final Bitmap	baseBitmap;

	/** The alternative background tile */
	private final Bitmap	altBaseBitmap;

	/** Wall images */
	private final Bitmap[]	wallBitmaps;

	/** tile image resource ids for this tileset */
	private final int[]		tileWeights;

	private final int		smallTileIndex;
	private final int		largeTileIndex;

	private final int		backgroundColor;

	/**
	 * The full tile sheet is held softly, so the system can reclaim it under memory pressure;
	 * getTiles decodes it again when it is gone.
	 */
	private SoftReference	tileCache	   = null;

	/** The currently active tiles for this set */
	private Bitmap[]	tiles;

	/** scaled background to screen scale */
	private Bitmap		scaledBackground = null;

	/** Mirrored backgrounds */
	private Bitmap		mirroredBackground = null;

	/** Scaled wall tiles */
	private Bitmap[]	scaledWalls;

	/** Mirrored walls */
	private Bitmap[]	mirroredWalls;

	/** Secondary background */
	private Bitmap		scaledSecondary = null;
	private Bitmap		mirroredSecondary = null;
	
	private boolean		mirrored = false;

	private final int		tileWidth;
	private final int		tileHeight;

	private final BoxSides	edges;
	private final BoxSides	padding;

	private Resources	resources;

	private final boolean			  largeMemory;
	private final BitmapFactory.Options decodeOptions;

	/**
	 * Queried only once per process and shared by all tile sets. At 24 MB or more the hi-def sheet
	 * is used.
	 */
	private static int memoryClass = -1;
	
	private TileSet(Context context, String name, String describe, int[] weights, int backgroundResId, 
			int altBackgroundResId, int[] wallResId, 
			int smallTileBgId, int largeTileBgId, int backgroundColorId,
				int tileWidth, int tileHeight, BoxSides edges, BoxSides spacing)
	{
		tileSetName = name;
		description = describe;
		tileWeights = weights;
		smallTileIndex = smallTileBgId;
		largeTileIndex = largeTileBgId;

		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;

		this.edges = edges;
		this.padding = spacing;
		
		resources = context.getResources();
		
		if(-1 == memoryClass)
			memoryClass = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		
		largeMemory = memoryClass >= 24;
		
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inJustDecodeBounds = false;
		decodeOptions.inDither = false;
		// Resources are decoded at their stored pixel size, not scaled for screen density; scaling
		// is done explicitly in rescale and splitTiles.
		decodeOptions.inScaled = false;
    	decodeOptions.inDensity = 0;
	    decodeOptions.inTargetDensity = 0;
	    decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		baseBitmap = BitmapFactory.decodeResource(resources, backgroundResId, decodeOptions);

		altBaseBitmap = decodeBitmap(altBackgroundResId);
		
		wallBitmaps = new Bitmap[wallResId.length];
		scaledWalls = new Bitmap[wallResId.length];
		mirroredWalls = new Bitmap[wallResId.length];

		for (int i = 0; i < wallBitmaps.length; i++)
				wallBitmaps[i] = decodeBitmap(wallResId[i]);
		
		tileCache = new SoftReference(null);

		backgroundColor = resources.getColor(backgroundColorId);
	}

	private Bitmap decodeBitmap(int resourceId)
    {
	    Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId, decodeOptions);
	    
	    //Without this, the bitmap is scaled according to device display density.
	    //We handle display density explicitly.
	    bitmap.setDensity(Bitmap.DENSITY_NONE);
	    
		return bitmap;
    }

	/**
	 * Returns the tile set referenced by <code>setName</code>.
	 * 
	 * @param context
	 *            The calling application context.
	 * @param setName
	 *            The xml definition file name for the tile set.
	 * 
	 * @return The requested tile set if definition parse was successful, null otherwise.
	 */
	public static TileSet getTileSet(final Context context, final String setName)
	{
		// Returns null and leaves the cache empty if parsing fails.
		if (cachedTileSet == null || !cachedTileSet.tileSetName.equals(setName)) cachedTileSet = parseTileSet(context, setName);

		return cachedTileSet;
	}

	public static TileSet loadTileSet(final Context context, final String setName)
	{
		return parseTileSet(context, setName);
	}

	/** parse an xml tile set definition, and create the tile definition, if successful */
	private static TileSet parseTileSet(final Context context, final String setName)
	{
		final Resources res = context.getResources();

		int backgroundId = 0;
		int smallTileId = 0;
		int largeTileId = 0;
		int altBackgroundId = 0;
		int bgColorId = 0;
		int wallId[] = null;
		int weights[] = null;
		int tileWidth = 0;
		int tileHeight = 0;
		TileSet result = null;
		String describe = "";

		BoxSides edges = null;
		BoxSides padding = null;

		boolean successful = false;
		XmlResourceParser parser = null;

		try
		{
			// Any failure below is printed and turns the result into null rather than propagating.
			final int resId = res.getIdentifier(setName, "xml", context.getPackageName());

			if (resId == 0) throw new Exception("Missing TileSet Definition File " + setName);

			parser = res.getXml(resId);
			int eventType = parser.next();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
					{
						// If the definition has several TileSet tags, the last one wins.
						if (parser.getName().equalsIgnoreCase("TileSet"))
						{
							describe = parser.getAttributeValue(null, "description");

							weights = ResourceLoader.getResourceIds(context, setName, parser, "drawable", "background", false);
							smallTileId = ResourceLoader.getResourceId(context, setName, parser, "drawable", "tileSetImageName", true);
							largeTileId = ResourceLoader.getResourceId(context, setName, parser, "drawable", "hiDefTileSetImageName", true);
							backgroundId = ResourceLoader.getResourceId(context, setName, parser, "drawable", "blankTile", true);
							altBackgroundId = ResourceLoader.getResourceId(context, setName, parser, "drawable", "blankTileSelected", true);
							wallId = ResourceLoader.getResourceIds(context, setName, parser, "drawable", "wallTile", true);
							bgColorId = ResourceLoader.getResourceId(context, setName, parser, "color", "blankTileAltColour", true);

							// A missing width or height defaults to -1 so that the check below
							// rejects it.
							tileWidth = parser.getAttributeIntValue(null, "tileWidth", -1);
							tileHeight = parser.getAttributeIntValue(null, "tileHeight", -1);
							edges = new BoxSides(parser.getAttributeIntValue(null, "leftEdge", 0), parser.getAttributeIntValue(null, "topEdge", 0), parser.getAttributeIntValue(null, "rightEdge", 0), parser.getAttributeIntValue(null, "bottomEdge", 0));
							padding = new BoxSides(parser.getAttributeIntValue(null, "leftPadding", 0), parser.getAttributeIntValue(null, "topPadding", 0), parser.getAttributeIntValue(null, "rightPadding", 0), parser.getAttributeIntValue(null, "bottomPadding", 0));

							if (tileWidth <= 0 || tileHeight <= 0) throw new Exception("Invalid definition, tile width or height invalid at line " + parser.getLineNumber() + ": file " + setName);
						}
					}
						break;
				}

				eventType = parser.next();
			}

			successful = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (parser != null) parser.close();
		}

		if (successful) result = new TileSet(context, setName, describe, weights, backgroundId, altBackgroundId, wallId, smallTileId, largeTileId, bgColorId, tileWidth, tileHeight, edges, padding);

		return result;
	}

	private Bitmap decodeBackground()
	{
		return decodeBitmap(largeMemory ? largeTileIndex : smallTileIndex);
	}

	/** Splits the tile sheet (a 9 x 5 grid) into individual tile bitmaps. */
	private Bitmap[] splitTiles(final Bitmap background, final int tileWidth,final int tileHeight)
	{
		final Bitmap[] images = new Bitmap[TILE_ORDER.length];

		// Scales each source cell to exactly tileWidth x tileHeight. Example: a sheet 900 px wide
		// with tileWidth 64 gives 576 / 900 = 0.64, so a 100 px cell becomes 64 px.
		final float scaleX = (tileWidth * 9) / (float)background.getWidth();
		final float scaleY = (tileHeight * 5) / (float)background.getHeight();
		// Integer division, so any remainder pixels at the right and bottom of the sheet are
		// ignored.
		final int blankSrcTileWidth = background.getWidth() / 9;
		final int blankSrcTileHeight = background.getHeight() / 5;
		final Matrix matrix = new Matrix();
		matrix.postScale(scaleX,scaleY);

		int tileCnt = 0;

		for (byte bufIdx:TILE_ORDER)
		{
			images[tileCnt++] = Bitmap.createBitmap(background,( bufIdx % 9 ) * blankSrcTileWidth,
					( bufIdx / 9 ) * blankSrcTileHeight,
					blankSrcTileWidth,blankSrcTileHeight,matrix,true);
		}

		return images;
	}

	/** Scales the backgrounds and walls to the given size, and rebuilds the tiles at the given tile size.
	 * @param backgroundWidth
	 * @param backgroundHeight*/
	public void rescale(int backgroundWidth, int backgroundHeight, int tileWidth, int tileHeight)
	{
		// Tiles are always rebuilt, while backgrounds and walls are rebuilt only when the size
		// changes.
		tiles = null;
		
		if(null == scaledBackground || backgroundWidth != scaledBackground.getWidth() || backgroundHeight != scaledBackground.getHeight())
		{
			// Old bitmaps are released before the new ones are allocated, so both sets are not
			// held at once.
			scaledSecondary = scaledBackground = mirroredSecondary = mirroredBackground = null;
			
			for (int i = 0; i < scaledWalls.length; i++)
			{
				mirroredWalls[i] = scaledWalls[i] = null;
			}
			
			scaledBackground = Bitmap.createScaledBitmap(baseBitmap, backgroundWidth, backgroundHeight, true);
			
			scaledSecondary = Bitmap.createScaledBitmap(altBaseBitmap, backgroundWidth, backgroundHeight, true);
			
			final Matrix matrix = new Matrix();
	        // Flips horizontally only.
	        matrix.preScale(-1.0f, 1.0f);
			
			mirroredBackground = Bitmap.createBitmap(scaledBackground,0,0,backgroundWidth,backgroundHeight,matrix,true);
			mirroredSecondary = Bitmap.createBitmap(scaledSecondary,0,0,backgroundWidth,backgroundHeight,matrix,true);
			
			for (int i = 0; i < wallBitmaps.length; i++)
			{
				scaledWalls[i] = Bitmap.createScaledBitmap(wallBitmaps[i], backgroundWidth, backgroundHeight, true);
				mirroredWalls[i] = Bitmap.createBitmap(scaledWalls[i], 0, 0, backgroundWidth, backgroundHeight, matrix, true);
			}
		}

		// getTiles returns unflipped tiles, so the flag has to match them.
		mirrored = false;
		
		tiles = getTiles(tileWidth, tileHeight);
	}

	/*Pick a tile at random, according to the distribution of tile types in the tile set.*/
	public int pickRandomTile()
	{
		// A set without a weight list always yields 0.
		if(null == tileWeights)
			return 0;
		
		Random rnd = new Random();
		
		// Each entry is equally likely, so an id that appears more often in the list is picked
		// more often.
		return tileWeights[rnd.nextInt(tileWeights.length)];
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	/**
	 * Returns the horizontally mirrored, scaled background image.
	 * 
	 * @return the mirrored background, null if the backgrounds have not been scaled.
	 */
	public Bitmap getMirroredBackground()
	{
		return mirroredBackground;
	}
	
	public Bitmap getScaledBackground()
	{
		return scaledBackground;
	}

	public BoxSides getEdges()
	{
		return edges;
	}

	public BoxSides getPadding()
	{
		return padding;
	}

	/**
	 * Scales the background to the indicated size.
	 * 
	 * @param width
	 *            The target background width.
	 * @param height
	 *            The target background height.
	 * 
	 * @return The scaled background.
	 */
	public Bitmap scaleBackground(int width, int height)
	{
		return Bitmap.createScaledBitmap(baseBitmap, width, height, true);
	}

	/**
	 * Returns an array of tile bitmaps, scaled to the specified width and height.
	 * 
	 * @param width
	 *            The target tile width
	 * @param height
	 *            The target tile height
	 * 
	 * @return Array of tile images.
	 */
	public Bitmap[] getTiles(int width, int height)
	{
		Bitmap sheet = (Bitmap) tileCache.get();
		
		if(null == sheet)
		{
			sheet = decodeBackground();
			tileCache = new SoftReference(sheet);
		}
		
		return splitTiles(sheet,width,height);
	}

	/**
	 * Returns an array of scaled wall bitmaps. If there are less than 3 walls, the extra array elements are set to the first wall
	 * 
	 * @param width
	 *            The target background width
	 * @param height
	 *            The target background height
	 * 
	 * @return Array of of wall tile images.
	 */
	public Bitmap[] scaleWalls(int width, int height)
	{
		// Always three entries, so the set needs at most three walls. With no walls, every entry
		// is null.
		final Bitmap scaled[] = new Bitmap[3];

		int i = 0;

		for (; i < wallBitmaps.length; i++)
			scaled[i] = Bitmap.createScaledBitmap(wallBitmaps[i], width, height, true);

		for (; i < scaled.length; i++)
			scaled[i] = scaled[0];

		return scaled;
	}

	/**
	 * Returns the horizontally mirrored, scaled secondary background image.
	 * 
	 * @return the mirrored secondary background, null if the backgrounds have not been scaled.
	 */
	public Bitmap getMirroredSecondary()
	{
		return mirroredSecondary;
	}

	public Bitmap getScaledSecondary()
	{
		return scaledSecondary;
	}
	
	public Bitmap[] getCurrentTiles()
	{
		return tiles;
	}
	
	public int getTileHeight()
	{
		return tileHeight;
	}

	public String getName()
	{
		return tileSetName;
	}

	public int getTileWidth()
	{
		return tileWidth;
	}

	public Bitmap[] getMirroredWalls()
	{
		return mirroredWalls;
	}

	public Bitmap[] getScaledWalls()
	{
		return scaledWalls;
	}

	/**
	 * Only drops references; rescale has to run again before the scaled or current tiles can be
	 * used. The shared cache is cleared even if it holds a different set.
	 */
	public void recycle()
	{
		tiles = null;

		scaledSecondary = mirroredSecondary = scaledBackground = mirroredBackground = null;
		
		for (int i=0; i<scaledWalls.length; i++)
			mirroredWalls[i] = scaledWalls[i] = null;
		
		if(null != tileCache)
			tileCache.clear();
		
		cachedTileSet = null;
		
		resources = null;
	}

	/**
	 * Requires rescale to have run first, so that tiles exists. Every tile is cut at the size of
	 * the first tile.
	 */
	public Bitmap[] setMirrored(boolean mirror)
    {
		if(mirror != mirrored)
		{
			int tileWidth = tiles[0].getWidth();
			
			int tileHeight = tiles[0].getHeight();
			
			final Matrix matrix = new Matrix();
	        // Flips both axes, a 180 degree turn. Applying it twice restores the original, which
	        // is why turning mirroring off reuses the same matrix.
	        matrix.preScale(-1.0f, -1.0f);
	        
	        for(int i = 0; i < tiles.length; i++)
	        	tiles[i]= Bitmap.createBitmap(tiles[i], 0, 0, tileWidth, tileHeight, matrix, false);
	        
	        mirrored = mirror;
		}
		
		return tiles;
    }
}
