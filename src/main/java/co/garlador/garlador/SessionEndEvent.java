/*
 * An OutgoingEvent of type "session-ended" whose payload carries only the session id, built
 * through create().
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

class SessionEndEvent extends OutgoingEvent {

    private SessionEndEvent(@NonNull String sessionId) {
        super("session-ended", sessionId);
    }

    static SessionEndEvent create(@NonNull String sessionId) {
        return new SessionEndEvent(sessionId);
    }
}
