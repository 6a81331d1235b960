package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

/**
 * This class is the broadcast receiver that catches the referrer passed along with an install.
 */
public class ReferralReceiver extends BroadcastReceiver {

    /**
     * Receives the referrer and forwards useful ones to {@link Garlador#handleDeepLink(Uri)}.
     */
    @Override @Keep
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        final long started = System.nanoTime();

        try {
            if (intent == null) {
                Logger.debug("Received null intent");
                return;
            }
            String referrer = intent.getStringExtra("referrer");
            Logger.debug("Received the following intent " + referrer);
            if (GarladorUtils.isUsefulReferrer(referrer)) {
                Garlador.handleDeepLink(Uri.parse(referrer));
                Logger.logTiming("ReferralReceiver.onReceive", started);
            }
        } catch (RuntimeException t) {
            Logger.reportException(t);
        }
    }
}
