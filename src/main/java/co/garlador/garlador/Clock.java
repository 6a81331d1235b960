package co.garlador.garlador;

/**
 * The local clock corrected by the server-minus-local offset learned from a Hawk 401. The offset
 * is saved as "garlador-local-time-offset" when a session ends and restored at start.
 */
final class Clock {
    /**
     * Volatile, so a value set on one thread is seen by every thread that reads the clock. 0 means
     * no correction.
     */
    private static volatile long localTimeOffset = 0;

    private Clock() {
    }

    /** The server's idea of now, in milliseconds since the epoch. */
    static long nowMillis() {
        // For example, a local time of 1,000,000 with an offset of -500 gives 999,500.
        return System.currentTimeMillis() + localTimeOffset;
    }

    static long getLocalTimeOffset() {
        return localTimeOffset;
    }

    /** @param offset the server's time minus the local time, in milliseconds */
    static void setLocalTimeOffset(long offset) {
        localTimeOffset = offset;
    }
}
