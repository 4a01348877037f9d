/*
 * Turns local broadcasts into banners inside one FrameLayout: PROGRESS updates or creates a
 * progress banner keyed by the id extra, and USER_INFO replaces whatever is shown with a message
 * banner. detach clears all banners and drops the layout.
 */
package app.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

public final class BannerReceiver extends BroadcastReceiver
{
    private FrameLayout parentLayout = null;

    public BannerReceiver(FrameLayout parent)
    {
        if (parent == null) throw new IllegalArgumentException("Parent cannot be null");
        parentLayout = parent;
    }

    private void hideAll()
    {
        Banner.animateOut();
    }

    public void detach()
    {
        Banner.clearAll();
        parentLayout = null;
    }

    @Override
    public void onReceive(Context context,Intent intent)
    {
        Notifier.Action action = Notifier.Action.fromIntent(intent);
        // Unknown actions are ignored.
        if (action == null) return;
        switch (action)
        {
            case PROGRESS:
                String id = intent.getStringExtra("id");
                float progress = intent.getFloatExtra("progress",0);
                // Returns null unless a progress group is current.
                Banner banner = Banner.findByTag(id);
                if ((banner == null) || (!banner.isProgress()))
                {
                    // Once the group holds four banners, updates for ids not yet shown are
                    // dropped.
                    if ((Banner.current != null) && (Banner.current.countBanners() >= 4)) break;
                    String msg = "Downloading " + id;
                    banner = Banner.createProgress(parentLayout,id,msg);
                    // A current progress group gets the new banner added to it; otherwise the
                    // message group is animated out and a new group starts.
                    if ((Banner.current != null) && Banner.current.isProgress()) banner.show();
                    else
                    {
                        hideAll();
                        banner.attach();
                    }
                }
                banner.updateProgress(progress);
                break;
            case USER_INFO:
                // A message always replaces every visible banner, progress ones included.
                hideAll();
                String msg = intent.getStringExtra("message");
                Notifier.Severity severity = Notifier.Severity.fromName(intent.getStringExtra("notificationClass"));
                banner = Banner.createMessage(parentLayout,msg,severity);
                banner.attach();
                break;
        }
    }
}
