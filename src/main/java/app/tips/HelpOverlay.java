/*
 * Shows a queue of text bubbles one at a time over a view's enclosing FrameLayout, each placed
 * beside its step's anchor view. showSteps dismisses any current overlay, makes this one the
 * static CURRENT, adds a full-size container that catches taps, and schedules showNextStep after
 * startDelay. Each step fades in; the Handler then schedules its fade-out and the next step, and a
 * tap skips ahead. dismiss clears all pending callbacks, removes the container and clears CURRENT,
 * so at most one overlay is current.
 */
package app.tips;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.syvorio.mahjong.BubbleArrowDrawable;
import com.syvorio.mahjong.R;
import com.syvorio.mahjong.ThemeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import app.util.PopupPlacement;
import app.util.ViewUtils;

public class HelpOverlay implements View.OnClickListener {
	private final int overlayId;
	private final ArrayList<HelpStep> steps = new ArrayList<>();
	private FrameLayout container;
	/**
	 * Converts the 8-unit slide offsets to pixels; set from the root view in showSteps.
	 */
	private float density = 1.0f;
	private LayoutInflater inflater;
	private final Handler handler = new Handler();
	private TextView textView;
	/**
	 * offsetX and offsetY hold the current step's slide direction in dp, and fadeOut reuses them
	 * so the bubble leaves the way it came in.
	 */
	private float offsetX = 0;
	private float offsetY = 0;
	/**
	 * True from a bubble's appearance until its fade starts; onClick ignores taps while it is
	 * false, including during startDelay.
	 */
	private boolean showing;
	/**
	 * Never cleared in this class, so once dismissed an instance shows no further steps, even if
	 * showSteps is called again.
	 */
	private boolean dismissed = false;
	private static final Rect PADDING = new Rect(15, 15, 15, 15);
	private static final Interpolator DECELERATE = new DecelerateInterpolator();
	private static final Interpolator ACCELERATE = new AccelerateInterpolator();
	/**
	 * Static, so it is shared by every instance and identifies the single overlay whose container
	 * is on screen.
	 */
	private static HelpOverlay CURRENT = null;
	private DismissListener listener;
	/**
	 * Milliseconds before the first step; read only when showSteps posts it.
	 */
	public long startDelay = 1250;

	public HelpOverlay(int overlayId, HelpStep[] _steps) {
		this.overlayId = overlayId;
		Collections.addAll(steps, _steps);
	}

	public HelpOverlay(int overlayId, Collection<HelpStep> _steps) {
		this.overlayId = overlayId;
		steps.addAll(_steps);
	}

	/**
	 * Tears down without notifying; nulling the listener stops a later dismissCurrent from
	 * reporting a second time.
	 */
	private void dismiss() {
		dismissed = true;
		handler.removeCallbacksAndMessages(null);
		listener = null;

		if (container != null && container.getParent() != null) {
			((ViewGroup) container.getParent()).removeView(container);
		}

		CURRENT = null;
	}

	/**
	 * Reports false to the current listener before tearing down, so its owner learns the sequence
	 * ended early.
	 */
	public static void dismissCurrent() {
		if (CURRENT != null) {
			if (CURRENT.listener != null) {
				CURRENT.listener.onFinished(false);
			}
			CURRENT.dismiss();
		}
	}

	/**
	 * Returns the anchor's content rect in hierarchyParent coordinates, inset by paddingPercent
	 * and clipped to the ancestor just below hierarchyParent. Example: content 200x100 at (40,60)
	 * with 0.2 gives paddingX 20 and paddingY 10, so the unclipped rect is (60,70)-(220,150).
	 */
	private Rect computeBounds(View view, View hierarchyParent, float paddingPercent) {
		float observedX = view.getX() + view.getPaddingLeft();
		float observedY = view.getY() + view.getPaddingTop();
		ViewParent parent = view.getParent();
		var clipper = view;

		// Walk up to the child of hierarchyParent, adding each ancestor's offset; that ancestor clips the bounds.
		for (; parent instanceof View && parent != hierarchyParent; parent = parent.getParent()) {
			clipper = (View) parent;
			observedX += clipper.getX();
			observedY += clipper.getY();
		}

		final var logicalWidth = view.getWidth() - (view.getPaddingLeft() + view.getPaddingRight());
		final var logicalHeight = view.getHeight() - (view.getPaddingTop() + view.getPaddingBottom());
		var paddingX = 0;
		var paddingY = 0;

		if (paddingPercent > 0) {
			paddingX = (int) ((logicalWidth * paddingPercent) / 2.0f);
			paddingY = (int) ((logicalHeight * paddingPercent) / 2.0f);

			observedX += paddingX;
			observedY += paddingY;
		}

		return new Rect(
				Math.max((int) observedX, clipper.getLeft()),
				Math.max((int) observedY, clipper.getTop()),
				Math.min((int) (observedX + (logicalWidth - paddingX * 2)), clipper.getRight()),
				Math.min((int) (observedY + (logicalHeight - paddingY * 2)), clipper.getBottom()));
	}

	public static boolean isShowing() {
		return CURRENT != null;
	}

	private void fadeOut() {
		showing = false;

		textView.animate()
				.setInterpolator(ACCELERATE)
				.setDuration(250)
				.translationX(offsetX * density)
				.translationY(offsetY * density)
				.alpha(0);
	}

	private void showNextStep() {
		if (dismissed) return;

		// Running out of steps is the only path that reports true. The overlay is torn down
		// first, so a listener that starts the next overlay leaves that one current.
		if (steps.isEmpty()) {
			DismissListener finished = listener;
			dismiss();
			if (finished != null)
				finished.onFinished(true);
			return;
		}

		// Steps are consumed from the front; a step whose anchor is not VISIBLE is dropped and the
		// next one is tried at once.
		var next = steps.remove(0);
		var nextToAnchor = next.getAnchor();

		if (nextToAnchor.getVisibility() != View.VISIBLE) {
			showNextStep();
			return;
		}

		// Clears the previous step's views, so only one bubble is on screen.
		container.removeAllViews();

		Rect observedBounds = computeBounds(
				nextToAnchor, (View) container.getParent(), next.paddingPercent);
		Rect safeBounds = new Rect(0, 0, container.getWidth(), container.getHeight());
		var containerW = container.getWidth();
		var containerH = container.getHeight();
		var aboveBelowCenter = observedBounds.centerX();
		var leftRightCenter = observedBounds.centerY();
		// Distance from the anchor center to the nearer container edge, making alignmentBounds the
		// largest rect centered on the anchor that fits; with width 1000 and center x 300 it spans
		// 0 to 600.
		var hAlign = Math.min(aboveBelowCenter, containerW - aboveBelowCenter);
		var vAlign = Math.min(leftRightCenter, containerH - leftRightCenter);
		var alignmentBounds = new Rect(
				aboveBelowCenter - hAlign,
				leftRightCenter - vAlign,
				aboveBelowCenter + hAlign,
				leftRightCenter + vAlign);

		var verticalMargin = 0;
		var horizontalMargin = 0;
		var leftMargin = 0;
		var topMargin = 0;
		var layoutGravity = Gravity.BOTTOM | Gravity.RIGHT;

		var position = next.position;

		// After this resolution, the AUTO case below runs only if calculatePlacement itself
		// returns AUTO.
		if (position == PopupPlacement.AUTO) {
			position = PopupPlacement.calculatePlacement(observedBounds, safeBounds);
		}

		// Margins keep the bubble beside the anchor; the offset is the direction it slides in from.
		switch (position) {
			case AUTO:
				layoutGravity = Gravity.CENTER;
				offsetX = 0;
				offsetY = 0;
				break;
			case NONE:
				// Insets the margin layout to alignmentBounds so that CENTER gravity centers the
				// bubble on the anchor.
				verticalMargin = containerH - alignmentBounds.bottom;
				horizontalMargin = containerW - alignmentBounds.right;
				leftMargin = alignmentBounds.left;
				topMargin = alignmentBounds.top;
				layoutGravity = Gravity.CENTER;
				offsetX = 0;
				offsetY = 0;
				break;
			case LEFT_TOP:
				// The bubble's top-left corner sits at the anchor's right edge, level with its
				// vertical center.
				leftMargin = observedBounds.right;
				topMargin = observedBounds.centerY();
				layoutGravity = Gravity.TOP | Gravity.LEFT;
				offsetX = 8;
				offsetY = 8;
				break;
			case LEFT_CENTER:
				leftMargin = observedBounds.right;
				topMargin = alignmentBounds.top;
				verticalMargin = containerH - alignmentBounds.bottom;
				layoutGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				offsetX = 8;
				offsetY = 0;
				break;
			case LEFT_BOTTOM:
				layoutGravity = Gravity.BOTTOM | Gravity.LEFT;
				verticalMargin = containerH - observedBounds.centerY();
				leftMargin = observedBounds.right;
				offsetX = 8;
				offsetY = -8;
				break;
			case RIGHT_TOP:
				layoutGravity = Gravity.RIGHT | Gravity.TOP;
				topMargin = observedBounds.centerY();
				// A right margin of containerW minus the anchor's left edge makes the bubble end
				// at that edge.
				horizontalMargin = containerW - observedBounds.left;
				offsetX = -8;
				offsetY = 8;
				break;
			case RIGHT_CENTER:
				layoutGravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				topMargin = alignmentBounds.top;
				horizontalMargin = containerW - observedBounds.left;
				verticalMargin = containerH - alignmentBounds.bottom;
				offsetX = -8;
				offsetY = 0;
				break;
			case RIGHT_BOTTOM:
				layoutGravity = Gravity.RIGHT | Gravity.BOTTOM;
				horizontalMargin = containerW - observedBounds.left;
				verticalMargin = containerH - observedBounds.centerY();
				offsetX = -8;
				offsetY = -8;
				break;
			case TOP_LEFT:
				layoutGravity = Gravity.TOP | Gravity.LEFT;
				leftMargin = observedBounds.centerX();
				// A top margin at the anchor's bottom edge puts the bubble below the anchor.
				topMargin = observedBounds.bottom;
				offsetX = 8;
				offsetY = 8;
				break;
			case TOP_CENTER:
				layoutGravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				horizontalMargin = containerW - alignmentBounds.right;
				leftMargin = alignmentBounds.left;
				topMargin = observedBounds.bottom;
				offsetX = 0;
				offsetY = 8;
				break;
			case TOP_RIGHT:
				layoutGravity = Gravity.TOP | Gravity.RIGHT;
				horizontalMargin = containerW - observedBounds.centerX();
				topMargin = observedBounds.bottom;
				offsetX = -8;
				offsetY = 8;
				break;
			case BOTTOM_LEFT:
				layoutGravity = Gravity.LEFT | Gravity.BOTTOM;
				// A bottom margin of containerH minus the anchor's top edge makes the bubble end
				// above the anchor.
				verticalMargin = containerH - observedBounds.top;
				leftMargin = observedBounds.centerX();
				offsetX = 8;
				offsetY = -8;
				break;
			case BOTTOM_CENTER:
				layoutGravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				horizontalMargin = containerW - alignmentBounds.right;
				verticalMargin = containerH - observedBounds.top;
				leftMargin = alignmentBounds.left;
				offsetX = 0;
				offsetY = -8;
				break;
			case BOTTOM_RIGHT:
				layoutGravity = Gravity.RIGHT | Gravity.BOTTOM;
				horizontalMargin = containerW - observedBounds.centerX();
				verticalMargin = containerH - observedBounds.top;
				offsetX = -8;
				offsetY = -8;
				break;
			default:
				// Any other placement centers the bubble in the whole container and slides it in
				// from the lower right.
				layoutGravity = Gravity.CENTER;
				offsetX = -8;
				offsetY = -8;
				break;
		}

		var theme = ThemeManager.INSTANCE.getCurrentTheme();
		final var colors = theme.dialog;

		// A full-size FrameLayout carries the margins, and the bubble's gravity then positions it
		// inside the area that remains.
		var marginLayout = new FrameLayout(container.getContext());
		var containerLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.LEFT | Gravity.TOP);
		containerLayoutParams.setMargins(leftMargin, topMargin, horizontalMargin, verticalMargin);
		container.addView(marginLayout, containerLayoutParams);

		// Inflated without a root, so the layout's own layout_* attributes are not applied;
		// textLayoutParams supplies them below.
		textView = (TextView) inflater.inflate(R.layout.view_help_bubble, null);
		textView.setTextColor(colors.text);
		textView.setText(next.text);

		var drawable = new BubbleArrowDrawable(container.getContext())
				.setPosition(position)
				.setFillColor(colors.background)
				.setStrokeColor(colors.border)
				.setShadowColor(Color.argb(31, 0, 0, 0))
				.setArrowSizeDp(16f)
				.setPaddingDp(PADDING);

		ViewCompat.setBackground(textView, drawable);
		// Starts transparent and shifted by the offset, then the animation slides it to zero
		// translation over 400 ms.
		textView.setAlpha(0f);
		textView.setTranslationX(offsetX * density);
		textView.setTranslationY(offsetY * density);

		var textLayoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					layoutGravity);
		marginLayout.addView(textView, textLayoutParams);

		ViewCompat.animate(textView)
				.setInterpolator(DECELERATE)
				.setDuration(400)
				.translationX(0.0f)
				.translationY(0.0f)
				.alpha(1.0f);

		final var textLength = next.text.length();
		// Adds 175 ms for each whole five characters beyond the first five such groups; 60
		// characters give 175 * (12 - 5) = 1225 ms, so the fade starts at 5225 ms and the next
		// step at 5725 ms.
		var delay = 175L * Math.max(0, (textLength / 5) - 5);

		showing = true;

		// The fade begins 500 ms before the next step, which leaves time for the 250 ms fade to
		// finish.
		handler.postDelayed(this::fadeOut, 4000 + delay);
		handler.postDelayed(this::showNextStep, delay + 4500);
	}

	public void showSteps(View view, DismissListener listener) {
		// The previous overlay's listener hears false first. This overlay becomes CURRENT before
		// its own early exits, so those exits report false through this listener.
		dismissCurrent();
		CURRENT = this;
		this.listener = listener;

		if (steps.isEmpty()) {
			dismissCurrent();
			return;
		}

		var rootView = ViewUtils.findFrameLayout(view);

		if (rootView == null) {
			dismissCurrent();
			return;
		}

		// The container goes into the FrameLayout found from view; computeBounds measures anchors
		// against that same parent.
		density = rootView.getResources().getDisplayMetrics().density;
		inflater = LayoutInflater.from(rootView.getContext());

		container = new FrameLayout(rootView.getContext());
		container.setTag("helpContainer");
		rootView.addView(container,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
		// A clickable full-size container takes taps, so they reach onClick rather than the views
		// beneath.
		container.setOnClickListener(this);
		// Nothing shows until startDelay passes; a dismiss in that window removes this pending
		// first step.
		handler.postDelayed(this::showNextStep, startDelay);
	}

	public interface DismissListener {
		void onFinished(boolean shown);
	}

	@Override
	public void onClick(View view) {
		if (showing) {
			showing = false;
			handler.removeCallbacksAndMessages(null);
			fadeOut();
			handler.postDelayed(this::showNextStep, 250L);
		}
	}
}
