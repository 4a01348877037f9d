package app.tiles;

/**
 * How a tile-removal effect animates its views.
 */
public enum EffectStyle
{
	/** The tile turns while it shrinks to nothing, and grows back turning the other way. */
	SPIN_SHRINK
}
