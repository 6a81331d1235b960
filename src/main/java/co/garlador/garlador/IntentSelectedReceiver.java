/*
 * Receives the broadcast sent when the user picks a target in the share chooser, and forwards the
 * chosen component's package and class names to a ChannelListener. A missing intent, missing
 * extras or missing component is only logged. Any RuntimeException, including one thrown by the
 * listener, is reported rather than rethrown.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

class IntentSelectedReceiver extends BroadcastReceiver {
    interface ChannelListener {
        void onChannelSelected(String packageName, String className);
    }

    /**
     * Gets each chosen package and class name. It is called on the thread that runs onReceive.
     */
    private final ChannelListener listener;

    IntentSelectedReceiver(ChannelListener listener) {
        this.listener = listener;
    }

    // For API 22 and higher, Android tells you which component was chosen in the
    // chooser dialog.
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void onReceive(Context context, Intent intent) {
        try {
            long startTime = System.nanoTime();
            if (intent != null && intent.getExtras() != null) {
                ComponentName chosenComponent = intent.getExtras().getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);

                if (chosenComponent != null) {
                    listener.onChannelSelected(chosenComponent.getPackageName(), chosenComponent.getClassName());
                    Logger.logTiming("IntentSelectedReceiver.onReceive", startTime);
                } else {
                    Logger.debug("Unable to get component info for selected channel");
                    Logger.logTiming("IntentSelectedReceiver.onReceive", startTime);
                }

            } else {
                Logger.debug("Unable to get component info for selected channel");
                Logger.logTiming("IntentSelectedReceiver.onReceive", startTime);
            }
        }catch(RuntimeException e) {
            Logger.reportException(e);
        }
    }
}
