package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/** The details of an {@link OutgoingEvent}; fields left null are not sent. */
class Payload {
    @SerializedName("sessionId")
    final String sessionId;

    @SerializedName("deeplink")
    final String deeplink;

    /**
     * Filled in after construction, as ShareEvent does; otherwise null and not sent.
     */
    @SerializedName("shareId")
    String shareId;

    @SerializedName("channel")
    String channel;

    /**
     * Set for a session started from a link, whose answer the app waits for, so a failed upload
     * is retried sooner.
     */
    @SerializedName("expedite")
    Boolean expedite;

    Payload(@Nullable String sessionId, @Nullable String deeplink) {
        this.sessionId = sessionId;
        this.deeplink = deeplink;
        // A Boolean, not a boolean, so a session without a link leaves it null and out of the
        // JSON.
        this.expedite = deeplink != null ? Boolean.TRUE : null;
    }
}
