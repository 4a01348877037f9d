/*
 * Abstract base for tile renderers: subclasses implement the board-specific abstract methods, and
 * the base supplies a binomial-coefficient helper built on a factorial.
 */
package app.tiles;

import android.view.View;

public abstract class TileRenderer
{
	/**
	 * Counts the ways to pick thisMany of outOf from three factorials, e.g. choose(5, 2) = 120 /
	 * (2 * 6) = 10.
	 */
	protected int choose(int outOf, int thisMany)
	{
		int numerator = factorial(outOf);
		int denominator = factorial(thisMany) * factorial(outOf - thisMany);
		
		return numerator / denominator;
	}

	private static int factorial(int x) 
	{
		int fact = 1;
		// Starting at 2 leaves factorial of 0 or 1 at 1.
		for (int i = 2; i <= x; i++) {
	        fact *= i;
	    }
	    return fact;
	}

	/**
	 * The default does nothing, so overriding it is optional.
	 */
	public void onPrepare(Board board, byte[] encoded) {}

	public abstract boolean drawTile(Board board, int[] selected, int count);

	public abstract int[] getTileIndices(Board board, int matches);

	public abstract int getTileCount(Board board);

	public abstract void layoutViews(Board board,final View[]viewCache,final int[]tileIndices,int count);

	public abstract void updateViews(Board board,final View[]viewCache,final int[]tilesIndicesSnapshot,int count);

	public abstract int decodeTiles(Board board,byte[] buf);

	public abstract void release();

	public abstract boolean isReady();

	public abstract void reset();
}
