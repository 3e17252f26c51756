package uk.org.galrivio.player;

import org.joda.time.DateTime;

/**
 * The player's clock: the offset to the sync leader's clock, the delay a synced widget starts
 * after, and the time of the last XMR heart beat (the start time until one arrives).
 */
public class PlayerClock {
    private static final long SYNC_START_DELAY = 1000;
    private static volatile long clockOffset = 0;
    private static volatile DateTime lastXmrHeartbeat = DateTime.now();

    public static long getClockOffset() {
        return clockOffset;
    }

    public static void setClockOffset(long offset) {
        clockOffset = offset;
    }

    public static long getSyncStartDelay() {
        return SYNC_START_DELAY;
    }

    public static void recordXmrHeartbeat() {
        lastXmrHeartbeat = DateTime.now();
    }

    public static DateTime getLastXmrHeartbeat() {
        return lastXmrHeartbeat;
    }
}
