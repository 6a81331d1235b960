/*
 * Builds the "share-possibly-completed" outgoing event for a session, putting the share id and
 * channel, either of which may be null, into its payload; instances come only from create.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** The share ended, but whether it was done is unknown. */
class GenericShareAction extends OutgoingEvent {

    private GenericShareAction(@NonNull String sessionId, @Nullable String shareId, @Nullable String channel) {
        super("share-possibly-completed", sessionId);
        payload.shareId = shareId;
        payload.channel = channel;
    }

    static GenericShareAction create(@NonNull String sessionId, @Nullable String shareId, @Nullable String channel) {
        return new GenericShareAction(sessionId, shareId, channel);
    }
}
