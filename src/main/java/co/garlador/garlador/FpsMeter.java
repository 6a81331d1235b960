package co.garlador.garlador;

import android.os.SystemClock;

/**
 * Computes the frames per second as a moving average over the most recent frame intervals.
 */
class FpsMeter {
    /**
     * Count of past intervals weighted into the average, one less than the constructor argument; 1
     * or less makes each new interval dominate.
     */
    private final int maxSamples;
    private long lastTimestamp;
    float fps;
    int sampleCount;

    FpsMeter(int avgFactor) {
        this.maxSamples = avgFactor - 1;
    }

    /**
     * Takes a data sample at SystemClock.elapsedRealtime() and returns the averaged fps.
     *
     * @return the averaged fps
     */
    int getFps() {
        return computeFps(SystemClock.elapsedRealtime());
    }

    /**
     * Takes a data sample using the given timestamp and returns the averaged fps. Intervals
     * longer than 999 ms only reset the timestamp and are not counted.
     *
     * @param timestamp the sample time in ms
     * @return the averaged fps
     */
    int computeFps(long timestamp) {
        // The first call only records a start time, since there is no interval to measure yet.
        if (lastTimestamp <= 0) {
            lastTimestamp = timestamp;
            return Math.round(fps);
        }

        final float dt = timestamp - lastTimestamp;
        if (dt > 999) {
            lastTimestamp = timestamp;
            return Math.round(fps);
        }

        if (fps == 0) {
            // Seeds the average with the first interval so the weighted formula below never
            // divides by zero.
            fps = 1000 / dt;
        }

        if (sampleCount < maxSamples) {
            sampleCount++;
        }

        // Averages the frame durations rather than the rates: with fps 50 (20 ms), sampleCount 3
        // and dt 40, this gives 1000 / ((60 + 40) / 4) = 40 fps.
        fps = 1000 / ((1000 / fps * sampleCount + dt) / (sampleCount + 1));

        lastTimestamp = timestamp;
        return Math.round(fps);
    }

}
