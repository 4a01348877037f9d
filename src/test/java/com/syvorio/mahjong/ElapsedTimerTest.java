package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ElapsedTimerTest {
    @Test
    public void formatsMinutesAndHours() {
        assertEquals("1:05", ElapsedTimer.formatTime(65_000));
        assertEquals("1:02:05", ElapsedTimer.formatTime(3_725_000));
    }

    @Test
    public void ticksOnceASecondUntilStopped() {
        List<Long> ticks = new ArrayList<>();
        ElapsedTimer timer = new ElapsedTimer(ticks::add);
        timer.resumeFrom(SystemClock.elapsedRealtime());
        timer.start();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_000));
        assertEquals(4, ticks.size());
        assertEquals(3_000L, timer.getElapsed());
        timer.stop();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_000));
        assertEquals(4, ticks.size());
    }
}
