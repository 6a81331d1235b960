package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * Exception used to wrap exceptions thrown by handlers.
 *
 * <p>
 * Catching this is <em>probably</em> something you don't need to care about.
 * If you do, you can do {@code catch(WrappedException we){ we.getCause() }} to get the wrapped exception.
 * </p>
 *
 */
@Keep
class WrappedException extends RuntimeException {

    WrappedException(Throwable throwable) {
        // The message includes the cause's localized message, and the cause itself is kept for
        // getCause.
        super("Got exception while running a callback. " +
                "See \"Caused by...\" below for the full stacktrace: " +
                throwable.getLocalizedMessage(), throwable);
    }
}
