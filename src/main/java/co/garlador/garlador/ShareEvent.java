/*
 * An OutgoingEvent of type "share-started". It adds the share id to the payload its parent built
 * with the session id; the private constructor leaves create() as the way in.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

/** A share intent was started. */
class ShareEvent extends OutgoingEvent {

    private ShareEvent(@NonNull String sessionId, @NonNull String shareId) {
        super("share-started", sessionId);
        payload.shareId = shareId;
    }

    static ShareEvent create(@NonNull String sessionId, @NonNull String shareId) {
        return new ShareEvent(sessionId, shareId);
    }
}
