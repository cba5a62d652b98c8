package io.garremex.farfield.core.importer;

import java.util.concurrent.TimeUnit;

/**
 * A low-contention interval-scheduled rate limiter.
 *
 * <p>Reservations are allocated under one very short lock. The waiting itself happens outside the
 * lock, so a queue of workers sleeps concurrently but slots become eligible at the configured rate.
 * A brief catch-up allowance allows useful bursts after an idle period without accumulating an
 * unbounded backlog.
 */
final class RateLimiter {

    static final long MIN_SLEEP_NANOS = TimeUnit.MILLISECONDS.toNanos(2);
    private static final long BURST_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final long intervalNanos;
    private long next = System.nanoTime();

    RateLimiter(double permitsPerSecond) {
        // Written as a negated comparison so that NaN is rejected along with zero and negatives.
        if (!(permitsPerSecond > 0.0)) {
            throw new IllegalArgumentException("rate must be positive");
        }
        // For example, 200 per second gives a 5,000,000 ns interval. Rates above one billion are
        // held to 1 ns.
        this.intervalNanos = Math.max(1, (long) (1_000_000_000.0 / permitsPerSecond));
    }

    /**
     * Reserves the next slot and blocks until it is due, returning the nanoseconds slept, or zero
     * when the wait was too short to sleep.
     */
    long acquire() throws InterruptedException {
        long wait;
        synchronized (this) {
            long now = System.nanoTime();
            // After idling, next may lag now by at most 50 ms, so that many slots can go out at
            // once. At 200 per second that is 10 chunks.
            long slot = Math.max(this.next, now - BURST_NANOS);
            this.next = slot + this.intervalNanos;
            wait = slot - now;
        }
        // next has already moved forward, so skipping a short or negative wait keeps the average
        // rate.
        if (wait < MIN_SLEEP_NANOS) {
            return 0L;
        }
        TimeUnit.NANOSECONDS.sleep(wait);
        return wait;
    }
}
