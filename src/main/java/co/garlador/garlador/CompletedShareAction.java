/*
 * Builds the "share-completed" outgoing event for a session, putting the share id and channel,
 * either of which may be null, into its payload; instances come only from create.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** The share target reported that the share was done. */
class CompletedShareAction extends OutgoingEvent {

    private CompletedShareAction(@NonNull String sessionId, @Nullable String shareId, @Nullable String channel) {
        super("share-completed", sessionId);
        payload.shareId = shareId;
        payload.channel = channel;
    }

    static CompletedShareAction create(@NonNull String sessionId, @Nullable String shareId, @Nullable String channel) {
        return new CompletedShareAction(sessionId, shareId, channel);
    }
}
