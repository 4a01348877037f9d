/*
 * Counts elapsed wall time from a start timestamp and reports it to a listener about once a
 * second. `start` posts message 1 to a Handler whose callback is this object, and each time
 * `handleMessage` runs it posts the next message a second later before it measures and reports.
 * `stop` cancels whatever message is pending, which ends the chain. The two static formatters turn
 * a millisecond count into clock text, either plain or as HTML with blinking colons.
 */
package com.syvorio.mahjong;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import java.util.Locale;

public final class ElapsedTimer implements Handler.Callback {
    public interface TickListener {
        void onTick(long millis);
    }

    /**
     * Uses the Handler constructor that binds to the Looper of the thread building the timer, so
     * ticks run on that thread and it must have a Looper.
     */
    private final Handler handler = new Handler(this);
    private final TickListener listener;

    private boolean running = false;
    private long startTime;
    /**
     * Last measured value, which is also kept between ticks so `getElapsed` can answer without a
     * new measurement.
     */
    private long elapsed;

    public ElapsedTimer(TickListener listener) {
        if (listener == null) {
            throw new NullPointerException("Timer class must have callback");
        }
        this.listener = listener;
    }

    private void updateElapsed() {
        // `startTime` is only set by `resumeFrom`, so that call should come before `start` for the
        // reported time to mean anything.
        elapsed = SystemClock.elapsedRealtime() - startTime;
        this.listener.onTick(elapsed);
    }
    /**
     * Truncates to whole seconds and drops the hours field when it is zero; for example, 3,725,000
     * ms gives 3725 s, which is 1 h with 125 s left, so "1:02:05", while 65,000 ms gives "1:05".
     */
    public static String formatTime(long millis) {
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long remainder = totalSeconds % 3600;
        long minutes = remainder / 60;
        long seconds = remainder % 60;
        final String format = hours > 0 ? "%d:%02d:%02d" : "%d:%02d";
        Locale locale = Locale.US;
        return hours > 0
                ? String.format(locale, format, hours, minutes, seconds)
                : String.format(locale, format, minutes, seconds);
    }

    public static Spanned formatTimeHtml(long millis) {
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long remainder = totalSeconds % 3600;
        long minutes = remainder / 60;
        long seconds = remainder % 60;
        // Odd seconds wrap both colons in a dark gray font tag, so the separators blink once a
        // second; 3725 s is odd, so its colons are grayed.
        final String colon = (seconds & 0x0001L) == 1L ? "<font color='darkgray'>:</font>" : ":";
        final String format = hours > 0 ? "%d%s%02d%s%02d" : "%d%s%02d";
        Locale locale = Locale.US;
        return hours > 0
                ? HtmlCompat.fromHtml(String.format(locale, format, hours % 100, colon, minutes, colon, seconds), HtmlCompat.FROM_HTML_MODE_LEGACY)
                : HtmlCompat.fromHtml(String.format(locale, format, minutes, colon, seconds), HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    private void scheduleTick() {
        // Any pending message is cleared on stop, so no tick fires after it.
        if(running) {
            handler.sendEmptyMessage(1);
        } else {
            handler.removeMessages(1);
        }
    }

    public long getElapsed() {
        return elapsed;
    }

    /**
     * `older` is a start time on the `SystemClock.elapsedRealtime` base; to continue from a saved
     * 60,000 ms when the clock reads 100,000, pass 40,000. The listener is not called here.
     */
    public void resumeFrom(long older) {
        startTime = older;
        elapsed = SystemClock.elapsedRealtime() - startTime;
    }

    public void start() {
        running = true;
        scheduleTick();
    }

    public void stop() {
        running = false;
        scheduleTick();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Removing pending copies before posting keeps a single chain alive even if `start` was
        // called more than once.
        if(msg.what == 1) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 1000);
            updateElapsed();
        }
        return true;
    }
}
