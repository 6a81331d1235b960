package co.garlador.garlador;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;

/**
 * Tells its listener when to retry: after a scheduled delay while the device is online, and
 * whenever a network becomes available.
 */
class NetworkMonitor implements RetryScheduler {
    /** Delay of scheduleRetry(). */
    private static final long DEFAULT_RETRY_DELAY_MILLIS = 60000L;

    interface Listener {
        void onConnected();
    }

    @NonNull private final ConnectivityManager connectivityManager;
    @NonNull private final Listener listener;
    /**
     * The main looper, so the listener always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Uptime at which the pending retry runs; 0 when none is pending. Guarded by this. */
    private long retryAt = 0;

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            synchronized (NetworkMonitor.this) {
                // retryAt is cleared before the listener runs, so a retry scheduled from inside it
                // is kept.
                retryAt = 0;
            }
            // While offline the retry waits for the network callback instead.
            if (isConnected()) {
                listener.onConnected();
            }
        }
    };

    NetworkMonitor(@NonNull Context context, @NonNull Listener listener) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    /** Starts listening for networks; an available network at start counts as a new one. */
    void start() {
        NetworkRequest request = new NetworkRequest.Builder().build();
        connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Posting moves the callback off the connectivity thread and onto the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnected();
                    }
                });
            }
        });
    }

    @Override
    public void scheduleRetry() {
        schedule(DEFAULT_RETRY_DELAY_MILLIS);
    }

    @Override
    public synchronized void schedule(long delayMillis) {
        // uptimeMillis is the time base postAtTime expects.
        long at = SystemClock.uptimeMillis() + delayMillis;
        // The earlier pending retry wins. One due at 10,000 stays when 70,000 is asked for, and a
        // sooner request replaces it.
        if (retryAt != 0 && retryAt <= at) return;
        retryAt = at;
        // At most one retry is ever pending.
        handler.removeCallbacks(retry);
        handler.postAtTime(retry, at);
    }

    private boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
