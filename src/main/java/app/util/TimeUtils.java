/*
 * Converts time units to milliseconds and measures minutes elapsed on the wall clock.
 * ThrottledTimer spaces runs at least an interval apart by comparing SystemClock.elapsedRealtime
 * with the time of the last accepted run. isDue only reads that time, tryAcquire records it when
 * due, and runIfDue runs a command through tryAcquire.
 */
package app.util;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TimeUtils
{
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy", Locale.getDefault());

    static
    {
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    /******************************************************************************************/
    /** Timer util */

    public static float minutesSince(Long startTime)
    {
        // startTime is epoch milliseconds and is unboxed, so null throws NullPointerException; a
        // start 90000 ms ago gives 1.5.
        return (System.currentTimeMillis() - startTime)/(60f * 1000f);
    }

    public static Date referenceDate()
    {
        return new Date(1388534400000L);
    }

    public static long fractionalHoursToMillis(final float hours)
    {
        // The float product is truncated toward zero, so 1.5 hours gives 5400000 ms, and float
        // precision limits how exact large inputs stay.
        return (long) (hours * (60 * 60 * 1000));
    }

    public static long hoursToMillis(final int hours)
    {
        // Widened to long before multiplying so large counts do not overflow int, and 1000 hours
        // gives 3600000000.
        return ((long) hours * 60 * 60 * 1000);
    }

    public static long fractionalMinutesToMillis(final float minutes)
    {
        return (long) (minutes * (1000 * 60));
    }

    public static long minutesToMillis(final int minutes)
    {
        return (long) minutes * 1000 * 60;
    }

    public static long secondsToMillis(final int seconds)
    {
        return (long) seconds * 1000;
    }

    /******************************************************************************************/

    public static final class ThrottledTimer
    {
        private       long lastRunElapsed;

        private final long startMillis;
        private final long intervalMillis;

        public ThrottledTimer
        (
            final long startOffsetMillis,
            final long intervalTimeMillis
        )
        {
            this.startMillis      = startOffsetMillis;
            this.   intervalMillis= intervalTimeMillis;
            // The last run is set back by the interval minus startOffsetMillis, so the first run
            // falls due startOffsetMillis after construction. With an offset of 0 it is due at
            // once; with an interval of 60000 and an offset of 10000 it is due 10 seconds later.
            this.lastRunElapsed = SystemClock.elapsedRealtime() -
                (intervalMillis - startOffsetMillis);
        }

        public void runIfDue
        (
            final Runnable command
        )
        {
            if (tryAcquire(0))
            {
                command.run();
            }
        }

        public boolean tryAcquire(final long extraOffsetMs)
        {
            // Stores the current time, not the moment the interval ended, so lateness is not made
            // up and the next interval counts from now.
            if (isDue(extraOffsetMs))
            {
                lastRunElapsed = SystemClock.elapsedRealtime();
                return true;
            }

            return false;
        }

        public boolean isDue(final long extraOffsetMs)
        {
            // extraOffsetMs looks ahead, so isDue(500) is true when the interval ends within the
            // next 500 ms.
            return (SystemClock.elapsedRealtime() + extraOffsetMs) - lastRunElapsed >= intervalMillis;
        }

        /**
         * Takes a value on the elapsedRealtime clock; markNow uses it to restart the interval from
         * the present.
         */
        public void setLastRun(final long elapsedTimeMillis)
        {
            lastRunElapsed = elapsedTimeMillis;
        }

        public void markNow()
        {
            setLastRun(SystemClock.elapsedRealtime());
        }
    }
}
