/*
 * Tests where ActivityMahjong places ads: the banner AdView in overlay_container, and the
 * interstitial that GoogleAdManager shows once a running game meets a use-time threshold. It also
 * checks that no banner appears when the no_ads entitlement is owned. ConsentManager,
 * EntitlementStore and HelpOverlay keep static fields, so setUp nulls them by reflection before
 * and after every test. runGame records the help keys and the firstUsed time before building the
 * activity, so the started screen sees them.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import app.game.EntitlementStore;
import app.game.GamePrefs;
import app.tips.HelpContext;
import app.tips.HelpOverlay;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityMahjongAdsTest {
    @Before
    @After
    public void setUp() {
        // These are process-wide: each test starts, and leaves, fresh stores and no help overlay left
        // over from another test.
        ReflectionHelpers.setStaticField(ConsentManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EntitlementStore.class, "instance", null);
        ReflectionHelpers.setStaticField(HelpOverlay.class, "CURRENT", null);
    }

    private static FrameLayout startGameScreen() {
        ActivityMahjong activity = Robolectric.buildActivity(ActivityMahjong.class).setup().get();
        // One second of looper time lets the screen add its banner before the overlay is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.findViewById(R.id.overlay_container);
    }

    @Test
    public void gameScreenShowsTheBannerPlaceholder() {
        FrameLayout overlay = startGameScreen();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(overlay.getChildAt(0) instanceof AdView);
        // The AdView is the overlay's first child and holds exactly one view of its own.
        assertEquals(1, ((AdView) overlay.getChildAt(0)).getChildCount());
    }

    /** Starts a game whose player first played the given minutes ago, and lets it run. */
    private static ActivityMahjong runGame(long minutesSinceFirstUse) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Recording these keys marks the help tour and the auto-scale prompt as already seen, as
        // in ActivityMahjongTest.
        new HelpContext(context, "ActivityMahjong").record("firstAppearance2", "promptAutoScale");
        GamePrefs.getPrefs(context).edit()
                .putLong("firstUsed", System.currentTimeMillis() - minutesSinceFirstUse * 60_000L).commit();
        ActivityMahjong activity = Robolectric.buildActivity(ActivityMahjong.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        GoogleAdManager ads = ReflectionHelpers.getField(activity, "adManager");
        // After 300 ms an interstitial must be loaded and ready, in either case.
        assertTrue(ads.canShow());
        // Three more seconds take the game through its start into RUNNING.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("RUNNING", ReflectionHelpers.getField(activity, "gameState").toString());
        return activity;
    }

    @Test
    public void interstitialShowsOnceTheGameRunsAfterFifteenMinutesOfUse() {
        // Twenty minutes of use is past the fifteen-minute mark, so the ad is shown once the game
        // runs.
        ActivityMahjong activity = runGame(20);
        GoogleAdManager ads = ReflectionHelpers.getField(activity, "adManager");
        // Shown and dismissed: the ad is used up and the board is uncovered again.
        assertFalse(ads.canShow());
        // The board container's foreground is null again, so nothing still covers the board.
        assertNull(activity.findViewById(R.id.board_container).getForeground());

        // setUp does not run between these two games. With only 5 minutes of use, the loaded ad
        // stays unused.
        ads = ReflectionHelpers.getField(runGame(5), "adManager");
        assertTrue(ads.canShow());
    }

    @Test
    public void noAdsOwnedShowsNoBanner() {
        // Owning no_ads before the screen starts leaves the overlay hidden and without children.
        EntitlementStore.getInstance(RuntimeEnvironment.getApplication()).syncEntitlements(List.of("no_ads"));
        FrameLayout overlay = startGameScreen();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(0, overlay.getChildCount());
    }
}
