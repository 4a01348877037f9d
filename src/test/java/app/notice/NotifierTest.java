/*
 * Checks that Notifier delivers a message to the most recently registered BannerReceiver for
 * USER_INFO. That receiver shows the message as a bannerMessage view inside its own frame, and the
 * view is gone after five seconds of looper time. The test then unregisters the older receiver to
 * show that delivery still reaches the newer one. It ends by unregistering the remaining receiver.
 */
package app.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvorio.mahjong.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    @Test
    public void messageReachesTheLatestReceiverAsABubbleThatGoesAway() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout older = new FrameLayout(activity);
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        BannerReceiver olderReceiver = new BannerReceiver(older);
        BannerReceiver receiver = new BannerReceiver(frame);
        Notifier.register(activity, olderReceiver, Notifier.Action.USER_INFO);
        // Both receivers listen for the same action; only the later one, on frame, must get the
        // banner, as the null check on older shows.
        Notifier.register(activity, receiver, Notifier.Action.USER_INFO);

        Notifier.showMessage(activity, R.string.message_paused, Notifier.Severity.WARNING);
        // Showing the banner happens on the main looper, so it is drained before the view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = frame.findViewById(R.id.bannerMessage);
        assertEquals(activity.getString(R.string.message_paused), message.getText().toString());
        assertNull(older.findViewById(R.id.bannerMessage));

        // Five seconds of virtual time must be enough for the banner view to be removed from
        // frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(frame.findViewById(R.id.bannerMessage));

        // The older receiver goes first: the latest one still gets the messages.
        Notifier.unregister(activity, olderReceiver);
        Notifier.showMessage(activity, R.string.message_paused, Notifier.Severity.WARNING);
        shadowOf(Looper.getMainLooper()).idle();
        message = frame.findViewById(R.id.bannerMessage);
        assertEquals(activity.getString(R.string.message_paused), message.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The last registration is dropped so no receiver is left registered on the activity.
        Notifier.unregister(activity, receiver);
    }
}
