package app.tiles;

import android.view.View;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Random;

/**
 * Hints and solutions for Mahjong boards under the free-tile rule: a match is tilesPerMatch free
 * tiles of one kind, each of which can match the first (Board.canMatchPlain). Matches are packed
 * one tile index a byte, as ActivityMahjong reads them.
 */
public class DefaultHintStrategy extends TileRenderer
{
	private final EffectBase effect = new EffectBase(EffectStyle.SPIN_SHRINK);
	private final Random random = new Random();
	// kind of each tile, as handed to onPrepare and decodeTiles
	private byte[] kinds;
	// the tiles of the hinted match, or 0 when there is none
	private int hint;

	@Override
	public void onPrepare(Board board, byte[] encoded)
	{
		kinds = encoded;
	}

	/**
	 * Counts the matches among the free tiles and keeps the first one found as the hint. Each
	 * match is counted once, from its lowest tile: with n later partners of that tile, it starts
	 * choose(n, tilesPerMatch - 1) matches.
	 */
	@Override
	public int decodeTiles(Board board, byte[] buf)
	{
		kinds = buf;
		hint = 0;
		int moves = 0;
		int perMatch = board.getTilesPerMatch();
		int tileCount = board.getTileCount();
		BitSet free = board.getFreeTiles();
		for (int first = free.nextSetBit(0); first >= 0 && first < tileCount; first = free.nextSetBit(first + 1))
		{
			int partners = 0;
			int match = first;
			for (int other = free.nextSetBit(first + 1); other >= 0 && other < tileCount; other = free.nextSetBit(other + 1))
			{
				if (buf[other] == buf[first] && board.canMatchPlain(first, other) && ++partners < perMatch)
				{
					match = match << 8 | other;
				}
			}
			if (partners >= perMatch - 1)
			{
				if (hint == 0)
				{
					hint = match;
				}
				moves += choose(partners, perMatch - 1);
			}
		}
		return moves;
	}

	@Override
	public boolean isReady()
	{
		return hint != 0;
	}

	@Override
	public int getTileCount(Board board)
	{
		return hint;
	}

	/**
	 * Whether the selected tiles form a match: a full set of free tiles of one kind.
	 */
	@Override
	public boolean drawTile(Board board, int[] selected, int count)
	{
		boolean matches = count == board.getTilesPerMatch();
		for (int i = 0; matches && i < count; ++i)
		{
			int tile = selected[i];
			matches = board.isFree(tile) && kinds[tile] == kinds[selected[0]]
					&& (i == 0 || board.canMatchPlain(selected[0], tile));
		}
		return matches;
	}

	/**
	 * Plans the removal of the tiles on the board as the given number of matches, regardless of
	 * kind, so that each match is free when its turn comes. Tiles on higher layers go first, in
	 * random order within a layer. Returns null when the plan gets stuck; the board's free tiles
	 * are restored either way.
	 */
	@Override
	public int[] getTileIndices(Board board, int matches)
	{
		int perMatch = board.getTilesPerMatch();
		int tileCount = board.getTileCount();
		BitSet free = board.getFreeTiles();
		int[] moves = new int[matches];
		int[] removed = new int[matches * perMatch];
		int removedCount = 0;
		int[] keys = new int[tileCount];
		boolean solved = true;
		for (int move = 0; solved && move < matches; ++move)
		{
			// free tiles sorted by layer, top first, then by a random number; the tile in the low byte
			int count = 0;
			for (int tile = free.nextSetBit(0); tile >= 0 && tile < tileCount; tile = free.nextSetBit(tile + 1))
			{
				int layer = (board.tileKey(tile) >> 16) & 0xff;
				keys[count++] = (255 - layer) << 23 | random.nextInt(0x8000) << 8 | tile;
			}
			Arrays.sort(keys, 0, count);
			int match = -1;
			for (int i = 0; match < 0 && i < count; ++i)
			{
				int first = keys[i] & 0xff;
				int packed = first;
				int found = 1;
				for (int j = 0; found < perMatch && j < count; ++j)
				{
					int other = keys[j] & 0xff;
					if (other != first && board.canMatchPlain(first, other))
					{
						packed = packed << 8 | other;
						found++;
					}
				}
				if (found == perMatch)
				{
					match = packed;
				}
			}
			solved = match >= 0;
			if (solved)
			{
				moves[move] = match;
				for (int i = 0; i < perMatch; ++i, match >>= 8)
				{
					board.setTileFree(match & 0xff, false);
					removed[removedCount++] = match & 0xff;
				}
			}
		}
		// put the tiles back in reverse order
		while (removedCount-- > 0)
		{
			board.setTileFree(removed[removedCount], true);
		}
		return solved ? moves : null;
	}

	@Override
	public void layoutViews(Board board, View[] viewCache, int[] tileIndices, int count)
	{
		effect.layoutViews(board, viewCache, tileIndices, count);
	}

	@Override
	public void updateViews(Board board, View[] viewCache, int[] tilesIndicesSnapshot, int count)
	{
		effect.updateViews(board, viewCache, tilesIndicesSnapshot, count);
	}

	@Override
	public void release()
	{
		effect.release();
	}

	@Override
	public void reset()
	{
		effect.reset();
	}
}
