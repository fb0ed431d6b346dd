/*
 * Measures an interval against SystemClock.elapsedRealtime, which keeps counting unaffected by
 * wall-clock changes; the constructor starts the interval and reset restarts it.
 */
package app.audio;

import android.os.SystemClock;

/**
 * A named interval that expires ms milliseconds after its last reset.
 */
public final class VadTimer
{
    public final ApiServer session;
    public final int interval;
    public final String name;
    public long start;

    public VadTimer(ApiServer session, int ms, String name)
    {
        this.session = session;
        this.interval = ms;
        this.name = name;
        reset();
    }

    public final boolean isExpired()
    {
        // Expiry is inclusive: an interval of 200 started at 1000 is expired from 1200, and an
        // interval of 0 is expired at once.
        return SystemClock.elapsedRealtime() - start >= interval;
    }

    public final void reset()
    {
        start = SystemClock.elapsedRealtime();
    }
}
