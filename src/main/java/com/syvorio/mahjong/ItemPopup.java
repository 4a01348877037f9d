package com.syvorio.mahjong;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.util.PopupPlacement;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

/**
 * A {@code ItemPopup} shows a menu of available {@link MenuItem}s.
 * Sub-menus can be created by organising the items into {@link MenuLevel}s,
 * which are displayed one level at a time.
 * Selecting a menu item will dismiss the menu, but act according to the item type.
 */
public final class ItemPopup implements View.OnClickListener
{
	/** This is the callback interface between the {@link ItemPopup} and the caller */
	public interface ItemListener
	{
		/** Called before the menu is displayed, with the items to be shown.
		 * @param items the collection of items which will be displayed in the menu */
		void onItemsChanged (Collection/*<MenuItem>*/ items);
		/** Called when a menu item is selected.
		 * A 'More' item will simply move to the next menu level, and is not reported. */
		void onItemClicked (MenuItem item);
	}
	/** Hierarchical depth of menu items, enabling the total set to be split into 'sub-menus'.
	 * 'Level' members are shown only at their own level.
	 * 'More' members cycle through the enabled levels, Level1 --> Level2 --> Level3 --> Level1.
	 * 'Fixed' are permanently visible.  
	 */
	public enum MenuLevel
	{
		/**
		 * Declaration order matters: isLevel depends on the LEVEL name prefix, and cycleLevel
		 * steps LEVEL1 to LEVEL2 to LEVEL3 and back.
		 */
		FIXED,
		MORE,	// always visible, like FIXED
		LEVEL1,
		LEVEL2,
		LEVEL3;
		/**
		 * True only for LEVEL1, LEVEL2 and LEVEL3. A renamed constant without the prefix would
		 * drop out of enabledLevels.
		 */
		public boolean isLevel()
		{ return name().startsWith("LEVEL"); }
	}
	/** This base class for all displayed menu items */
	public static abstract class MenuItem
	{
		MenuLevel level;
		/**
		 * Items with visible false get no view in buildMenu and do not count in anyVisible. The
		 * listener may change this in onItemsChanged.
		 */
		boolean visible = true;
		MenuItem( MenuLevel level ) { this.level = level; }
		/**
		 * Subclasses return their string resource, so two items with the same label report the
		 * same id.
		 */
		public int getId() { return 0; }
		/** A {@link MenuItem} is visible in the menu according to its level */
		boolean isVisibleAt( MenuLevel level )
		{ return this.level==level || this.level==MenuLevel.MORE || this.level==MenuLevel.FIXED; }
		/** Whether any item is visible; the menu is not shown otherwise */
		static boolean anyVisible( ArrayList /*<MenuItem>*/ items )
		{
			// Every element must be a MenuItem, or the cast throws ClassCastException. An empty
			// list returns false.
			for (MenuItem item: (ArrayList<MenuItem>) items) if (item.visible) return true;
			return false;
		}
	}
	/** An {@link IconItem} shows an image and text label */
	static class IconItem extends MenuItem
	{
		/**@param textRes string resource ID
		 * @param level one of the {@link MenuLevel} enums */
		IconItem (MenuLevel level, int textRes, int iconRes)
		{
			super(level);
			this.textRes = textRes;
			this.iconRes = iconRes;
		}
		@Override public int getId() { return textRes; }
		int textRes;
		int iconRes;
	}
	/** An {@link MoreItem} cycles through the levels */
	public static class MoreItem extends MenuItem
	{
		/**@param level one of the {@link MenuLevel} enums */
		public MoreItem(MenuLevel level)
		{ super(level);	}
	}
	/** A {@link RadioItem} changes the state of settings */
	public static class RadioItem extends MenuItem
	{
		final int groupId;
		final int labelRes;
		boolean checked;
		/**
		 * @param level one of the {@link MenuLevel} enums
		 * @param groupId identifies a group in which only one item may be checked
		 * @param labelRes the string resource for display
		 * @param state whether the button is initially 'ON'
		 */
		public RadioItem(MenuLevel level, int groupId, int labelRes, boolean state)
		{
			super(level);
			this.labelRes = labelRes;
			this.groupId = groupId;
			this.checked = state;
		}
		@Override public int getId() { return labelRes; }
	}
	/** The menu currently shown, if any */
	public static ItemPopup current = null;
	/** dismisses the current menu (if any), without effect */
	public static boolean dismissCurrent()
	{
		// Removes the overlay at once, with no animation and no onItemClicked call.
		if (null != current) {
			current.removeOverlay();
			return true;
		}
		return false;
	}
	// animation specifications
	private final static Interpolator showInterpolator = new DecelerateInterpolator();
	private final static Interpolator hideInterpolator = new DecelerateInterpolator();
	
	private ThemeManager.Theme.DialogColors theme;
	private LayoutInflater inflater;
	private int edgeGap;
	private int itemGap;
	private int minWidth;		
	private int minHeight;		

	private View anchor;
	private PopupPlacement anchorPosition;

	private FrameLayout container;
	/**
	 * Slide distance in dp: 4, -4 or 0, chosen per placement so the menu starts slightly away from
	 * the anchor. The show animation multiplies it by the display density.
	 */
	private float offsetX, offsetY;
	private final ItemListener listener;
	/**
	 * Raw list of MenuItem. The same instance is handed to onItemsChanged, so edits made by the
	 * listener change what is shown.
	 */
	private final ArrayList items = new ArrayList();
	/**
	 * Filled with the LEVEL values found in show(). cycleLevel loops until it hits one of them, so
	 * a MORE item needs at least one LEVEL item.
	 */
	private final EnumSet enabledLevels = EnumSet.noneOf(MenuLevel.class);
	private MenuLevel currentLevel = MenuLevel.LEVEL1;
	
	private float iconScale;
	private LinearLayout menuLayout = null;
	/**
	 * Set once any dismissal starts; onClick and dismissWith ignore everything after that.
	 */
	private boolean dismissed = false;
	/**
	 * When false, a radio click reports the item but leaves the menu open.
	 */
	public boolean clickDismisses = false;
	/**
	 * True only when a MORE item exists. Otherwise every visible item is shown whatever its level.
	 */
	private boolean filterByLevel = false;

	
	/**
	 * Construct the container.  No views are created until the popup is
	 * actually shown.
	 * @param items non-empty collection of <code>MenuItem</code>s.
	 * @param listener handler of menu actions and display requests
	 */
	public ItemPopup( Collection /*<MenuItem>*/ items, ItemListener listener)
	{
		this.listener = listener;
		this.items.addAll(items);
	}
	/**
	 * Display the menu, after removing any previous one.
	 * Nothing is displayed if the parent view is not available.
	 * @param viewAnchor the view whose position identifies the 'spout/spigot' of the menu.
	 * @param placement where the spigot locates on the menu bubble
	 */
	public void show (View viewAnchor, PopupPlacement placement)
	{
		// Only one popup at a time: any earlier one is removed first, and current becomes null.
		dismissCurrent();
		// A detached anchor shows nothing. current is left null.
		if (null==viewAnchor.getParent())
			return;
		anchor = viewAnchor;
		anchorPosition = placement;
		// init items from caller, first
		listener.onItemsChanged( items );
		if (! MenuItem.anyVisible(items)
			)	return;
		// Can only display menu if anchor is attached to a Frame Layout
		final FrameLayout base = ViewUtils.findRootFrame( viewAnchor );
		if (null==base)
			return;
		// Set only after every early return, so current always refers to a popup with an attached
		// overlay.
		current = this;
		final Context host = base.getContext();
		final Resources res = host.getResources();
		// Read from a string resource as a float. A value of 1 skips icon scaling in
		// createIconView.
		iconScale = Float.parseFloat(host.getResources().getString (R.string.popup_item_icon_scale));
		theme = ThemeManager.INSTANCE.getCurrentTheme().dialog;
		inflater = LayoutInflater.from(host);
		edgeGap = res.getDimensionPixelSize(R.dimen.popup_bubble_edge_inset);
		itemGap = res.getDimensionPixelSize(R.dimen.popup_item_gap);
		minWidth = res.getDimensionPixelSize(R.dimen.popup_item_width_min);
		minHeight = res.getDimensionPixelSize(R.dimen.popup_item_height_min);
		edgeGap = res.getDimensionPixelSize(R.dimen.popup_bubble_edge_inset);
		filterByLevel = false;
		// collect the levels in use
		for (Object obj : items)
		{
			final MenuItem item = (MenuItem)obj;
			if (MenuLevel.MORE==item.level) filterByLevel = true;
			if (item.level.isLevel())
				enabledLevels.add(item.level);
		}
		// full-size overlay catching outside clicks
		container = new FrameLayout(host);
		final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
		// The full-size overlay catches clicks outside the bubble, which cancel the menu.
		base.addView(container, flp);
		
		container.setOnClickListener( (v) -> onOutsideClick(v) );
		// buildMenu reads the container's width and height. Posting it 20 ms later gives the new
		// overlay time to be laid out.
		container.postDelayed( () -> buildMenu(), 20 );
	}
	// releases the current menu, without any actions
	private void removeOverlay()
	{
		// A popup shown during this one's hide delay stays current.
		if (current == this)
			current = null;
		dismissed = true;
		if (null!=menuLayout)
			menuLayout.animate().cancel();
		// The container may already have been removed from its parent.
		if (null != container.getParent())
		{
			final ViewGroup parent = (ViewGroup) container.getParent();
			parent.removeView(container);
		}
	}
	// dismisses the menu, acting on the clicked non-null sub-item
	private void dismissWith( MenuItem item )
	{
		// Makes dismissal happen once, even after repeated clicks during the hide animation.
		if (dismissed) return;
		dismissed = true;
		if (null!=container.getParent()
			&& null!=menuLayout)
		{
			final  ViewGroup parent = (ViewGroup) container.getParent();
			menuLayout.animate().setInterpolator(hideInterpolator)
				.setDuration(250)
				.translationX(offsetX)
				.translationY(offsetY)
				.alpha(0);
			// Posted on the parent because the container is being removed. The 250 ms delay
			// matches the hide animation, so the listener runs after the menu has faded out.
			parent.postDelayed( () -> dismissAndNotify(item), 250 );
		} else
			removeOverlay();
	}
	
	// actions following dismiss
	private void dismissAndNotify( MenuItem item )
	{
		removeOverlay();
		// A null item means a cancel, so the listener is not told.
		if (null != item) listener.onItemClicked ( item );
	}
	// handle single-click outside of menu bubble - equivalent to cancel
	private void onOutsideClick (View v)
	{  // run menu popup-out and close the menu
		dismissWith(null);
	}
	private void buildMenu ()
	{
		final Context ctx = container.getContext();
		// Inflated without a root. Its layout params come later from mlp, when it is added to
		// subContainer.
		menuLayout = (LinearLayout)inflater.inflate(R.layout.popup_menu_layout, null);
		// items are added conditionally
		for (Object oi : items)
		{
			final MenuItem item = (MenuItem)oi;
			if (! item.visible) continue;
			View view = null;
			if (item instanceof IconItem)
				view = createIconView( (IconItem)item);
			else if (item instanceof MoreItem)
				view = createMoreView( (MoreItem)item);
			else if (item instanceof RadioItem)
				view = createRadioView( (RadioItem)item);
			// Items of any other MenuItem subclass get no view.
			if (null == view) continue;
			// The tag lets onClick and cycleLevel map a view back to its item.
			view.setTag( item );
			// Hidden with GONE rather than left out, so cycleLevel can show it again later.
			if (filterByLevel
				&& ! item.isVisibleAt(this.currentLevel))
				view.setVisibility(View.GONE);
			menuLayout.addView( view );
		}
		// Calculate the anchor's region within the container.
		// This region is used to determine where the menu is placed on the screen
		Rect anchorRect = computeAnchorRect(anchor, (View) container.getParent());
		Rect containerRect = new Rect(0, 0, container.getWidth(), container.getHeight());
		// Clips the anchor to the overlay. If they do not overlap, Rect.intersect leaves
		// anchorRect unchanged.
		anchorRect.intersect(containerRect);
		// shrink the anchor rect by a small margin
		anchorRect.inset(12, 12);
		// largest rect centred on the anchor that fits in the container
		final int width = container.getWidth();
		final int height = container.getHeight();
		// The initial corners are overwritten by set() below.
		final Rect safeRect = new Rect(width, height, 0, 0);
		int cx = anchorRect.centerX();
		int cy = anchorRect.centerY();
		// Example: a 1000x600 container with centre (300, 500) gives dx 300 and dy 100, so
		// safeRect is (0, 400, 600, 600).
		int dx = Math.min(cx, (width-cx)), dy = Math.min(cy, (height - cy));
		safeRect.set(cx-dx, cy-dy, cx+dx, cy+dy);
		// configure the arrow-bubble drawable
		final BubbleArrowDrawable bubbleDrawable = new BubbleArrowDrawable(ctx)
			.setStyle( BubbleArrowDrawable.Style.REGULAR )
			.setFillColor( theme.background )
			.setStrokeColor( theme.border )
			.setShadowColor( Color.argb(31, 0, 0, 0) )
			.setArrowSize( edgeGap )
			.setArrowDimensions( minWidth, minHeight)
			.setPadding(itemGap);

		// pick the placement of the menu/arrow when none is given
		PopupPlacement safePosition = anchorPosition;
		// AUTO and NONE are resolved from the anchor and container rects. The NONE and AUTO cases
		// below are reached only if calculatePlacement returns them.
		if (safePosition.isAutoOrNone())
			// from the anchor rect and the container rect
			safePosition = PopupPlacement.calculatePlacement(anchorRect, containerRect);
		// configure to draw the bubble anchor at the calculated place
		bubbleDrawable.setPosition(safePosition);
		final FrameLayout subContainer;
		subContainer = new FrameLayout(container.getContext());
		int sdirection = 0;	// gravity of the menu inside the sub-container
		
		// These values determine the MARGINS on which the subContainer (which is the
		// menuLayout's PARENT) must be anchored. Notably, the distance from its closest edge
		// (top/right/left/bottom) of parent container
		int marginLeft = 0, marginRight = 0, marginTop = 0, marginBottom = 0;
		// The margins fence subContainer to the area beside the anchor. Subtracting the arrow
		// offset from the anchor's centre puts the arrow tip over it. For example, centerX 300
		// with arrow offset 40 gives marginLeft 260.
		switch (safePosition)
		{
		case TOP_LEFT:
			marginTop = anchorRect. bottom;
			marginLeft = anchorRect.centerX() - bubbleDrawable.getArrowOffset();
			offsetX = 4;
			offsetY = 4;
			sdirection = Gravity.TOP | Gravity.LEFT;
			break;
		case TOP_CENTER:
			marginTop = anchorRect. bottom;
			marginLeft = safeRect.left;
			marginRight = width - safeRect.right;
			offsetX = 0;
			offsetY = 4;
			sdirection = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			break;
		case TOP_RIGHT:
			marginTop = anchorRect.bottom;
			marginRight = width - anchorRect.centerX() - bubbleDrawable.getArrowOffset();
			offsetX = -4;
			offsetY = 4;
			sdirection = Gravity.TOP | Gravity.RIGHT;
			break;
		case RIGHT_TOP:
			marginRight = width - anchorRect.left;
			marginTop = anchorRect.centerY() - bubbleDrawable.getArrowOffset();
			offsetX = -4;
			offsetY = 4;
			sdirection = Gravity.TOP | Gravity.RIGHT;
			break;
		case RIGHT_CENTER:
			marginRight = width - anchorRect.left;
			marginTop = safeRect.top;
			marginBottom = height - safeRect.bottom;
			offsetX = -4;
			offsetY = 0;
			sdirection = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			break;
		case RIGHT_BOTTOM:
			marginRight = width - anchorRect.left;
			marginBottom = height - anchorRect.centerY() - bubbleDrawable.getArrowOffset();
			offsetX = -4;
			offsetY = -4;
			sdirection = Gravity.BOTTOM | Gravity.RIGHT;
			break;
		case BOTTOM_RIGHT:
			marginBottom = height - anchorRect. top;
			marginRight = width - anchorRect.centerX() - bubbleDrawable.getArrowOffset();
			offsetX = -4;
			offsetY = -4;
			sdirection = Gravity.BOTTOM | Gravity.RIGHT;
			break;
		case BOTTOM_CENTER:
			marginBottom = height - anchorRect. top;
			marginLeft = safeRect.left;
			marginRight = width - safeRect.right;
			offsetX = 0;
			offsetY = -4;
			sdirection = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			break;
		case BOTTOM_LEFT:
			marginBottom = height - anchorRect. top;
			marginLeft = anchorRect.centerX() - bubbleDrawable.getArrowOffset();
			offsetX = 4;
			offsetY = -4;
			sdirection = Gravity.BOTTOM | Gravity.LEFT;
			break;
		case LEFT_BOTTOM:
			marginLeft = anchorRect.right;
			marginBottom = height - anchorRect.centerY() - bubbleDrawable.getArrowOffset();
			offsetX = 4;
			offsetY = -4;
			sdirection = Gravity.BOTTOM | Gravity.LEFT;
			break;
		case LEFT_CENTER:
			marginLeft = anchorRect.right;
			marginTop = safeRect.top;
			marginBottom = height - safeRect.bottom;
			offsetX = 4;
			offsetY = 0;
			sdirection = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			break;
		case LEFT_TOP:
			marginLeft = anchorRect.right;
			marginTop = anchorRect.centerY() - bubbleDrawable.getArrowOffset();
			offsetX = 4;
			offsetY = 4;
			sdirection = Gravity.TOP | Gravity.LEFT;
			break;
		case NONE:
			marginTop = safeRect.top;
			marginLeft = safeRect.left;
			marginBottom = height - safeRect.bottom;
			marginRight = width - safeRect.right;
			offsetX = 0;
			offsetY = 0;
			sdirection = Gravity.CENTER;
			break;
		case AUTO:
			offsetX = 0;
			offsetY = 0;
			sdirection = Gravity.CENTER;
			break;
		default:
			offsetX = -4;
			offsetY = -4;
			sdirection = Gravity.CENTER;
			break;
		}
		// create sub-container, sized TO PARENT, used to position its child by margins
		final FrameLayout.LayoutParams subslp = new FrameLayout.LayoutParams
				(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP|Gravity.LEFT);
		// subContainer fills the overlay minus these margins. sdirection then places the menu
		// inside that area.
		subslp.setMargins( marginLeft, marginTop, marginRight, marginBottom );		
		// add subcontainer to overlay
		container.addView(subContainer, subslp);
		
		// draw the bubble / arrow background behind menu items
		ViewCompat.setBackground(menuLayout, bubbleDrawable);
		float density = container.getResources().getDisplayMetrics().density;
		// The menu starts transparent and offset, then the animation below brings it to rest at
		// full opacity over 400 ms.
		menuLayout.setAlpha(0);
		menuLayout.setTranslationX(offsetX * density);
		menuLayout.setTranslationY(offsetY * density);
		// add menu to the subcontainer with the chosen gravity
		final FrameLayout.LayoutParams mlp 
						= new FrameLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, sdirection);
		subContainer.addView(menuLayout, mlp);
		
		menuLayout.animate().setInterpolator(showInterpolator)
			.setDuration(400)
			.translationX(0)
			.translationY(0)
			.alpha(1);
	}

	/** handle clicks on menu items, see
	 * {@link ItemListener#onItemClicked(MenuItem)}
	 */
	@Override
	public void onClick( View v )
	{
		// Clicks that arrive while the menu is closing are ignored.
		if (dismissed) return;
		if (! (v.getTag() instanceof MenuItem) )
			dismissWith(null);
		MenuItem item = (MenuItem)v.getTag();
		// A More item, or an item of the MORE level, only switches level. The menu stays open and
		// the listener is not called.
		if (MenuLevel.MORE == item.level || item instanceof MoreItem)
			cycleLevel();
		else if (item instanceof RadioItem)
		{
			final RadioItem ri = ( (RadioItem)item);
			// clear others
			final int groupId = ri.groupId;
			// The items are not in a RadioGroup, so exclusivity within a group is done by hand.
			// The RadioButton cast holds because only radio views carry a RadioItem tag.
			for (int i=0; i<menuLayout.getChildCount(); i++)
			{
				View vi = menuLayout.getChildAt(i);
				if (vi == v ) continue;
				Object t = vi.getTag();
				final RadioItem rj;
				if ( ! (t instanceof RadioItem)) continue;
				if ( (rj = (RadioItem)t).groupId != groupId) continue;
				((RadioButton)vi).setChecked(false);
			}
			// Radio clicks are reported at once unless clickDismisses is set. In that case they
			// are reported after the hide animation.
			if (clickDismisses)
				dismissWith(item);
			else
				listener.onItemClicked( item );
		} else 
			dismissWith( item );
	}
	/**
	 * Skips levels that have no items. With only LEVEL1 and LEVEL3 enabled, LEVEL1 moves to
	 * LEVEL3.
	 */
	private void cycleLevel ()
	{
    // a menu without levels has nothing to cycle
    if (enabledLevels.isEmpty()) return;
    // cycle through the enabled levels 1-3
    do {
    	switch (currentLevel)
    	{
      case LEVEL1: currentLevel = MenuLevel.LEVEL2; break;
      case LEVEL2: currentLevel = MenuLevel.LEVEL3; break;
      case LEVEL3: currentLevel = MenuLevel.LEVEL1; break;
      case FIXED: case MORE: // impossible
    	}
    } while (! enabledLevels.contains(currentLevel));
      androidx.transition.TransitionManager.beginDelayedTransition(menuLayout);
      // scan menuLayout and set visibility, according to the declared level
      for (int i=0; i<menuLayout.getChildCount(); i++)
      {
      	View vi = menuLayout.getChildAt(i);
        Object o = vi.getTag();
        if (o instanceof MenuItem)
        {
        	MenuItem item = ((MenuItem)o);
        	if (item.isVisibleAt(currentLevel)) 
        		vi.setVisibility(View.VISIBLE);
        	else
        		vi.setVisibility(View.GONE);
        }
      }
	}
	// creates menu entry view for an icon item
	private View createIconView (IconItem item)
	{
		// The parent is passed only for layout params and is not attached here. buildMenu adds the
		// view.
		final ViewGroup result = (ViewGroup) inflater.inflate(R.layout.popup_menu_item_icon, menuLayout, false);
		final ImageView iv = result.findViewById (R.id.imageView1);
		final TextView tv = result.findViewById(R.id.textView1);
		iv.setImageResource( item.iconRes );
		if (iconScale!=1) {
			iv.setScaleX( iconScale );
			iv.setScaleY( iconScale );
		}
		tv.setText( item.textRes );
		tv.setTextColor( theme.text );
		result.setOnClickListener ( this );
		return result;
	}
  // creates a button for a radiobutton, with a colortinted ring graphic
	/**
	 * @param item radio item
	 * @return radiobutton + text label
	 */
	private View createRadioView(RadioItem item)
	{
		final RadioButton result = (RadioButton) inflater.inflate(R.layout.popup_menu_item_radio, menuLayout, false);
		final RadioButton rb = result.findViewById(R.id.radiobutton);
		rb.setText( item.labelRes );
		rb.setTextColor(theme.text);
		rb.setChecked( item.checked );
		// Both states use the text colour, so the ring does not change colour when checked.
		ColorStateList csl = new ColorStateList(
				new int[][]{{-android.R.attr.state_checked},{android.R.attr.state_checked}}, 
				new int[]{ theme.text, theme.text });
		androidx.core.widget.CompoundButtonCompat.setButtonTintList( rb, csl);	// tint the ring
		result.setOnClickListener ( this);
		return result;
	}
  // creates the element for 'More' subset selectors
	private View createMoreView (MoreItem item)
	{
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.popup_menu_item_more, menuLayout, false);
		view.setOnClickListener ( this );
		return view;
	}
	
	/**
	 * Returns the anchor's content area, without padding, in containerView coordinates. It sums
	 * getX/getY of each ancestor below containerView, for example anchor x 10, padding 5, parent x
	 * 100 gives left 115. If containerView is not an ancestor, the sum runs up to the root.
	 */
	private Rect computeAnchorRect( View anchor, View containerView )
	{
		final float startX = anchor.getX() + anchor.getPaddingLeft();
		final float startY = anchor.getY() + anchor.getPaddingTop();
		float height;
		float width;
		{	// holding scope
			float x = startX;
			float y = startY;
			ViewParent sp = anchor.getParent();
			while (sp instanceof View
				&& sp != containerView)
			{
				View container = (View) sp;
				x += container.getX();
				y += container.getY();
				sp = sp.getParent();
			}
			width = anchor.getWidth() - (anchor.getPaddingLeft() + anchor.getPaddingRight());
			height = anchor.getHeight() - (anchor.getPaddingTop() + anchor.getPaddingBottom());
			// Coordinates are truncated to int.
			return new Rect((int)x, (int)y, (int)(x+width), (int)(y+height));
		}
	}
}
