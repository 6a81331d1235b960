package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * One timed action recorded by Logger.instrument: its name, when it started and ended
 * (System.nanoTime()) and the attributes annotated onto it while it was open.
 */
final class InstrumentationRecord {
    @NonNull final String name;
    /** Not final: Logger.startTiming moves it back to an earlier start. */
    long startTime;
    /**
     * 0 until finish() runs.
     */
    long endTime;
    @NonNull final Map<String, Object> attributes = new HashMap<>();

    InstrumentationRecord(@NonNull String name) {
        this.name = name;
        this.startTime = System.nanoTime();
    }

    void finish() {
        this.endTime = System.nanoTime();
    }

    /** Milliseconds from start to finish. */
    double durationMs() {
        // For example, 2,500,000 ns gives 2.5 ms.
        return (endTime - startTime) / 1000000.0;
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
