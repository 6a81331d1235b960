package co.garlador.garlador;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the listeners a developer passes in. Their callbacks are posted through
 * GarladorUtils.runOnHandler to callbackHandler, which the public entry points set to a Handler on
 * the calling thread.
 */
public interface DeveloperCallback {
    /** Shared by every callback; read on the SDK's background threads. */
    AtomicReference<Handler> callbackHandler = new AtomicReference<>();
}
