/*
 * Ties session events to the app lifecycle. The first start records a session-started event. The
 * last stop records a session-end event, flushes it, moves to a new session id, pauses the
 * recorder and saves the local time offset in preferences. A pause also pauses the recorder.
 * sessionStarted stops repeated starts from recording duplicate start events until the session
 * ends.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.Nullable;

class SessionController implements GarladorLifecycleCallbacks.LifecycleListener {

    private final LinkManager linkManager;

    private final Recorder recorder;

    private final SessionIdHolder sessionProvider;

    private boolean sessionStarted;

    private final SharedPreferences preferences;

    SessionController(Context context, LinkManager linkManager, Recorder recorder, SessionIdHolder sessionProvider) {
        this.linkManager = linkManager;
        this.recorder = recorder;
        this.sessionProvider = sessionProvider;
        this.preferences = GarladorUtils.preferences(context);
    }

    @Override
    public void onFirstStart() {
        startSession(null, false);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        recorder.pause();
    }

    @Override
    public void onLastStop() {
        // The end event is recorded and flushed before sessionProvider is reset, so it carries the
        // data of the session that is ending.
        final SessionEndEvent endEvent = SessionEndEvent.create(sessionProvider.getSessionId());
        linkManager.record(endEvent);
        linkManager.flush();
        sessionProvider.refresh();
        sessionStarted = false;
        recorder.pause();
        // Store the current local time offset
        long offset = Clock.getLocalTimeOffset();
        // Stored in shared preferences; apply writes it in the background.
        preferences.edit().putLong("garlador-local-time-offset", offset).apply();
    }

    /**
     * Records a start event unless one was already recorded for the current session; force records
     * one anyway. The flag ends up true in both cases, and only onLastStop clears it.
     */
    void startSession(@Nullable Uri deeplink, boolean force) {
        if (force || !sessionStarted) {
            SessionStartedEvent startEvent = SessionStartedEvent.create(sessionProvider.getSessionId(), deeplink);
            linkManager.record(startEvent);
        }
        sessionStarted = true;
    }
}
