/*
 * Draws a rounded-rectangle speech bubble whose arrow sticks out of the side and slot chosen by a
 * PopupPlacement, sized in pixels from dp defaults scaled by the screen density. onBoundsChange
 * sets drawRect: the bounds minus the arrow's height on the arrow side, minus the stroke width,
 * and minus the shadow radius on the right and bottom. draw rebuilds the outline from drawRect on
 * every call, then paints the stroke and the fill. getPadding reports the same allowances so
 * content stays clear of the arrow, stroke and shadow. The setters only store values, so a change
 * to the arrow, stroke or shadow reaches drawRect only at the next bounds change.
 */
package com.syvorio.mahjong;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.util.PopupPlacement;

public final class BubbleArrowDrawable extends Drawable
{
	/**
	 * Black at alpha 0x7F, so the shadow is half transparent.
	 */
	private static final int SHADOW_COLOR = Color.argb(0x7F, 0x00, 0x00, 0x00);

	public BubbleArrowDrawable(Context context)
	{
		this(context, PopupPlacement.NONE);
	}

	/**
	 * density is read first because initDefaults calls the dp setters, which multiply by it.
	 */
	public BubbleArrowDrawable(Context context, PopupPlacement position)
	{
		density = context.getResources().getDisplayMetrics().density;

		this.setPosition(position);
		this.initDefaults();
	}

	private void initDefaults()
	{
		setFillColor(Color.WHITE);
		setStrokeColor(Color.BLACK);
		setStrokeWidth(2);
		setShadowRadius(2);
		setShadowColor(SHADOW_COLOR);
		// At density 2.0 these defaults give a 16px arrowSize, a 64x64px arrow, a 4px stroke and
		// 40px padding on each side.
		setArrowSizeDp(8);
		setArrowDimensionsDp(32, 32);
		setPaddingDp(20);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeJoin(Paint.Join.ROUND);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	/**
	 * The outline is one closed contour: the two slanted arrow edges first, then the four sides of
	 * drawRect, each ending in a quarter-circle corner.
	 */
	private void buildPath()
	{
		arrowPath = new Path();
		arrowPath.setFillType(Path.FillType.EVEN_ODD);

		// With REGULAR the tip sits over the middle of the base, half the arrow width from each
		// end.
		float innerOffset = arrowWidth*0.5f;
		float outerOffsetStart = innerOffset;
		float outerOffsetEnd = innerOffset;

		// With ACCENTED the tip leans toward the near corner: at TOP_LEFT with arrowSize 16 and
		// arrowWidth 64, the path starts at left+16, the tip lands at left+8 and the base ends at
		// left+80.
		if (style != Style.REGULAR)
		{
			outerOffsetStart = -arrowSize*0.5f;
			outerOffsetEnd = arrowWidth + arrowSize*0.5f;
		}

		// Corner placements start the base arrowSize in from the corner, so the arrow clears the
		// rounded corner. Center placements put the base across the middle of the side.
		switch (position)
		{
			case LEFT_BOTTOM:
				arrowPath.moveTo(drawRect.left, drawRect.bottom - this.arrowSize);
				arrowPath.rLineTo(-arrowHeight, -outerOffsetStart);
				arrowPath.rLineTo(arrowHeight, -outerOffsetEnd);
				break;

			case LEFT_CENTER:
				arrowPath.moveTo(drawRect.left, drawRect.centerY() + innerOffset);
				arrowPath.rLineTo(-arrowHeight, -innerOffset);
				arrowPath.rLineTo(arrowHeight, -innerOffset);
				break;

			case LEFT_TOP:
				arrowPath.moveTo(drawRect.left, drawRect.top + arrowSize + arrowWidth);
				arrowPath.rLineTo(-arrowHeight, -outerOffsetEnd);
				arrowPath.rLineTo(arrowHeight, -outerOffsetStart);
				break;

			case TOP_LEFT:
				arrowPath.moveTo(drawRect.left + arrowSize, drawRect.top);
				arrowPath.rLineTo(outerOffsetStart, -arrowHeight);
				arrowPath.rLineTo(outerOffsetEnd, arrowHeight);
				break;

			case TOP_CENTER:
				arrowPath.moveTo(drawRect.centerX() - innerOffset, drawRect.top);
				arrowPath.rLineTo(innerOffset, -arrowHeight);
				arrowPath.rLineTo(innerOffset, arrowHeight);
				break;

			case TOP_RIGHT:
				arrowPath.moveTo(drawRect.right - arrowSize - arrowWidth, drawRect.top);
				arrowPath.rLineTo(outerOffsetEnd, -arrowHeight);
				arrowPath.rLineTo(outerOffsetStart, arrowHeight);
				break;

			case RIGHT_TOP:
				arrowPath.moveTo(drawRect.right, drawRect.top + arrowSize);
				arrowPath.rLineTo(arrowHeight, outerOffsetStart);
				arrowPath.rLineTo(-arrowHeight, outerOffsetEnd);
				break;

			case RIGHT_CENTER:
				arrowPath.moveTo(drawRect.right, drawRect.centerY() - innerOffset);
				arrowPath.rLineTo(arrowHeight, innerOffset);
				arrowPath.rLineTo(-arrowHeight, innerOffset);
				break;

			case RIGHT_BOTTOM:
				arrowPath.moveTo(drawRect.right, drawRect.bottom - arrowSize - arrowWidth);
				arrowPath.rLineTo(arrowHeight, outerOffsetEnd);
				arrowPath.rLineTo(-arrowHeight, outerOffsetStart);
				break;

			case BOTTOM_LEFT:
				arrowPath.moveTo(drawRect.left + arrowSize + arrowWidth, drawRect.bottom);
				arrowPath.rLineTo(-outerOffsetEnd, arrowHeight);
				arrowPath.rLineTo(-outerOffsetStart, -arrowHeight);
				break;

			case BOTTOM_CENTER:
				arrowPath.moveTo(drawRect.centerX() + innerOffset, drawRect.bottom);
				arrowPath.rLineTo(-innerOffset, arrowHeight);
				arrowPath.rLineTo(-innerOffset, -arrowHeight);
				break;

			case BOTTOM_RIGHT:
				arrowPath.moveTo(drawRect.right - arrowSize, drawRect.bottom);
				arrowPath.rLineTo(-outerOffsetStart, arrowHeight);
				arrowPath.rLineTo(-outerOffsetEnd, -arrowHeight);
				break;

			default:
				// no arrow: just start at the bottom-left corner
				arrowPath.moveTo(drawRect.left, drawRect.bottom - this.arrowSize);
				break;
		}

		RectF  rect = new RectF();
		PopupPlacement.Side   side = position.getSide();

		// Each case draws an edge and the corner at its end, and assumes the pen already sits on
		// that edge. After the arrow this holds only if rotate() steps TOP, RIGHT, BOTTOM, LEFT,
		// so that four passes go once around.
		for (int i = 0; i < 4; i++)
		{
			    //noinspection EnhancedSwitchMigration
			    switch (side)
			    {
			        case TOP:
			            arrowPath.lineTo(drawRect.right - arrowSize, drawRect.top);
			            rect.set(drawRect.right - arrowSize, drawRect.top, drawRect.right, drawRect.top + arrowSize);
			            arrowPath.arcTo(rect, 270, 90);
			            break;

					// Any side without its own case is traced as LEFT.
					default:
			        case LEFT:
			            arrowPath.lineTo(drawRect.left, drawRect.top + arrowSize);
			            rect.set(drawRect.left, drawRect.top, drawRect.left + arrowSize, drawRect.top + arrowSize);
                        // The arc rect is arrowSize square, so arrowSize also sets the corner
                        // radius, at half its value.
                        arrowPath.arcTo(rect, 180, 90);
			            break;

			        case RIGHT:
			            arrowPath.lineTo(drawRect.right , drawRect.bottom - arrowSize);
			            rect.set(
			                drawRect.right - arrowSize,
			                drawRect.bottom - arrowSize,
			                drawRect.right,
			                drawRect.bottom);
			            arrowPath.arcTo(rect, 0, 90);
			            break;

			        case BOTTOM:
			            arrowPath.lineTo(drawRect.left + arrowSize, drawRect.bottom);
			            rect.set(drawRect.left, drawRect.bottom - arrowSize, drawRect.left + arrowSize, drawRect.bottom);
			            arrowPath.arcTo(rect, 90, 90);
			            break;
			    }

			    side = side.rotate();
		}

		// close the path back to the first point
		arrowPath.close();
	}

	/**
	 * Distance along the side from drawRect's edge to the arrow tip for corner placements. With
	 * arrowSize 16 and arrowWidth 64, ACCENTED gives 8 and REGULAR gives 32 + 16 = 48, truncated
	 * to int.
	 */
	public int getArrowOffset()
	{
		return (int) (this.style == Style.ACCENTED ? this.arrowSize/2 : this.arrowWidth/2 + this.arrowSize);
	}

	public BubbleArrowDrawable setStrokeColor(int strokeColor)
	{
		this.strokeColor = strokeColor;
		return this;
	}

	/**
	 * Takes dp and stores whole pixels: 2dp at density 1.5 becomes 3px.
	 */
	public void setStrokeWidth(int strokeWidth)
	{
		this.strokeWidth = (int) (strokeWidth*density);
	}

	/**
	 * Paint colors and stroke width are copied from the fields on each call, so the setters take
	 * effect at the next draw.
	 */
	@Override
	public void draw(Canvas canvas)
	{
        this.fillPaint.setColor(fillColor);
        this.strokePaint.setStrokeWidth(strokeWidth);
        this.strokePaint.setColor(strokeColor);

        // The shadow goes on the stroke paint only, offset down and right by the radius, which
        // matches the room onBoundsChange keeps on those two sides.
        if (shadowColor != 0)
        {
            this.strokePaint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, shadowColor);
        }

        // The path is rebuilt from drawRect every time, so drawRect must already be set by
        // onBoundsChange.
        this.buildPath();

        if (this.arrowPath != null)
        {
            // The stroke is centred on the path, and the fill drawn after it covers the inner
            // half, so only the outer half of the stroke shows.
            canvas.drawPath(this.arrowPath, strokePaint);
            canvas.drawPath(this.arrowPath, fillPaint);
        }
    }

	public BubbleArrowDrawable setFillColor(int fillColor)
	{
		this.fillColor = fillColor;
		return this;
	}

	public BubbleArrowDrawable setArrowSize(float arrowSize)
	{
		this.arrowSize = arrowSize;
		return this;
	}

	public BubbleArrowDrawable setArrowSizeDp(float arrowSize)
	{
		this.arrowSize = arrowSize*density;
		return this;
	}

	/**
	 * Insets for content: the set padding, plus the stroke on all four edges, plus the shadow on
	 * the right and bottom, plus the arrow height on the arrow's side. Returning true tells
	 * callers the padding applies.
	 */
	@Override
	public boolean getPadding(Rect padding)
	{
		padding.set(this.padding);
		// offset moves left and right by dx and top and bottom by dy, so each of the four values
		// grows by strokeWidth.
		padding.offset(strokeWidth, strokeWidth);

        if (shadowColor != 0)
        {
            padding.right += shadowRadius;
            padding.bottom += shadowRadius;
        }

		switch (position.getSide())
		{
			case LEFT:
				padding.left += arrowHeight;
				break;
			case TOP:
				padding.top += arrowHeight;
				break;
			case RIGHT:
				padding.right += arrowHeight;
				break;
			case BOTTOM:
				padding.bottom += arrowHeight;
				break;

			default:
				break;
		}

		return true;
	}

	public BubbleArrowDrawable setPadding(int padding)
	{
		this.padding.left = padding;
		this.padding.top = padding;
		this.padding.right = padding;
		this.padding.bottom = padding;
		return this;
	}

	public void setPadding(Rect padding)
	{
		this.padding.set(padding);
	}

	public BubbleArrowDrawable setPaddingDp(int padding)
	{
		this.padding.left = (int) (padding*density);
		this.padding.top = (int) (padding*density);
		this.padding.right = (int) (padding*density);
		this.padding.bottom = (int) (padding*density);
		return this;
	}

	public BubbleArrowDrawable setPaddingDp(Rect padding)
	{
		this.padding.left = (int) (padding.left*density);
		this.padding.top = (int) (padding.top*density);
		this.padding.right = (int) (padding.right*density);
		this.padding.bottom = (int) (padding.bottom*density);
		return this;
	}

	public BubbleArrowDrawable setPosition(PopupPlacement position)
	{
		this.position = position;
		return this;
	}

	public BubbleArrowDrawable setArrowDimensions(int width, int height)
	{
		this.arrowWidth = width;
		this.arrowHeight = height;
		return this;
	}

	public BubbleArrowDrawable setArrowDimensionsDp(int width, int height)
	{
		this.arrowWidth = (int) (width*density);
		this.arrowHeight = (int) (height*density);
		return this;
	}

	public BubbleArrowDrawable setShadowColor(int shadowColor)
	{
		this.shadowColor = shadowColor;
		return this;
	}

	/**
	 * Example: bounds 200x100 with the arrow on LEFT, arrowHeight 64, stroke 4, shadow radius 4.
	 * This gives (64,0,200,100), then the inset gives (68,4,196,96), then the shadow gives right
	 * 192 and bottom 92.
	 */
	@Override
	protected void onBoundsChange(Rect bounds)
	{
		var boundsTop = 0;
		var boundsLeft = 0;
		var boundsWidth = bounds.width();
		var boundsHeight = bounds.height();

		switch (position.getSide())
		{
			case LEFT:
				boundsLeft += arrowHeight;
				boundsWidth -= arrowHeight;
				break;

			case TOP:
				boundsTop += arrowHeight;
				boundsHeight -= arrowHeight;
				break;

			case RIGHT:
				boundsWidth -= arrowHeight;
				break;

			case BOTTOM:
				boundsHeight -= arrowHeight;
				break;

			default:
				break;
		}

		// drawRect is measured from 0,0 and sized from the width and height of the bounds.
		drawRect.set(boundsLeft, boundsTop, boundsLeft + boundsWidth, boundsTop + boundsHeight);
		drawRect.inset(strokeWidth, strokeWidth);

        if (shadowColor != 0)
        {
			drawRect.right -= shadowRadius;
			drawRect.bottom -= shadowRadius;
        }

		super.onBoundsChange(bounds);
	}

	public void setShadowRadius(float shadowRadius)
	{
		this.shadowRadius = shadowRadius*density;
	}

	public BubbleArrowDrawable setStyle(Style style)
	{
		this.style = style;
		return this;
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Only the top byte of each color is replaced: alpha 128 makes both colors 0x80RRGGBB. The
	 * shadow color keeps its own alpha.
	 */
	@Override
	public void setAlpha(int alpha)
	{
		this.fillColor = (this.fillColor & 0x00FFFFFF) | (alpha << 24);
		this.strokeColor = (this.strokeColor & 0x00FFFFFF) | (alpha << 24);
	}

	/**
	 * Written only by onBoundsChange and read by buildPath. It is the bubble body, without the
	 * arrow.
	 */
	private final RectF drawRect = new RectF();
	private final float density;
	private final Rect  padding = new Rect();

	private Paint       fillPaint;
	private Path        arrowPath;
	private Style       style = Style.ACCENTED;
	private int         fillColor;
	private int         strokeColor;
	private int         strokeWidth;
	private int         shadowColor;
	private float       shadowRadius;

	/**
	 * arrowWidth is the base length along the side, and arrowHeight is how far the tip sticks out
	 * past drawRect.
	 */
	private int         arrowWidth;
	private int         arrowHeight;
	private float       arrowSize;
	private PopupPlacement    position;

	private Paint       strokePaint;

	public enum Style
	{
		REGULAR,
		ACCENTED
	}
}
