package co.garlador.garlador;

import android.support.annotation.NonNull;

/** An event of any type, whose payload the caller fills in. */
class AnalyticsEvent extends OutgoingEvent {

    /**
     * Both arguments are passed unchanged to OutgoingEvent.
     */
    AnalyticsEvent(@NonNull String type, @NonNull String sessionId) {
        super(type, sessionId);
    }
}
