package co.garlador.garlador;

/** Schedules another attempt at the requests that failed. */
interface RetryScheduler {
    /** Retries after the default delay. */
    void scheduleRetry();

    /** Retries after delayMillis, unless an earlier retry is already due. */
    void schedule(long delayMillis);
}
