/*
 * Watches every activity in the app to drive a LifecycleListener and to route deep links. A count
 * of started activities turns the first start into onFirstStart and the stop that brings the count
 * to zero into onLastStop. Every resume and pause is forwarded as it comes. On each start, the
 * activity's intent is checked once: a marker extra records that it was seen, and any data URI is
 * passed to Garlador.handleDeepLink. Callbacks log their timings through Logger.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Helper class for handling lifecycle methods.
 */
class GarladorLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Receives app-level start, resume, pause and stop events derived from the activity callbacks.
     */
    private final LifecycleListener listener;
    /**
     * Activities started and not yet stopped, e.g. A starts (1, onFirstStart), B starts (2), A
     * stops (1), B stops (0, onLastStop).
     */
    private int startedCount = 0;

    interface LifecycleListener {
        void onFirstStart();
        void onResume();
        void onPause();
        void onLastStop();
    }
    GarladorLifecycleCallbacks(@NonNull LifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Each callback catches RuntimeException so a failure inside Garlador is logged rather
        // than crashing the host app's activity.
        try {
            long start = System.nanoTime();
            Logger.debugFormatted("onActivityCreated() called with activity=%s, bundle=%s", activity, savedInstanceState);
            Logger.logTiming("GarladorLifeCycleCallbacks.onActivityCreated", start);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            long start = System.nanoTime();
            Logger.debugFormatted("onActivityStarted() called with activity=%s", activity);
            // Counted before any intent checks, so a start still counts when the intent is missing
            // or was already handled.
            startedCount++;
            if (startedCount == 1) {
                listener.onFirstStart();
            }

            // An activity without an intent ends here, after the start was counted.
            Intent intent = activity.getIntent();
            if (intent == null) {
                Logger.logTiming("GarladorLifeCycleCallbacks.onActivityStartedNoIntent", start);
                return;
            }

            // Skip intents whose link was already handled
            boolean handled = intent.getBooleanExtra("EXTRA_GARLADOR_INTENT_HANDLED", false);
            // This return skips the timing log.
            if (handled) {
                Logger.warn("This link has already been handled, aborting");
                return;
            } else {
                // The marker is set on the activity's own intent object before the data check.
                // Restarting the same activity with the same intent, e.g. after returning from
                // another app, therefore stops at the check above instead of handling the link
                // again. Intents without data are marked too.
                intent.putExtra("EXTRA_GARLADOR_INTENT_HANDLED", true);
            }

            Uri data = intent.getData();
            if (data == null) {
                Logger.logTiming("GarladorLifeCycleCallbacks.onActivityStartedNoUri", start);
                return;
            }
            // Only an intent's data URI is passed on; extras are not.
            Garlador.handleDeepLink(data);
            Logger.logTiming("GarladorLifeCycleCallbacks.onActivityStarted", start);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            long start = System.nanoTime();
            Logger.debugFormatted("onActivityResumed() called with activity=%s", activity);
            // Sent for each activity, not counted, so moving from one activity to another yields
            // onPause for the first and then onResume for the second.
            listener.onResume();
            Logger.logTiming("GarladorLifeCycleCallbacks.onActivityResumed", start);
        }  catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            long start = System.nanoTime();
            Logger.debugFormatted("onActivityPaused() called with activity=%s", activity);
            // Pauses are forwarded one for one like resumes; the listener sees every activity's
            // pause.
            listener.onPause();
            Logger.logTiming("GarladorLifeCycleCallbacks.onActivityPaused", start);
        }  catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            long start = System.nanoTime();
            Logger.debugFormatted("onActivityStopped() called with activity=%s", activity);
            // A stop without a matching start, of an activity started before these callbacks were
            // registered, still reports the last stop, and the count stays at zero for the next
            // start.
            startedCount = Math.max(0, startedCount - 1);
            if (startedCount <= 0) {
                listener.onLastStop();
            }
            Logger.logTiming("GarladorLifeCycleCallbacks.onActivityStopped", start);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        try {
            long start = System.nanoTime();
            Logger.debugFormatted("onActivitySaveInstanceState() called with activity=%s, bundle=%s", activity, outState);
            Logger.logTiming("GarladorLifeCycleCallbacks.onActivitySaveInstanceState", start);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            long start = System.nanoTime();
            Logger.debugFormatted("onActivityDestroyed() called with activity=%s", activity);
            Logger.logTiming("GarladorLifeCycleCallbacks.onActivityDestroyed", start);
        } catch (RuntimeException e) {
            Logger.reportException(e);
        }
    }

}
