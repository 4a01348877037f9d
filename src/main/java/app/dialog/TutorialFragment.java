/*
 * Runs a paged tutorial inside a dialog, inflating one page layout at a time into a ViewFlipper.
 * Pages are changed with next and previous buttons or swipes, wrapping at both ends. The
 * constructor picks one of three page lists by app flavor, onCreateView shows the first page, and
 * showPage keeps at most two page views in the flipper: the current page and the one before it.
 * The start and the completion of the tutorial are logged to analytics.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;

import app.game.SwipeDetector;

import app.analytics.Analytics;

import java.util.BitSet;

public final class TutorialFragment extends BaseDialogFragment
	implements View.OnClickListener {

    private static final int pageIds[] = {
	R.layout.tutorial_page1,
	R.layout.tutorial_page2,
	R.layout.tutorial_page3,
	R.layout.tutorial_page4,
	R.layout.tutorial_page5,
	R.layout.tutorial_page6,
	R.layout.tutorial_page7,
	R.layout.tutorial_page8,
	R.layout.tutorial_page9,
	R.layout.tutorial_page10,
	R.layout.tutorial_page11,
	R.layout.tutorial_page12,
	R.layout.tutorial_page13,
	R.layout.tutorial_page14,
	R.layout.tutorial_page15,
	R.layout.tutorial_page16,
	R.layout.tutorial_page17,
    };

    private static final int pageIdsShort[] = {
	R.layout.tutorial_page1,
	R.layout.tutorial_page2,
	R.layout.tutorial_page3,
	R.layout.tutorial_page4,
	R.layout.tutorial_page5,
	R.layout.tutorial_page6,
	R.layout.tutorial_page7,
	R.layout.tutorial_page8,
	R.layout.tutorial_page9,
	R.layout.tutorial_page10,
	R.layout.tutorial_page15,
	R.layout.tutorial_page16,
	R.layout.tutorial_page17,
    };

    private static final int pageIdsAlt[] = {
	R.layout.tutorial_page1,
	R.layout.tutorial_page2,
	R.layout.tutorial_page3,
	R.layout.tutorial_page4,
	R.layout.tutorial_page5,
	R.layout.tutorial_page11,
	R.layout.tutorial_page12,
	R.layout.tutorial_page13,
	R.layout.tutorial_page14,
	R.layout.tutorial_page15,
	R.layout.tutorial_page16,
	R.layout.tutorial_page_settings,
    };

    /**
     * Page list chosen once in the constructor; every index passed to showPage refers to it.
     */
    private final int activePageIds[];

    private static final String DOMO_FONT_FILE = "fonts/DomoAregatoNormal.ttf";

/* State */
private final BitSet visitedPages;   /** Pages that have been shown at least once. */
    /**
     * Index of the page shown just before the current one, or -1 until a second page has been
     * shown; showPage swaps it with currentIndex when moving back to it.
     */
    private int previousIndex = -1;
    private int currentIndex = -1;
    private View previousView = null;
    private View currentView = null;
    private ViewFlipper flipper;
    private ViewGroup rootView;
    private LayoutInflater inflater;

    public TutorialFragment() {
	super();

	// The full list is used when both flavor checks pass, the shorter list when only
	// isNotShisenSho holds, and otherwise the alternative list, which ends with the settings page.
	if (AppConfig.flavor.isNotShisenSho() && AppConfig.flavor.isShisenOrPro())
	    activePageIds = pageIds;
	else if (AppConfig.flavor.isNotShisenSho())
	    activePageIds = pageIdsShort;
	else
	    activePageIds = pageIdsAlt;

	visitedPages = new BitSet(activePageIds.length);
    }

    public static TutorialFragment newInstance(final int requestCode) {
	return newInstanceWithArgs(requestCode,
		WindowStyle.NO_TITLE, DialogTheme.FULL_IF_SMALL, DialogSize.HUGE);
    }

    static TutorialFragment newInstanceWithArgs(int requestCode,
		final WindowStyle style, final DialogTheme theme, final DialogSize size) {
	TutorialFragment fragment = new TutorialFragment();

	Bundle args = new Bundle();
	args.putInt("requestCode", requestCode);
	args.putString("style", style.name());
	args.putString("theme", theme.name());
	args.putString("size", size.name());
	args.putInt("title", R.string.tutorial);
	fragment.setArguments(args);

	return fragment;
    }

    /**
     * Creates and shows the view of a tutorial page if needed. If it is the previous page
     * it just brings the page to the current position.
     *
     * @param index the index of the page to be displayed.
     */
    private void showPage(int index) {
	// Mark the page as visited
	if (! visitedPages.get(index)) {
            visitedPages.set(index);
	}

	// Going back to the previous page reuses its view. Indices and views are swapped and the
	// flipper is left unchanged; the caller's showNext or showPrevious brings the page forward.
	if (index == previousIndex) {
	    // we switch the previous page and current page references.
	    int temp = currentIndex;
	    View tempView = currentView;

	    currentIndex = previousIndex;
	    currentView = previousView;
	    previousIndex = temp;
	    previousView = tempView;
	} else {
	    //destroys previous page instance
	    if (previousIndex != -1) {
		// Dropping the older page keeps the flipper at two children. Example: after pages 0 and 1,
		// moving to 2 removes page 0's view, leaving pages 1 and 2.
		flipper.removeView(previousView);
        }
	    //current page becomes previous page
	   previousIndex = currentIndex;
	   previousView = currentView;

	   //creates new current page view and instance
	   currentIndex = index;
	   // Inflated without a parent, then appended below as the flipper's last child.
	   currentView = inflater.inflate(activePageIds[index], null);

	   // Put the custom font into the custom typeface //
	   TextView tv = currentView.findViewById(R.id.tutorial_text);
	   if (tv != null) {
	       // The typeface is loaded from the asset file again for every new page that has a
	       // tutorial_text view.
	       Typeface domoFont = Typeface
		    .createFromAsset(activity.getAssets(), DOMO_FONT_FILE);
	       // Apply it to the text-view //
	       tv.setTypeface(domoFont);
	   }

	   //adds new current view as child of parent
	   flipper.addView(currentView);
	}
    }

    private void onSwipeForward(final SwipeDetector.SwipeDirection direction) {
	showNextPage();
    }

    private void onSwipeBack(final SwipeDetector.SwipeDirection direction) {
	showPreviousPage();
    }

    private void bindViews(final ViewGroup view) {
	this.flipper = view.findViewById(R.id.TVflipper);

	{
            SwipeDetector swipeDetector = new SwipeDetector(activity);
            View swipeController = view.findViewById(R.id.touch_controller);
            swipeController.setOnTouchListener(swipeDetector);

            swipeDetector.setLeftListener(
        	    (direction) -> onSwipeForward(direction));
            swipeDetector.setRightListener(
        	    (direction) -> onSwipeBack(direction));
	}
	view.findViewById(R.id.next_page).setOnClickListener(this);
	view.findViewById(R.id.previous_page).setOnClickListener(this);
	view.findViewById(R.id.dialog_ok).setOnClickListener(this);
    }

    /**
     * Shows the next page, wrapping around to the first one, and logs the completion
     * of the tutorial when the last page is reached.
     */
    private void showNextPage() {
	// Wraps after the last page; with 13 pages, index 12 goes to 0.
	int index = currentIndex + 1;
	if (index == activePageIds.length) {
	    index = 0;
	}
	// The page has to be in the flipper before showNext, so that there is a child to move to.
	showPage(index);
	flipper.setInAnimation(activity, R.anim.slide_in_right);
	flipper.setOutAnimation(activity, R.anim.slide_out_left);
	flipper.showNext();

	// Completion is logged when the page just shown is the last one. With 13 pages, showing index
	// 12 gives 13 and logs; this happens each time the last page is reached going forward.
	index = index + 1;
	if (index == activePageIds.length) {
	    final Analytics analytics = Analytics.getInstance(activity);
	    analytics.logEvent("tutorial_complete", null);
	}
    }

    private void showPreviousPage() {
	int index = currentIndex - 1;
	// From the first page the index wraps to the last one: with 13 pages, 0 goes to 12.
	showPage(index < 0 ? activePageIds.length - 1 : index);
	flipper.setInAnimation(activity, R.anim.slide_in_left);
	flipper.setOutAnimation(activity, R.anim.slide_out_right);
	flipper.showPrevious();
    }

    @Override
    public void onClick(final View view) {
	int viewId = view.getId();

	if (viewId == R.id.dialog_ok) {
	    dismiss();

	} else if (viewId == R.id.next_page) {
	    showNextPage();

	} else if (viewId == R.id.previous_page) {
	    showPreviousPage();
	}
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
			     final ViewGroup container,
			     final Bundle savedInstanceState) {
	rootView =
		(ViewGroup)inflater.inflate(R.layout.dialog_tutorial, container, false);

	// Used to create new tutorial page views dynamically
	this.inflater = (LayoutInflater)activity
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	bindViews(rootView);
	// showPage needs the flipper assigned in bindViews, so this order is required; page 0 becomes
	// the flipper's first child.
	showPage(0);

	// Logs the start of the tutorial
	Analytics analytics = Analytics.getInstance(activity);
	// Logged on every onCreateView, so a recreated view logs the start again.
	analytics.logEvent("tutorial_begin", null);

	return rootView;
    }
}
