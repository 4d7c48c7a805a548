/*
 * Wall-clock rate limiter: shouldFire returns true at most once per interval and stamps the time
 * when it does. markRequested stamps the time without checking, and fire runs the request only
 * when shouldFire allows it.
 */
package com.brirotra.dondong.client.panel;

public final class LeiRequestThrottle {
    public static final long DEFAULT_INTERVAL_MS = 10_000L;

    private final long intervalMs;
    /**
     * Starts at 0, so the first shouldFire call passes, because current epoch milliseconds are far
     * beyond any small interval.
     */
    private long lastRequestMs = 0L;

    public LeiRequestThrottle() {
        this(DEFAULT_INTERVAL_MS);
    }

    public LeiRequestThrottle(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public boolean shouldFire() {
        long now = System.currentTimeMillis();
        if (now - lastRequestMs < intervalMs) return false;
        lastRequestMs = now;
        return true;
    }

    public void markRequested() {
        lastRequestMs = System.currentTimeMillis();
    }

    public void fire(Runnable request) {
        if (shouldFire()) {
            request.run();
        }
    }
}
