package app.tiles;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Animates the tile views of a match: layoutViews takes removed tiles off the board, updateViews
 * brings tiles back (undo). Running animations are kept by hash code, so the end callback finds
 * their view.
 */
public class EffectBase
{
	private final EffectStyle style;
	// animations that hide their view when they end
	private final Set<Integer> hiding = new HashSet<>();
	protected final Map<Integer, View> viewsByAnimation = new HashMap<>();
	protected final Interpolator interpolator = new AccelerateInterpolator();
	protected final Animation.AnimationListener listener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			View view = viewsByAnimation.remove(animation.hashCode());
			if (view != null)
			{
				view.clearAnimation();
				if (hiding.remove(animation.hashCode()))
				{
					view.setVisibility(View.INVISIBLE);
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
	};

	public EffectBase(EffectStyle style)
	{
		this.style = style;
	}

	/**
	 * Animates the removed tiles indices[0 .. numViews) off the board; they end invisible.
	 */
	protected void layoutViews(Board board, View[] views, int[] indices, int numViews)
	{
		for (int i = 0; i < numViews; i++)
		{
			View view = views[indices[i]];
			Animation animation = createAnimation(true);
			animation.setAnimationListener(listener);
			viewsByAnimation.put(animation.hashCode(), view);
			hiding.add(animation.hashCode());
			view.startAnimation(animation);
		}
	}

	/**
	 * Animates the restored tiles indices[0 .. numViews) back onto the board.
	 */
	protected void updateViews(Board board, View[] views, int[] indices, int numViews)
	{
		for (int i = 0; i < numViews; i++)
		{
			View view = views[indices[i]];
			Animation animation = createAnimation(false);
			animation.setAnimationListener(listener);
			viewsByAnimation.put(animation.hashCode(), view);
			view.setVisibility(View.VISIBLE);
			view.startAnimation(animation);
		}
	}

	/**
	 * Builds one animation of this effect's style: out (true) takes a tile away, false brings it
	 * back.
	 */
	protected Animation createAnimation(boolean out)
	{
		AnimationSet set = new AnimationSet(true);
		switch (style)
		{
			case SPIN_SHRINK:
			default:
				float from = out ? 1f : 0f;
				float to = out ? 0f : 1f;
				set.addAnimation(new RotateAnimation(0, out ? 180 : -180,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
				set.addAnimation(new ScaleAnimation(from, to, from, to,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
				break;
		}
		set.setDuration(400);
		set.setInterpolator(interpolator);
		return set;
	}

	/**
	 * Ends the running animations at once; each reports its end to its listener.
	 */
	public void reset()
	{
		for (View view : viewsByAnimation.values().toArray(new View[0]))
		{
			Animation animation = view.getAnimation();
			if (animation != null)
			{
				animation.cancel();
			}
		}
	}

	/**
	 * Forgets every running animation.
	 */
	public void release()
	{
		reset();
		viewsByAnimation.clear();
		hiding.clear();
	}
}
