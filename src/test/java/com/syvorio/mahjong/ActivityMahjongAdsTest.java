package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import app.game.EntitlementStore;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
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

@RunWith(RobolectricTestRunner.class)
public class ActivityMahjongAdsTest {
    @Before
    @After
    public void setUp() throws Exception {
        // Both stores are process-wide: each test starts, and leaves, fresh ones.
        for (Class<?> type : new Class<?>[] {ConsentManager.class, EntitlementStore.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static FrameLayout startGameScreen() {
        ActivityMahjong activity = Robolectric.buildActivity(ActivityMahjong.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.findViewById(R.id.overlay_container);
    }

    @Test
    public void gameScreenShowsTheBannerPlaceholder() {
        FrameLayout overlay = startGameScreen();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(overlay.getChildAt(0) instanceof AdView);
        assertEquals(1, ((AdView) overlay.getChildAt(0)).getChildCount());
    }

    @Test
    public void noAdsOwnedShowsNoBanner() {
        EntitlementStore.getInstance(RuntimeEnvironment.getApplication()).syncEntitlements(List.of("no_ads"));
        FrameLayout overlay = startGameScreen();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(0, overlay.getChildCount());
    }
}
