/*
 * Shows short notices and download progress as stacked views in one shared vertical container
 * pinned to the bottom centre of a FrameLayout. The static container and current fields describe
 * the group on screen: attach builds a fresh container, replacing any previous one, and animates
 * it in, while show adds a banner's view to it. Message banners dismiss themselves after four
 * seconds, and progress banners restart their timer on each update. Dismissing the last view
 * slides the whole group away, and clearAll removes it at once without animation.
 */
package app.notice;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.transition.TransitionManager;

import app.util.PopupPlacement;

import com.syvorio.mahjong.BubbleArrowDrawable;
import com.syvorio.mahjong.R;
import com.syvorio.mahjong.ThemeManager;

public final class Banner
{
    private final FrameLayout parent;
    private final View view;
    private final String tag;
    /**
     * Shared by every banner, null when no group is on screen, and always reset together with
     * current.
     */
    private static LinearLayout container = null;
    /**
     * The banner whose attach built the visible container; its kind decides whether new progress
     * banners join the group or replace it.
     */
    public static Banner current = null;
    private enum Kind {INFO,PROGRESS}
    private Kind kind = Kind.INFO;
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the runnable that was posted.
     */
    private final Runnable dismissTask = () -> dismiss();
    private TextView messageView;
    private ImageView iconView;
    private TextView percentView;
    private ProgressBar progressBar;
    private boolean shown = false;
    /**
     * Set once dismissal starts, so a repeated dismiss or a late progress update does nothing.
     */
    private boolean dismissing = false;

    public Banner(FrameLayout parent, int layoutResId, String tag)
    {
        this.parent = parent;
        this.tag = tag;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without a root; show supplies the LinearLayout params when it adds the view.
        this.view = inflater.inflate(layoutResId,null,false);
        // The view points back to its banner so detachAll and findByTag can map container children
        // to Banner objects.
        view.setTag(this);
    }

    static void clearAll()
    {
        if ((current != null))
        {
            if (container != null)
            {
                detachAll();
                container.removeAllViews();
                ViewGroup pg = (ViewGroup) container.getParent();
                if (pg != null) pg.removeView(container);
                current = null;
                container = null;
            }
        }
    }

    /**
     * Cancels each child's pending dismiss and clears its tag, so findByTag no longer sees those
     * banners; container must be non-null.
     */
    private static void detachAll()
    {
        for (int i=0; i<container.getChildCount(); i++)
        {
            View view = container.getChildAt(i);
            Object tag = view.getTag();
            if (tag instanceof Banner) view.removeCallbacks(((Banner)tag).dismissTask);
            view.setTag(null);
        }
    }

    static void animateOut()
    {
        if ((current != null) && (container != null))
        {
            detachAll();
            // The statics are cleared before the animation so a new banner can attach its own
            // container while this one is still sliding down.
            ViewGroup pg = container;
            current = null;
            container = null;
            pg.setTranslationY(0);
            // Slides down by its own height over 300 ms and only then leaves its parent.
            pg.animate().translationY(pg.getHeight()).setDuration(300).withEndAction(() -> removeFromParent(pg));
        }
    }

    static Banner findByTag(String tag)
    {
        // Only progress groups are searched, so while a message banner is current every lookup
        // returns null.
        if ((tag != null) && (!tag.isEmpty()) && (current != null) && current.isProgress() && (container != null))
        {
            for (int i=0; i<container.getChildCount(); i++)
            {
                Object childTag = container.getChildAt(i).getTag();
                if (childTag instanceof Banner)
                {
                    Banner banner = (Banner)childTag;
                    if (banner.tag.equals(tag)) return banner;
                }
            }
        }
        return null;
    }

    public static boolean isShowing()
    {
        return current != null;
    }

    private static void removeFromParent(ViewGroup view)
    {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.removeView(view);
    }

    public static Banner createMessage(FrameLayout parent, String msg, Notifier.Severity severity)
    {
        ThemeManager.Theme.DialogColors theme = ThemeManager.INSTANCE.getCurrentTheme().dialog;
        // Message banners carry an empty tag, which findByTag rejects, so they are never looked
        // up.
        Banner banner = new Banner(parent,R.layout.thy_banner_message,"");
        banner.kind = Kind.INFO;
        banner.messageView = banner.view.findViewById(R.id.bannerMessage);
        banner.messageView.setText(msg);
        banner.iconView = banner.view.findViewById(R.id.bannerIcon);
        // INFO centres the text and hides the icon; WARNING and ERROR keep the icon and tint it
        // and the text with the accent colour.
        switch (severity)
        {
            case INFO:
                banner.messageView.setTextColor(theme.buttonNormal);
                banner.messageView.setGravity(Gravity.CENTER);
                banner.iconView.setVisibility(View.GONE);
                break;
            case WARNING:
            case ERROR:
                banner.messageView.setTextColor(theme.buttonAccent);
                banner.iconView.setColorFilter(theme.buttonAccent);
                break;
        }
        return banner;
    }

    static Banner createProgress(FrameLayout parent, String downloadId, String msg)
    {
        ThemeManager.Theme.DialogColors theme = ThemeManager.INSTANCE.getCurrentTheme().dialog;
        // The download id becomes the tag that later PROGRESS broadcasts use to find this banner.
        Banner banner = new Banner(parent,R.layout.thy_banner_progress,downloadId);
        banner.kind = Kind.PROGRESS;
        banner.messageView = banner.view.findViewById(R.id.bannerMessage);
        banner.messageView.setText(msg);
        banner.percentView = banner.view.findViewById(R.id.bannerPercent);
        banner.progressBar = banner.view.findViewById(R.id.bannerProgress);
        banner.messageView.setTextColor(theme.buttonNormal);
        banner.percentView.setTextColor(theme.buttonNormal);
        return banner;
    }

    public void dismiss()
    {
        if ((view != null) && (!dismissing))
        {
            dismissing = true;
            view.removeCallbacks(dismissTask);
            view.setTag(null);
            // With no container the group was already cleared or animated away, so the banner is
            // only marked.
            if (container == null) return;
            // Other banners remain, so only this view goes; the last one takes the whole container
            // out through animateOut.
            if (container.getChildCount() > 1) container.removeView(view);
            else animateOut();
        }
    }

    /**
     * Counts every child of the shared container, whichever instance it is called on.
     */
    int countBanners()
    {
        if (container == null) return 0;
        return container.getChildCount();
    }

    boolean isProgress() {return kind == Kind.PROGRESS;}

    void show()
    {
        // attach sets current before it calls show, so this call does not recurse.
        if (current == null) attach();
        if (container.getChildCount() > 0) TransitionManager.beginDelayedTransition(container);
        container.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        switch (kind)
        {
            case INFO:
                // Message banners dismiss themselves after 4000 ms.
                view.postDelayed(dismissTask, 4000);
                break;
            case PROGRESS:
                updateProgress(0);
                break;
        }
    }

    public void attach()
    {
        if (shown) return;
        shown = true;
        // Any previous group is animated out before this banner becomes current and gets a new
        // container.
        Banner.animateOut();
        Banner.current = this;
        Context context = parent.getContext();
        Resources resources = context.getResources();
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        ThemeManager.Theme.DialogColors theme = ThemeManager.INSTANCE.getCurrentTheme().dialog;
        BubbleArrowDrawable skin = new BubbleArrowDrawable(parent.getContext(),PopupPlacement.NONE);
        skin.setFillColor(theme.background);
        skin.setStrokeColor(theme.border);
        skin.setArrowSizeDp(2);
        Rect pad = new Rect();
        pad.left = pad.right = resources.getDimensionPixelSize(R.dimen.bubble_padding_sides);
        pad.top = pad.bottom = resources.getDimensionPixelSize(R.dimen.bubble_padding_tb);
        skin.setPadding(pad);
        ViewCompat.setBackground(container,skin);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        parent.addView(container,p);
        // Starts 100 px lower at half size and grows into place over 500 ms.
        container.setTranslationY(100);
        container.setScaleX(0.5f);
        container.setScaleY(0.5f);
        container.animate().translationY(0).scaleX(1).scaleY(1).setDuration(500);
        show();
    }

    void updateProgress(float progress)
    {
        if (kind != Kind.PROGRESS) return;
        if (dismissing) return;
        // progress is a fraction: 0.256 becomes 25 because the cast truncates, shown as (25%).
        int percent = (int)(progress*100);
        progressBar.setProgress(percent);
        percentView.setText("(" + percent + "%)");
        view.removeCallbacks(dismissTask);
        // Each update restarts the timer: exactly 1 dismisses after 500 ms, and a banner with no
        // update for 6000 ms dismisses itself.
        view.postDelayed(dismissTask,(progress == 1)? 500 : 6000);
    }
}
