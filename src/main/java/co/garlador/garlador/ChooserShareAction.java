/*
 * Builds the "share-dismissed" outgoing event for a session, putting the share id and channel,
 * either of which may be null, into its payload; instances come only from create.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** The share chooser was closed without choosing a target. */
class ChooserShareAction extends OutgoingEvent {

    private ChooserShareAction(@NonNull String sessionId, @Nullable String shareId, @Nullable String channel) {
        super("share-dismissed", sessionId);
        payload.shareId = shareId;
        payload.channel = channel;
    }

    static ChooserShareAction create(@NonNull String sessionId, @Nullable String shareId, @Nullable String channel) {
        return new ChooserShareAction(sessionId, shareId, channel);
    }
}
