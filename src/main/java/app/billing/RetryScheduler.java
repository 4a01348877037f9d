/*
 * Repeatedly posts a task on a Handler in one of two timing modes. After onResume, the next run
 * comes retryInterval after the resume. Once the task has run with no later onResume, each
 * reschedule backs off from the last run, starting at minFailureDelay and growing 20% per run up
 * to maxFailureDelay. Callers signal success by calling onResume, which resets the backoff, and
 * every computed delay is at least 125 ms.
 */
package app.billing;

import android.os.Handler;
import android.os.SystemClock;

import app.util.TimeUtils;

public final class RetryScheduler {
    private static long NO_REFRESH = -1;
    private static long MIN_DELAY = 125;
    private long lastRunAt;
    private final Runnable refreshTask = () -> runTaskAndReschedule();
    private long resumedAt;
    private final long retryInterval;
    private final long minFailureDelay;
    private final long maxFailureDelay;
    private final Handler handler;
    private final Runnable task;
    private long currentFailureDelay;
    /**
     * Starts true; while it is set, reschedule posts after MIN_DELAY and clears it, so the first
     * reschedule runs the task about 125 ms later.
     */
    private boolean stopped = true;

    static long getNoRefresh() {
        return NO_REFRESH;
    }

    /**
     * lastRunAt is stamped before the task runs, so an onResume during the run sets a later
     * resumedAt and the following reschedule takes the regular path.
     */
    private void runTaskAndReschedule() {
        this.lastRunAt = SystemClock.elapsedRealtime();
        this.task.run();
        reschedule();
    }

    private void scheduleAfter(long delay) {
        this.stopped = false;
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.postDelayed(this.refreshTask, delay);
    }

    void onCancel() {
    }

    // A failed run: backs off from now, as reschedule does after a run.
    void retry() {
        this.lastRunAt = SystemClock.elapsedRealtime();
        reschedule();
    }

    void onResume() {
        this.resumedAt = SystemClock.elapsedRealtime();
        this.currentFailureDelay = this.minFailureDelay;
        this.handler.removeCallbacks(this.refreshTask);
        // With NO_REFRESH this only cancels the pending post.
        if (this.retryInterval != NO_REFRESH) {
            reschedule();
        }
    }

    public void stop() {
        this.stopped = true;
        this.currentFailureDelay = this.minFailureDelay;
        this.handler.removeCallbacks(this.task);
    }

    void reschedule() {
        this.handler.removeCallbacks(this.refreshTask);
        if (this.stopped) {
            scheduleAfter(MIN_DELAY);
            return;
        }
        long next;
        if (this.lastRunAt > this.resumedAt) {
            // Ran since the last resume: back off, growing the delay by 20% up to the maximum.
            next = this.lastRunAt + this.currentFailureDelay;
            // With the two-minute default the delays go 120000, 144000, 172800 ms and so on,
            // capped at 1800000 ms.
            this.currentFailureDelay = Math.min(this.currentFailureDelay + ((this.currentFailureDelay * 20) / 100), this.maxFailureDelay);
        } else if (this.retryInterval == NO_REFRESH) {
            // With no regular interval and no run since the resume, nothing is posted.
            return;
        } else {
            next = this.resumedAt + this.retryInterval;
        }
        // The delay counts from now; a time already past gives the 125 ms floor.
        scheduleAfter(Math.max(next - SystemClock.elapsedRealtime(), MIN_DELAY));
    }

    private RetryScheduler(long retryInterval, long minFailureDelay, long maxFailureDelay, Handler handler, Runnable task) {
        this.retryInterval = retryInterval;
        this.minFailureDelay = minFailureDelay;
        this.maxFailureDelay = maxFailureDelay;
        this.handler = handler;
        this.task = task;
        this.currentFailureDelay = minFailureDelay;
    }

    public static final class Builder {
        /**
         * Defaults are no regular refresh and a backoff from 2 to 30 minutes.
         */
        private long retryInterval = RetryScheduler.getNoRefresh();
        private long minFailureDelay = TimeUtils.minutesToMillis(2);
        private long maxFailureDelay = TimeUtils.minutesToMillis(30);
        private Handler handler;
        private Runnable task;

        /**
         * Rejects a non-positive interval other than NO_REFRESH, a minimum below 1 ms or above the
         * maximum, and a missing handler or task.
         */
        RetryScheduler build() {
            if (this.retryInterval != RetryScheduler.getNoRefresh() && this.retryInterval <= 0) {
                throw new IllegalArgumentException("Please provide a retry interval (either NO_REFRESH or > 0");
            } else if (this.minFailureDelay < 1 || this.minFailureDelay > this.maxFailureDelay) {
                throw new IllegalArgumentException("Please provide a valid values for minimum and maximum failure delays");
            } else if (this.handler == null) {
                throw new IllegalArgumentException("Please provide a Handler instance");
            } else if (this.task == null) {
                throw new IllegalArgumentException("Please provide a Runnable reference");
            } else {
                return new RetryScheduler(this.retryInterval, this.minFailureDelay, this.maxFailureDelay, this.handler, this.task);
            }
        }

        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        Builder setRetryInterval(long retryInterval) {
            this.retryInterval = retryInterval;
            return this;
        }

        Builder setTask(Runnable task) {
            this.task = task;
            return this;
        }
    }
}
