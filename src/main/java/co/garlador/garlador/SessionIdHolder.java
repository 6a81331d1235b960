/*
 * Holds a session id from GarladorUtils.randomString(30), set at construction and replaced on each
 * refresh; volatile so other threads see the newest value.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

class SessionIdHolder {
    private volatile String sessionId;

    SessionIdHolder() {
        refresh();
    }

    public void refresh() {
        sessionId = GarladorUtils.randomString(30);
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }
}
