package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.Nullable;

class SessionController implements GarladorLifecycleCallbacks.LifecycleListener {

    private final LinkManager sink;

    private final Recorder uploader;

    private final SessionIdHolder sessionInfo;

    private boolean sessionStarted;

    private final SharedPreferences preferences;

    SessionController(Context context, LinkManager sink, Recorder uploader, SessionIdHolder sessionInfo) {
        this.sink = sink;
        this.uploader = uploader;
        this.sessionInfo = sessionInfo;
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
        uploader.pause();
    }

    @Override
    public void onLastStop() {
        // The end event is recorded and flushed before sessionInfo is reset, so it carries the
        // data of the session that is ending.
        final SessionEndEvent endEvent = SessionEndEvent.create(sessionInfo.getSessionId());
        sink.record(endEvent);
        sink.flush();
        sessionInfo.refresh();
        sessionStarted = false;
        uploader.pause();
        // Store the current local time offset
        long offset = Clock.getLocalTimeOffset();
        preferences.edit().putLong("garlador-local-time-offset", offset).apply();
    }

    void startSession(@Nullable Uri deeplink, boolean force) {
        // Only one start event is recorded per session unless forced. onLastStop clears
        // sessionStarted, so the next first start records again.
        if (force || !sessionStarted) {
            SessionStartedEvent startEvent = SessionStartedEvent.create(sessionInfo.getSessionId(), deeplink);
            sink.record(startEvent);
        }
        sessionStarted = true;
    }
}
