package co.garlador.garlador;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/** An analytics event sent to the events endpoint. */
class OutgoingEvent {
    @SerializedName("type")
    final String type;

    @SerializedName("createdAt")
    final Date createdAt;

    /** Holds the session id; subclasses add to it or replace it. */
    @SerializedName("payload")
    Payload payload;

    OutgoingEvent(@NonNull String type, @NonNull String sessionId) {
        this.type = type;
        // Stamped when the event is built, not when it is sent.
        this.createdAt = GarladorUtils.now();
        // No deeplink here, so expedite stays null and is left out of the JSON.
        this.payload = new Payload(sessionId, null);
    }
}
