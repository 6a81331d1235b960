/*
 * Builds the session-started event from the session id and a deep link that is redacted before it
 * is stored in the payload.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Locale;

class SessionStartedEvent extends OutgoingEvent {

    private SessionStartedEvent(String sessionId, @Nullable Uri deeplink) {
        super("session-started", sessionId);
        String redactedUri = redactUri(deeplink);
        this.payload = new Payload(sessionId, redactedUri);
    }

    private String redactUri(@Nullable Uri uri) {
        String redactedUri;
        if (uri == null) {
            redactedUri = null;
        } else if (GarladorUtils.isTrustedDeepLink(uri)) {
            redactedUri = uri.toString();
        } else {
            String scheme = uri.getScheme();
            String path = uri.getPath();
            if (
                    (path == null || path.equals("/") || path.equals(""))
                    && uri.getQuery() == null && uri.getFragment() == null && uri.getUserInfo() == null
            ) {
                redactedUri = uri.toString();
            } else {
                if (Logger.isEnabled()) {
                    // The unredacted link goes to logcat only while Logger is enabled.
                    Log.d("Garlador", "Redacting details from potentially sensitive url: " + uri.toString());
                }
                String host = (uri.getHost() == null) ? "" : uri.getHost();
                if (scheme == null) {
                    redactedUri = String.format(Locale.ENGLISH, "%s/<REDACTED>", host);
                } else {
                    redactedUri = String.format(Locale.ENGLISH, "%s://%s/<REDACTED>", scheme, host);
                }
            }
        }
        return redactedUri;
    }

    public static SessionStartedEvent create(String sessionId, @Nullable Uri deeplink) {
        return new SessionStartedEvent(sessionId, deeplink);
    }
}
