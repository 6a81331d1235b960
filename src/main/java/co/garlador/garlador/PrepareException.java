package co.garlador.garlador;

/**
 * Thrown by {@link ScreenCapture#prepare} when it cannot prepare yet; preparing is retried on the
 * next capture.
 */
class PrepareException extends Exception {
    /**
     * The message ends up in ScreenCapture's debug log line when preparing fails.
     */
    PrepareException(String message) {
        super(message);
    }
}
